/*
 * Callbacks that receive the menu together with an item, either selected or clicked.
 */
package unnamed;

import android.view.MenuItem;

public interface MenuItemListener {

    void onItemSelected(MenuBuilder menu, MenuItemImpl item);

    void onMenuItemClick(MenuBuilder menu, MenuItem item);
}
