// Stand-in for AppCompat's SubMenuBuilder: a menu opened from an item.
package unnamed;

public final class SubMenuBuilder extends MenuBuilder {
    public MenuItemImpl item;
}
