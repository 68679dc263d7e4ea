package unnamed;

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
    public final int kind;
    public Object target;

    public ClickHandler(int i) {
        this.kind = i;
    }

    @Override
    public final void onClick(View view) {
        int i = 0;
        switch (this.kind) {
            case 0:
                AboutFragment this_openOssLicensesGithub = (AboutFragment) this.target;
                try {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://source.example/project"));
                    FragmentHost host = this_openOssLicensesGithub.host;
                    if (host == null) {
                        throw new IllegalStateException("Fragment " + this_openOssLicensesGithub + " not attached to Activity");
                    }
                    host.context.startActivity(intent, null);
                    break;
                } catch (Exception e) {
                    Log.e("AboutFragment", "Failed to open browser", e);
                    Toast.makeText(this_openOssLicensesGithub.requireContext(), R.string.no_browser, 0).show();
                    return;
                }
            case 1:
                ClearTextDelegate this_refreshInput = (ClearTextDelegate) this.target;
                EditText editText = this_refreshInput.editText;
                if (editText != null) {
                    Editable text = editText.getText();
                    if (text != null) {
                        text.clear();
                    }
                    this_refreshInput.refresh();
                    break;
                } else {
                    return;
                }
            case 2:
                ((ClickAction) this.target).perform();
                break;
            case 3:
                PasswordToggleDelegate this_passwordField = (PasswordToggleDelegate) this.target;
                TextView textView = this_passwordField.input;
                if (textView != null) {
                    int selectionEnd = textView.getSelectionEnd();
                    TextView textView2 = this_passwordField.input;
                    if (textView2 != null && (textView2.getTransformationMethod() instanceof PasswordTransformationMethod)) {
                        i = 1;
                    }
                    TextView textView3 = this_passwordField.input;
                    if (i != 0) {
                        textView3.setTransformationMethod(null);
                    } else {
                        textView3.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    if (selectionEnd >= 0) {
                        this_passwordField.input.setSelection(selectionEnd);
                    }
                    this_passwordField.refresh();
                    break;
                } else {
                    return;
                }
            default:
                StatusFragment statusFragment = (StatusFragment) this.target;
                if (statusFragment.vpnConnected) {
                    try {
                        Intent disconnectIntent = new Intent(statusFragment.requireContext(), (Class<?>) VaultVpnService.class);
                        disconnectIntent.setAction("net.dighole.vault.ACTION_DISCONNECT");
                        statusFragment.requireContext().startService(disconnectIntent);
                    } catch (Exception e) {
                        Log.e("StatusFragment", "Failed to disconnect VPN", e);
                    }
                } else {
                    try {
                        SharedPreferences sharedPreferences = statusFragment.requireContext().getSharedPreferences("vault_prefs", 0);
                        String storedHost = sharedPreferences.getString("host", "");
                        String host = storedHost == null ? "" : storedHost;
                        String storedPassword = sharedPreferences.getString("password", "");
                        String password = storedPassword == null ? "" : storedPassword;
                        if (host.length() != 0 && password.length() != 0) {
                            statusFragment.vpnConnecting = true;
                            statusFragment.updateUI();
                            // A non-null intent means the user must first grant VPN permission
                            Intent vpnIntent = VpnService.prepare(statusFragment.requireContext());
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
