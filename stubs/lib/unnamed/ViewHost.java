// Stand-in for the Material helper that hosts a view whose parent AnimatorUpdateHandler redraws.
package unnamed;

import android.view.View;

public final class ViewHost {
    public final View view;

    public ViewHost(View view) {
        this.view = view;
    }
}
