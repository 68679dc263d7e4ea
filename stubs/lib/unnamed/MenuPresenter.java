// Stand-in for AppCompat's ListMenuPresenter: the menu a list shows and the inflater of its rows.
package unnamed;

import android.view.LayoutInflater;

public final class MenuPresenter {
    public final MenuBuilder menu;
    public final LayoutInflater inflater;

    public MenuPresenter(MenuBuilder menu, LayoutInflater inflater) {
        this.menu = menu;
        this.inflater = inflater;
    }
}
