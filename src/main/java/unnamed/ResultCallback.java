package unnamed;

public interface ResultCallback {
   void onResult(CallResult result);
}
