/*
 * Maps the VPN service's broadcasts onto a StatusFragment's state and views. A connection or a
 * disconnection sets the connected and connecting flags and the assigned addresses, then calls
 * updateUI. A traffic broadcast only rewrites the two counter texts and their cached strings. An
 * error resets both flags and then writes its message over the detail line.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import net.dighole.vault.R;

// The status screen's receiver of the VPN service's broadcasts.
public final class FragmentReceiver extends BroadcastReceiver {
    public final StatusFragment fragment;

    // kind 1: the status screen's receiver, the only one the app registers
    public FragmentReceiver(int kind, StatusFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        StatusFragment f = fragment;
        switch (intent.getAction()) {
            case "net.dighole.vault.VPN_CONNECTED":
                // the service saved the assigned addresses before broadcasting
                SharedPreferences prefs = context.getSharedPreferences("vault_prefs", Context.MODE_PRIVATE);
                f.vpnConnected = true;
                // Both flags are set so that updateUI draws the connected screen rather than a
                // connecting one.
                f.vpnConnecting = false;
                f.assignedIpv4 = prefs.getString("vpn_assigned_ipv4", "");
                f.assignedIpv6 = prefs.getString("vpn_assigned_ipv6", "");
                f.updateUI();
                break;
            case "net.dighole.vault.TRAFFIC_STATS":
                // A missing extra counts as 0; in the tests, 1500 bytes shows as "Sent: 1.50 KB".
                f.sentStatsCache = f.formatString(R.string.sent_format, StatusFragment.formatBytes(intent.getLongExtra("bytesSent", 0)));
                f.receivedStatsCache = f.formatString(R.string.received_format, StatusFragment.formatBytes(intent.getLongExtra("bytesReceived", 0)));
                f.sentStatsText.setText(f.sentStatsCache);
                f.receivedStatsText.setText(f.receivedStatsCache);
                break;
            case "net.dighole.vault.VPN_ERROR":
                f.vpnConnected = false;
                f.vpnConnecting = false;
                f.updateUI();
                // This runs after updateUI, so the error text is the one left on the detail line.
                f.statusDetailText.setText(f.formatString(R.string.status_error_prefix, intent.getStringExtra("message")));
                break;
            default:
                // Any other action, such as VPN_DISCONNECTED, counts as a disconnect and also
                // clears the addresses, which an error leaves in place.
                f.vpnConnected = false;
                f.vpnConnecting = false;
                f.assignedIpv4 = "";
                f.assignedIpv6 = "";
                f.updateUI();
        }
    }
}
