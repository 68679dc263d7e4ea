// Stand-in for AndroidX's ActivityResultContract; kind 1 = StartActivityForResult.
package unnamed;

import android.content.Intent;

import kotlin.NoWhenBranchMatchedException;

public final class ResultContract {
    public final int kind;

    public ResultContract(int kind) {
        this.kind = kind;
    }

    public CallResult parseResult(int resultCode, Intent data) {
        if (kind != 1) {
            throw new NoWhenBranchMatchedException();
        }
        return new CallResult(resultCode, data);
    }
}
