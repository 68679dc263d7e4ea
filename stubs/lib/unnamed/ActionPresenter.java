// Stand-in for AppCompat's ActionMenuPresenter: the bar's overflow button and the popups it opens.
package unnamed;

import android.view.View;

public final class ActionPresenter extends AbstractMenuPresenter {
    public View overflowView;
    public MultiCallback popupCallback;
    public OverflowMenuHelper overflowPopup;
    public int openSubMenuId;
    public OverflowMenuHelper subMenuPopup;
}
