// Stand-in for AppCompat's MenuItemImpl: one item; flag bits as AppCompat's (8 hidden, 32 action button).
package unnamed;

public final class MenuItemImpl {
    public final int id;
    public final CharSequence title;
    public int flags;

    public MenuItemImpl(int id, CharSequence title) {
        this.id = id;
        this.title = title;
    }
}
