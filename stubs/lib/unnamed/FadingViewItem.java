// Stand-in for the Material helper item whose view AnimatorUpdateHandler fades.
package unnamed;

import android.view.View;

public final class FadingViewItem extends ViewItem {
    public FadingViewItem(View view) {
        super(view);
    }
}
