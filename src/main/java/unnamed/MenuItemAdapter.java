/*
 * Lists a menu's visible items while hiding the menu's expanded item when it is among them.
 * selectedIndex holds that item's position in visibleItems, or -1 when nothing is hidden. getCount
 * and getItem refresh the menu's items and use the index to shrink the count and to skip the gap.
 * The index is recomputed only on construction and on notifyDataSetChanged.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.dighole.vault.R;

public final class MenuItemAdapter extends BaseAdapter {
    public final MenuPresenter presenter;
    public int selectedIndex = -1;

    public MenuItemAdapter(MenuPresenter presenter) {
        this.presenter = presenter;
        updateSelectedIndex();
    }

    public final void updateSelectedIndex() {
        ArrayList visibleItems;
        MenuBuilder menu = this.presenter.menu;
        MenuItemImpl expandedItem = menu.expandedItem;
        if (expandedItem != null) {
            menu.updateItems();
            visibleItems = menu.visibleItems;
            int count = visibleItems.size();
            for (int i = 0; i < count; i++) {
                if (visibleItems.get(i) == expandedItem) {
                    this.selectedIndex = i;
                    return;
                }
            }
        }
        this.selectedIndex = -1;
    }

    @Override
    public final MenuItemImpl getItem(int position) {
        MenuPresenter menuPresenter = this.presenter;
        MenuBuilder menuBuilder = menuPresenter.menu;
        menuBuilder.updateItems();
        ArrayList visibleItems = menuBuilder.visibleItems;
        // Skip the expanded item, which is not listed
        if (this.selectedIndex >= 0 && position >= this.selectedIndex) {
            position++;
        }
        return (MenuItemImpl) visibleItems.get(position);
    }

    @Override
    public final int getCount() {
        MenuPresenter menuPresenter = this.presenter;
        MenuBuilder menuBuilder = menuPresenter.menu;
        menuBuilder.updateItems();
        int count = menuBuilder.visibleItems.size();
        return this.selectedIndex < 0 ? count : count - 1;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        if (itemView == null) {
            // A recycled row is reused, and a new one is inflated only when none is given. Either
            // way the row is cast to MenuItemView.
            itemView = this.presenter.inflater.inflate(R.layout.abc_list_menu_item_layout, parent, false);
        }
        ((MenuItemView) itemView).initialize(getItem(position));
        return itemView;
    }

    @Override
    public final void notifyDataSetChanged() {
        // Recomputing first keeps the count consistent when observers query the adapter again.
        updateSelectedIndex();
        super.notifyDataSetChanged();
    }
}
