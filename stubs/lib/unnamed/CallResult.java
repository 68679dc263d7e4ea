// Stand-in for AndroidX's ActivityResult.
package unnamed;

import android.content.Intent;

public final class CallResult {
    public final int resultCode;
    public final Intent data;

    public CallResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }
}
