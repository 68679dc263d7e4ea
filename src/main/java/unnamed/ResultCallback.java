/*
 * Starts the fragment's VPN on an OK result; otherwise clears its connecting flag and refreshes
 * its UI.
 */
package unnamed;

import android.app.Activity;

public final class ResultCallback {
   public StatusFragment fragment;
   public void onResult(CallResult result) {
      if (result.resultCode == Activity.RESULT_OK) fragment.startVpn(); else { fragment.vpnConnecting = false; fragment.updateUI(); }
   }
}
