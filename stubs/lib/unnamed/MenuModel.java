// Stand-in for AppCompat's MenuBuilder as a presenter sees it: a menu that can be closed.
package unnamed;

public interface MenuModel {
    void close(boolean allMenusAreClosing);
}
