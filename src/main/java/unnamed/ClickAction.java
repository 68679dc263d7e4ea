/*
 * Runs one of two button actions chosen by kind: kind 0 opens the overflow menu of an
 * ActionPresenter, and any other kind saves a SettingsFragment's four fields to the vault_prefs
 * preferences. bind wraps a kind and a target in a ClickHandler and installs it as the view's
 * click listener. perform casts owner according to kind, so owner must be set to the matching type
 * before it runs.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import net.dighole.vault.R;

public final class ClickAction {
    // 0: open the overflow menu (owner ActionPresenter), 1: save the settings (owner SettingsFragment)
    public final int kind;
    public Object owner;

    public ClickAction(int kind) {
        this.kind = kind;
    }

    public static void bind(View view, int kind, Object target) {
        ClickHandler handler = new ClickHandler(kind);
        handler.target = target;
        view.setOnClickListener(handler);
    }

    public void perform() {
        switch (kind) {
            case 0:
                ActionPresenter presenter = (ActionPresenter) owner;
                presenter.subMenuPopup = new OverflowMenuHelper(presenter, presenter.overflowView.getContext(), presenter.menu, presenter.overflowView);
                presenter.subMenuPopup.show();
                break;
            default:
                SettingsFragment settings = (SettingsFragment) owner;
                String port = settings.portField.getText().toString();
                int portNumber;
                try {
                    // An empty field stores 9527, the same value SettingsFragment shows when no
                    // port is saved; "4000" stores 4000.
                    portNumber = port.isEmpty() ? 9527 : Integer.parseInt(port);
                } catch (NumberFormatException e) {
                    settings.portField.setError(settings.getString(R.string.invalid_port));
                    // A non-number such as "9527x" marks the field and returns before anything is
                    // written, so no field of the form is saved.
                    return;
                }
                // Host and DNS are trimmed, but the password is stored exactly as typed; apply
                // writes in the background.
                settings.requireContext().getSharedPreferences("vault_prefs", Context.MODE_PRIVATE).edit()
                        .putString("host", settings.hostField.getText().toString().trim())
                        .putInt("port", portNumber)
                        .putString("password", settings.passwordField.getText().toString())
                        .putString("dns", settings.dnsField.getText().toString().trim())
                        .apply();
                Toast.makeText(settings.requireContext(), R.string.settings_saved, Toast.LENGTH_SHORT).show();
        }
    }
}
