// Stand-in for a Material helper item holding the view it animates.
package unnamed;

import android.view.View;

public class ViewItem {
    public final View view;

    public ViewItem(View view) {
        this.view = view;
    }
}
