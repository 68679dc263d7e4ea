/*
 * Shows the settings form. Its four fields are filled from vault_prefs, with defaults where
 * nothing is stored, and the clear icon, password eye and save button are wired through
 * ClickAction.bind. The fields are public because the save action reads them back when it is
 * tapped.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.dighole.vault.R;

public final class SettingsFragment extends BaseFragment {
    public EditText hostField;
    public EditText portField;
    public EditText passwordField;
    public EditText dnsField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view) {
        SharedPreferences prefs = requireContext().getSharedPreferences("vault_prefs", Context.MODE_PRIVATE);
        hostField = view.findViewById(R.id.etHost);
        hostField.setText(prefs.getString("host", ""));
        portField = view.findViewById(R.id.etPort);
        // 9527 is the same default that the save action stores for an empty port.
        portField.setText(String.valueOf(prefs.getInt("port", 9527)));
        passwordField = view.findViewById(R.id.etPassword);
        passwordField.setText(prefs.getString("password", ""));
        dnsField = view.findViewById(R.id.etDns);
        dnsField.setText(prefs.getString("dns", "1.1.1.1,8.8.8.8"));
        ClearTextDelegate clear = new ClearTextDelegate();
        clear.editText = hostField;
        ClickAction.bind(view.findViewById(R.id.btnClearHost), 1, clear);
        PasswordToggleDelegate toggle = new PasswordToggleDelegate();
        toggle.input = passwordField;
        toggle.icon = view.findViewById(R.id.btnTogglePassword);
        // Called once before binding, so the eye's alpha matches the field's starting
        // transformation.
        toggle.refresh();
        ClickAction.bind(toggle.icon, 3, toggle);
        // Kind 1 with this fragment as owner makes perform take the settings-saving branch.
        ClickAction save = new ClickAction(1);
        save.owner = this;
        ClickAction.bind(view.findViewById(R.id.btnSave), 2, save);
    }
}
