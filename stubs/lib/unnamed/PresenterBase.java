// Stand-in for AppCompat's BaseMenuPresenter: the presented menu and the view showing it.
package unnamed;

import android.view.ViewGroup;

public abstract class PresenterBase {
    public MenuModel menu;
    public ViewGroup menuView;
}
