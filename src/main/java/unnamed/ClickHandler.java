/*
 * One click listener class serves five different actions. The kind fixed at construction picks the
 * action, and the target field holds the object it acts on. Kinds 0 to 3 open a fixed web address
 * in a browser, clear an edit field, run a ClickAction, or toggle password masking. Any other kind
 * connects or disconnects the VPN from the status screen. target must hold an object of the type
 * its kind expects before the first click, because each branch casts it without a check.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.dighole.vault.R;
import net.dighole.vault.VaultVpnService;

public final class ClickHandler implements View.OnClickListener {
    /**
     * Values outside 0 to 3 all fall into the VPN branch, so kind 7 behaves exactly like kind 4.
     */
    public final int kind;
    public Object target;

    public ClickHandler(int i) {
        this.kind = i;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                AboutFragment aboutFragment = (AboutFragment) this.target;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://source.example/project"));
                    FragmentHost host = aboutFragment.host;
                    // A detached fragment throws here, and the same catch that handles a missing
                    // browser handles it.
                    if (host == null) {
                        throw new IllegalStateException("Fragment " + aboutFragment + " not attached to Activity");
                    }
                    host.context.startActivity(intent, null);
                    break;
                } catch (Exception e) {
                    Log.e("AboutFragment", "Failed to open browser", e);
                    Toast.makeText(aboutFragment.requireContext(), R.string.no_browser, Toast.LENGTH_SHORT).show();
                    return;
                }
            case 1:
                ClearTextDelegate clearText = (ClearTextDelegate) this.target;
                EditText editText = clearText.editText;
                // With no edit field the click does nothing, and refresh is not called.
                if (editText != null) {
                    Editable text = editText.getText();
                    if (text != null) {
                        text.clear();
                    }
                    // refresh is called only after the text has been cleared.
                    clearText.refresh();
                    break;
                } else {
                    return;
                }
            case 2:
                ((ClickAction) this.target).perform();
                break;
            case 3:
                PasswordToggleDelegate passwordToggle = (PasswordToggleDelegate) this.target;
                TextView textView = passwordToggle.input;
                if (textView != null) {
                    // The caret position is read before the transformation is swapped and put back
                    // afterwards. getSelectionEnd returns -1 when there is no selection, and in
                    // that case the restore is skipped.
                    int selectionEnd = textView.getSelectionEnd();
                    // A field masked by PasswordTransformationMethod is unmasked by removing the
                    // method. Any other state, including no method at all, becomes masked.
                    if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
                        textView.setTransformationMethod(null);
                    } else {
                        textView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    if (selectionEnd >= 0) {
                        passwordToggle.input.setSelection(selectionEnd);
                    }
                    passwordToggle.refresh();
                    break;
                } else {
                    return;
                }
            default:
                StatusFragment statusFragment = (StatusFragment) this.target;
                // When vpnConnected is true the click asks the service to disconnect; otherwise it
                // tries to connect.
                if (statusFragment.vpnConnected) {
                    try {
                        Intent disconnectIntent = new Intent(statusFragment.requireContext(), VaultVpnService.class);
                        disconnectIntent.setAction("net.dighole.vault.ACTION_DISCONNECT");
                        // A disconnect failure is only logged, and the fragment's flags and UI are
                        // not changed here.
                        statusFragment.requireContext().startService(disconnectIntent);
                    } catch (Exception e) {
                        Log.e("StatusFragment", "Failed to disconnect VPN", e);
                    }
                } else {
                    try {
                        SharedPreferences sharedPreferences = statusFragment.requireContext().getSharedPreferences("vault_prefs", Context.MODE_PRIVATE);
                        // A missing preference falls back to an empty string, and the null checks
                        // also turn a null stored value into an empty one.
                        String storedHost = sharedPreferences.getString("host", "");
                        String host = storedHost == null ? "" : storedHost;
                        String storedPassword = sharedPreferences.getString("password", "");
                        String password = storedPassword == null ? "" : storedPassword;
                        // Both values must be non-empty. A saved host with an empty password skips
                        // connecting and shows the configure-first message instead.
                        if (host.length() != 0 && password.length() != 0) {
                            // The connecting state is set and shown before permission is checked
                            // or the VPN is started.
                            statusFragment.vpnConnecting = true;
                            statusFragment.updateUI();
                            // A non-null intent means the user must first grant VPN permission
                            Intent vpnIntent = VpnService.prepare(statusFragment.requireContext());
                            // startVpn runs directly only when prepare returns null, meaning
                            // permission is already held. Otherwise the permission request is
                            // launched first.
                            if (vpnIntent != null) {
                                statusFragment.vpnPermissionLauncher.launch(vpnIntent);
                            } else {
                                statusFragment.startVpn();
                            }
                        } else {
                            TextView detailView = statusFragment.statusDetailText;
                            if (detailView != null) {
                                detailView.setText(statusFragment.getString(R.string.status_configure_first));
                                break;
                            } else {
                                Support.throwUninitialized("tvStatusDetail");
                                throw null;
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while connecting resets both connecting and connected to
                        // false, refreshes the UI, and shows the exception message after the error
                        // prefix.
                        Log.e("StatusFragment", "Failed to connect VPN", e);
                        statusFragment.vpnConnecting = false;
                        statusFragment.vpnConnected = false;
                        statusFragment.updateUI();
                        TextView errorView = statusFragment.statusDetailText;
                        if (errorView != null) {
                            errorView.setText(statusFragment.getFormattedString(R.string.status_error_prefix, e.getMessage()));
                            break;
                        } else {
                            Support.throwUninitialized("tvStatusDetail");
                            throw null;
                        }
                    }
                }
                break;
        }
    }
}
