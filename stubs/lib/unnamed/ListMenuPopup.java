// Stand-in for AppCompat's StandardMenuPopup: a PopupWindow listing the menu's items.
package unnamed;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

public final class ListMenuPopup extends PopupWindow implements MenuPopup, AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {
    public final PopupHelper helper;
    public final PopupListView list;
    public final MenuItemAdapter adapter;
    public MultiCallback callback;

    public ListMenuPopup(PopupHelper helper) {
        super(helper.context, null, helper.styleAttr, helper.styleRes);
        this.helper = helper;
        list = new PopupListView(helper.context);
        adapter = new MenuItemAdapter(new MenuPresenter(helper.menu, LayoutInflater.from(helper.context)));
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        setContentView(list);
        if (getBackground() == null) {
            setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
        setFocusable(true);
        setOnDismissListener(this);
    }

    @Override
    public void show() {
        helper.menu.popup = this;
        showAsDropDown(helper.anchorView, 0, 0, helper.dropDownGravity);
    }

    @Override
    public PopupListView getListView() {
        return list;
    }

    @Override
    public void setCallback(MultiCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This stub hands the item straight to the callback and leaves the popup open, whereas in
        // AppCompat a click runs the menu's item action, which closes the menu.
        callback.apply(adapter.getItem(position));
    }

    @Override
    public void onDismiss() {
        helper.onDismiss();
    }
}
