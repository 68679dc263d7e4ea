// Stand-in for AndroidX's FragmentController/FragmentManager: moves the one shown fragment through its lifecycle.
package unnamed;

import android.view.View;
import android.view.ViewGroup;

public final class FragmentController {
    public final HostActivity activity;
    public BaseFragment current;
    public boolean resumed;
    public boolean stateSaved;

    public FragmentController(HostActivity activity) {
        this.activity = activity;
    }

    public void onHostChanged() {
        stateSaved = false;
    }

    public void show(BaseFragment fragment, ViewGroup container) {
        if (stateSaved) {
            throw new IllegalStateException("Can not perform this action after onSaveInstanceState");
        }
        if (current != null && resumed) {
            call(current, 2);
        }
        // The old views are simply removed. Unlike AndroidX, a replaced fragment is only paused,
        // never stopped, destroyed or detached, so a fragment shown again skips onCreate.
        container.removeAllViews();
        current = fragment;
        if (fragment.state < 0) {
            fragment.host = new FragmentHost(activity);
            fragment.state = 0;
            for (LauncherRegistration registration : fragment.pendingActions) {
                registration.register();
            }
            fragment.pendingActions.clear();
            call(fragment, 0);
            fragment.state = 1;
        }
        View view = fragment.onCreateView(activity.getLayoutInflater(), container);
        container.addView(view);
        fragment.onViewCreated(view);
        if (resumed) {
            call(fragment, 1);
        }
    }

    // 0 create, 1 resume, 2 pause; a fragment overriding them must call through (it sets `called`)
    public static void call(BaseFragment fragment, int step) {
        fragment.called = false;
        switch (step) {
            case 0:
                fragment.onCreate(null);
                break;
            case 1:
                fragment.onResume();
                break;
            default:
                fragment.onPause();
        }
        if (!fragment.called) {
            throw new IllegalStateException("Fragment " + fragment + " did not call through to super");
        }
    }
}
