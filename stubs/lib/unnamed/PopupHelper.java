// Stand-in for AppCompat's MenuPopupHelper: makes the menu's popup and shows it at its anchor.
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

public class PopupHelper {
    public final Context context;
    public final MenuBuilder menu;
    public View anchorView;
    public final int styleAttr;
    public final int styleRes;
    public MultiCallback callback;
    public MenuPopup popup;
    public int dropDownGravity = Gravity.START;

    // overflowOnly: the popup lists the menu's visible items either way
    public PopupHelper(Context context, MenuModel menu, View anchor, boolean overflowOnly, int styleAttr, int styleRes) {
        this.context = context;
        this.menu = (MenuBuilder) menu;
        this.anchorView = anchor;
        this.styleAttr = styleAttr;
        this.styleRes = styleRes;
    }

    public final void show() {
        if (popup == null) {
            popup = new ListMenuPopup(this);
            popup.setCallback(callback);
        }
        popup.show();
    }

    public void onDismiss() {
        popup = null;
    }
}
