// Stand-in for AppCompat's MenuBuilder: the items, the visible ones, the listener of a choice, the open popup.
package unnamed;

import java.util.ArrayList;

public class MenuBuilder implements MenuModel {
    public final ArrayList<MenuItemImpl> items = new ArrayList<>();
    public final ArrayList<MenuItemImpl> visibleItems = new ArrayList<>();
    public MenuItemImpl expandedItem;
    public MenuItemListener listener;
    public MenuPopup popup;

    public final void updateItems() {
        visibleItems.clear();
        for (MenuItemImpl item : items) {
            if ((item.flags & 8) == 0) {
                visibleItems.add(item);
            }
        }
    }

    @Override
    public final void close(boolean allMenusAreClosing) {
        MenuPopup shown = popup;
        popup = null;
        if (shown != null) {
            shown.dismiss();
        }
    }
}
