package unnamed;

public final class ResultCallback {
   public StatusFragment fragment;
   public void onResult(CallResult result) {
      if (result.resultCode == -1) fragment.startVpn(); else { fragment.vpnConnecting = false; fragment.updateUI(); }
   }
}
