/*
 * Shows the about screen. Its layout is inflated without attaching it, because FragmentController
 * adds the view to the container itself, and the project button's click is bound to this fragment.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.dighole.vault.R;

public final class AboutFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view) {
        ClickAction.bind(view.findViewById(R.id.btnOpenProject), 0, this);
    }
}
