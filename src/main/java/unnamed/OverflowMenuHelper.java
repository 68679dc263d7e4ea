/*
 * Configures a menu popup for an ActionPresenter in one of two modes and, on dismissal, clears the
 * presenter state that mode belongs to. The SubMenuBuilder constructor sets mode 0, whose
 * dismissal clears the presenter's overflowPopup and openSubMenuId. The MenuModel constructor sets
 * mode 1 with end gravity, whose dismissal closes the presenter's menu and clears subMenuPopup.
 * Both constructors hand the presenter's popupCallback on to this helper and its popup.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import net.dighole.vault.R;

public final class OverflowMenuHelper extends PopupHelper {
    // 0: overflow popup, 1: sub-menu popup
    public final int mode;
    public final ActionPresenter owner;

    public OverflowMenuHelper(ActionPresenter presenter, Context context, SubMenuBuilder subMenu, View view) {
        super(context, subMenu, view, false, R.attr.actionOverflowMenuStyle, 0);
        this.mode = 0;
        this.owner = presenter;
        // When bit 32 of the sub-menu item's flags is clear, the anchor moves to the presenter's
        // overflow view, or to its menu view if there is none.
        if ((subMenu.item.flags & 32) != 32) {
            View overflowView = presenter.overflowView;
            this.anchorView = overflowView == null ? presenter.menuView : overflowView;
        }
        MultiCallback callback = presenter.popupCallback;
        this.callback = callback;
        // The popup may not be built yet, so it gets the callback here only when it already
        // exists.
        MenuPopup popup = this.popup;
        if (popup != null) {
            popup.setCallback(callback);
        }
    }

    @Override
    public final void onDismiss() {
        int i = this.mode;
        ActionPresenter presenter = this.owner;
        switch (i) {
            case 0:
                presenter.overflowPopup = null;
                presenter.openSubMenuId = 0;
                super.onDismiss();
                return;
            default:
                MenuModel menu = presenter.menu;
                if (menu != null) {
                    menu.close(true);
                }
                presenter.subMenuPopup = null;
                super.onDismiss();
                return;
        }
    }

    public OverflowMenuHelper(ActionPresenter presenter, Context context, MenuModel menu, View view) {
        super(context, menu, view, true, R.attr.actionOverflowMenuStyle, 0);
        this.mode = 1;
        this.owner = presenter;
        this.dropDownGravity = Gravity.END;
        MultiCallback callback = presenter.popupCallback;
        this.callback = callback;
        MenuPopup popup = this.popup;
        if (popup != null) {
            popup.setCallback(callback);
        }
    }
}
