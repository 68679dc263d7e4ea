// Stand-in for merged AndroidX/AppCompat lambdas: 13 = a fragment's result-registry provider, else the menu presenter's popup callback.
package unnamed;

public final class MultiCallback {
    public final int kind;
    public Object owner;

    public MultiCallback(int kind) {
        this.kind = kind;
    }

    public Object apply(Object arg) {
        switch (kind) {
            case 13:
                return ((BaseFragment) owner).host.context;
            default:
                MenuBuilder menu = (MenuBuilder) ((ActionPresenter) owner).menu;
                menu.listener.onItemSelected(menu, (MenuItemImpl) arg);
                menu.close(true);
                return null;
        }
    }
}
