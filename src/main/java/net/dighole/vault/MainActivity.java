/*
 * Hosts the app's screens in one container under a title bar that follows each shown screen.
 * Creation builds an overflow menu with Settings and About items, wires it and the overflow button
 * into an ActionPresenter, and shows the status screen first. Choosing an item, whether through
 * the menu model or a platform menu click, ends in onItemSelected, which shows a new settings or
 * about screen. Back returns to the status screen from any other screen and leaves the activity
 * only from the status screen.
 */
package net.dighole.vault;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import unnamed.AboutFragment;
import unnamed.ActionPresenter;
import unnamed.BaseFragment;
import unnamed.ClickAction;
import unnamed.HostActivity;
import unnamed.MenuBuilder;
import unnamed.MenuItemImpl;
import unnamed.MenuItemListener;
import unnamed.MultiCallback;
import unnamed.SettingsFragment;
import unnamed.StatusFragment;

public final class MainActivity extends HostActivity implements MenuItemListener {
    public final StatusFragment status = new StatusFragment();
    public final ActionPresenter presenter = new ActionPresenter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android throws when a window feature is requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        MenuBuilder menu = new MenuBuilder();
        menu.listener = this;
        // Each item's id is its title's string resource id, which onItemSelected compares to
        // choose the screen.
        menu.items.add(new MenuItemImpl(R.string.menu_settings, getString(R.string.menu_settings)));
        menu.items.add(new MenuItemImpl(R.string.menu_about, getString(R.string.menu_about)));
        MultiCallback popupCallback = new MultiCallback(0);
        popupCallback.owner = presenter;
        presenter.menu = menu;
        presenter.popupCallback = popupCallback;
        presenter.overflowView = findViewById(R.id.btnOverflow);
        presenter.menuView = (ViewGroup) presenter.overflowView.getParent();
        ClickAction openMenu = new ClickAction(0);
        openMenu.owner = presenter;
        ClickAction.bind(presenter.overflowView, 2, openMenu);
        // The same status instance is reused each time, so onBackPressed can recognise it by
        // identity.
        show(status, getString(R.string.app_name));
    }

    public void show(BaseFragment screen, CharSequence title) {
        controller.show(screen, findViewById(R.id.container));
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
    }

    @Override
    public void onItemSelected(MenuBuilder menu, MenuItemImpl item) {
        // Each choice creates a fresh screen, and any id other than the settings one shows About.
        show(item.id == R.string.menu_settings ? new SettingsFragment() : new AboutFragment(), item.title);
    }

    @Override
    public void onMenuItemClick(MenuBuilder menu, MenuItem item) {
        // Wraps the platform item so both click paths share onItemSelected.
        onItemSelected(menu, new MenuItemImpl(item.getItemId(), item.getTitle()));
    }

    @Override
    public void onBackPressed() {
        if (controller.current == status) {
            super.onBackPressed();
        } else {
            show(status, getString(R.string.app_name));
        }
    }
}
