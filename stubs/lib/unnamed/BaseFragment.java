// Stand-in for AndroidX's Fragment: lifecycle state, pre-attach actions, host and resource helpers.
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class BaseFragment {
    // -1 initializing, 0 attached, 1 created
    public int state = -1;
    public final ArrayList<LauncherRegistration> pendingActions = new ArrayList<>();
    public boolean called;
    public FragmentHost host;

    public final Context requireContext() {
        if (host == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return host.context;
    }

    public final Resources requireResources() {
        return requireContext().getResources();
    }

    public final String getString(int id) {
        return requireResources().getString(id);
    }

    public final String formatString(int id, Object arg) {
        return requireResources().getString(id, arg);
    }

    public final String getFormattedString(int id, Object arg) {
        return formatString(id, arg);
    }

    public void onCreate(Bundle savedInstanceState) {
        called = true;
    }

    /**
     * This is abstract and takes no saved-state Bundle, unlike AndroidX, where it receives one and
     * by default returns no view.
     */
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container);

    public abstract void onViewCreated(View view);

    public void onResume() {
        called = true;
    }

    public void onPause() {
        called = true;
    }
}
