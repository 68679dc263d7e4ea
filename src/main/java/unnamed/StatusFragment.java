/*
 * Drives the VPN status screen: it shows one of three states (connecting, connected,
 * disconnected), starts VaultVpnService with settings read from the vault_prefs preferences, and
 * keeps the connection state across pauses. onViewCreated binds the views and must run before
 * updateUI, which the other paths call to repaint from vpnConnected, vpnConnecting and the
 * assigned addresses. onPause writes those fields to preferences and unregisters the broadcast
 * receiver; onResume trusts the saved values only when the service is found running, repaints, and
 * registers the receiver again for four VPN broadcast actions. The constructor registers an
 * activity-result launcher, which must happen before the fragment is created.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.dighole.vault.R;
import net.dighole.vault.VaultVpnService;

public final class StatusFragment extends BaseFragment {
    /**
     * An empty address means none is known, and updateUI then hides the matching row even while
     * connected.
     */
    public String assignedIpv4 = "";
    public String assignedIpv6 = "";
    public String sentStatsCache = "";
    public String receivedStatsCache = "";

    public ImageButton toggleButton;
    public ProgressBar progressBar;
    /**
     * Shares its AtomicReference with the LauncherRegistration built in the constructor, so both
     * see the same reference whether registration runs at once or is deferred.
     */
    public final LauncherHandle vpnPermissionLauncher;
    public TextView statusDetailText;
    public TextView statusText;
    public TextView ipv4Text;
    public TextView ipv6Text;
    public TextView sentStatsText;
    public TextView receivedStatsText;
    /**
     * Registered in onResume and unregistered in onPause, so it only listens while the fragment is
     * resumed.
     */
    public final FragmentReceiver vpnReceiver;

    /**
     * vpnConnecting takes priority in updateUI: while it is set, the connecting view is shown
     * whatever vpnConnected holds.
     */
    public boolean vpnConnected;
    public boolean vpnConnecting;

    /**
     * The result callback and the registry provider are both tied to this fragment before the
     * registration is built from them.
     */
    public StatusFragment() {
        ResultContract contract = new ResultContract(1);
        ResultCallback callback = new ResultCallback();
        callback.fragment = this;
        MultiCallback registryProvider = new MultiCallback(13);
        registryProvider.owner = this;
        // Result launchers may only be registered before the fragment is created
        if (state > 1) {
            Checks.throwState("Fragment ", this,
                    " is attempting to registerForActivityResult after being created. Fragments must call registerForActivityResult() before they are created (i.e. initialization, onAttach(), or onCreate()).");
            throw null;
        }
        AtomicReference reference = new AtomicReference<>();
        LauncherRegistration registration = new LauncherRegistration();
        registration.fragment = this;
        registration.registryProvider = registryProvider;
        registration.launcherRef = reference;
        registration.contract = contract;
        registration.callback = callback;
        // With state 0 or 1 the registration runs at once; below 0 it is queued in pendingActions
        // instead, and any state above 1 has already thrown above.
        if (state >= 0) {
            registration.register();
        } else {
            pendingActions.add(registration);
        }
        LauncherHandle launcher = new LauncherHandle();
        launcher.launcherRef = reference;
        this.vpnPermissionLauncher = launcher;
        this.vpnReceiver = new FragmentReceiver(1, this);
    }

    /**
     * Parses a hex string; an empty string yields the bytes 0..15 and an
     * unparsable pair yields its own index.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex.length() == 0) {
            byte[] bytes = new byte[16];
            for (int i = 0; i < 16; i++) {
                bytes[i] = (byte) i;
            }
            return bytes;
        }
        // An odd-length string gets a leading zero so every byte has two digits: "abc" becomes
        // "0abc" and yields two bytes.
        if (hex.length() % 2 != 0) {
            hex = "0".concat(hex);
        }
        // A non-empty input of n characters gives (n+1)/2 bytes, so 5 characters give 3 and 6 give
        // 3.
        int length = hex.length();
        byte[] bytes = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            try {
                // Each byte is the high digit shifted left by four plus the low digit, so digits 1
                // and 15 give 31; the cast keeps the low 8 bits, so 15 and 15 give 255, stored as
                // -1.
                bytes[i / 2] = (byte) ((HexUtil.digitOf(hex.charAt(i)) << 4) + HexUtil.digitOf(hex.charAt(i + 1)));
            } catch (Exception e) {
                Log.e("StatusFragment", "Failed to parse hex at index " + i, e);
                bytes[i / 2] = (byte) (i / 2);
            }
        }
        return bytes;
    }

    /**
     * Uses decimal units with factors of 1000, two decimals and the default locale's number
     * format: 1500 gives "1.50 KB", 2500000 gives "2.50 MB", and anything under 1000, negatives
     * included, prints as whole bytes such as "999 B" or "-5 B".
     */
    public static String formatBytes(long bytes) {
        return bytes >= 1000000000 ? String.format("%.2f GB", bytes / 1.0E9d) : bytes >= 1000000 ? String.format("%.2f MB", bytes / 1000000.0d) : bytes >= 1000 ? String.format("%.2f KB", bytes / 1000.0d) : bytes + " B";
    }

    public final String generateDeviceId() {
        // A random UUID without its four dashes is 32 hex digits, which hexToBytes turns into 16
        // bytes.
        String deviceId = UUID.randomUUID().toString().replace("-", "");
        SharedPreferences sharedPreferences = requireContext().getSharedPreferences("vault_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // apply() writes in the background while the id is returned at once; startVpn looks up
        // device_id first, so later starts reuse this id.
        edit.putString("device_id", deviceId).apply();
        return deviceId;
    }

    public final void saveState() {
        SharedPreferences sharedPreferences = requireContext().getSharedPreferences("vault_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // onResume reads back connected and both addresses under these keys; vpn_connecting is
        // written too, but onResume never reads it and always restores connecting as false.
        edit.putBoolean("vpn_connected", this.vpnConnected).putBoolean("vpn_connecting", this.vpnConnecting).putString("vpn_assigned_ipv4", this.assignedIpv4).putString("vpn_assigned_ipv6", this.assignedIpv6).apply();
        Log.d("StatusFragment", "State saved: connected=" + this.vpnConnected + ", connecting=" + this.vpnConnecting + ", ipv4=" + this.assignedIpv4 + ", ipv6=" + this.assignedIpv6);
    }

    public final void startVpn() {
        try {
            SharedPreferences sharedPreferences = requireContext().getSharedPreferences("vault_prefs", Context.MODE_PRIVATE);
            // Missing settings fall back to defaults, and any null result is replaced with the
            // same default so no intent extra is null.
            String host = sharedPreferences.getString("host", "");
            String password = "";
            if (host == null) {
                host = "";
            }
            int port = sharedPreferences.getInt("port", 9527);
            String storedPassword = sharedPreferences.getString("password", "");
            if (storedPassword != null) {
                password = storedPassword;
            }
            String storedDns = sharedPreferences.getString("dns", "1.1.1.1,8.8.8.8");
            String dns = storedDns;
            if (storedDns == null) {
                dns = "1.1.1.1,8.8.8.8";
            }
            String deviceId = sharedPreferences.getString("device_id", null);
            // When no device id is stored, one is generated and saved before being converted to
            // bytes.
            byte[] bytes = hexToBytes(deviceId == null ? generateDeviceId() : deviceId);
            if (bytes.length == 0) {
                throw new IllegalStateException("Invalid device ID");
            }
            Intent intent = new Intent(requireContext(), VaultVpnService.class);
            intent.setAction("net.dighole.vault.ACTION_CONNECT");
            intent.putExtra("host", host);
            intent.putExtra("port", port);
            intent.putExtra("password", password);
            intent.putExtra("id", bytes);
            intent.putExtra("dns", dns);
            requireContext().startForegroundService(intent);
        } catch (Exception e) {
            Log.e("StatusFragment", "Failed to start VPN service", e);
            this.vpnConnecting = false;
            this.vpnConnected = false;
            // updateUI runs before the error text is set because it overwrites the detail text
            // with the tap-to-connect prompt; the reverse order would hide the error.
            updateUI();
            TextView textView = this.statusDetailText;
            if (textView == null) {
                Support.throwUninitialized("tvStatusDetail");
                throw null;
            }
            textView.setText(formatString(R.string.status_error_starting, e.getMessage()));
        }
    }

    /**
     * Repaints every bound view from vpnConnecting, vpnConnected and the assigned addresses; each
     * view field is null-checked and reported as uninitialized, so calling this before
     * onViewCreated throws.
     */
    public final void updateUI() {
        Log.d("StatusFragment", "updateUI: isConnected=" + this.vpnConnected + ", isConnecting=" + this.vpnConnecting + ", ip=" + this.assignedIpv4);
        // Connecting: the toggle is disabled, the address rows are hidden and the spinner is
        // shown, while the traffic-stats rows keep whatever visibility they had.
        if (this.vpnConnecting) {
            ImageView button = this.toggleButton;
            if (button == null) {
                Support.throwUninitialized("btnToggleVpn");
                throw null;
            }
            button.setImageResource(R.drawable.ic_disconnected);
            View button2 = this.toggleButton;
            if (button2 == null) {
                Support.throwUninitialized("btnToggleVpn");
                throw null;
            }
            button2.setEnabled(false);
            TextView status = this.statusText;
            if (status == null) {
                Support.throwUninitialized("tvStatus");
                throw null;
            }
            status.setText(getString(R.string.status_connecting));
            TextView status2 = this.statusText;
            if (status2 == null) {
                Support.throwUninitialized("tvStatus");
                throw null;
            }
            // getColor with a null theme reads the plain resource color without theme attributes.
            status2.setTextColor(requireResources().getColor(android.R.color.holo_orange_dark, null));
            TextView detail = this.statusDetailText;
            if (detail == null) {
                Support.throwUninitialized("tvStatusDetail");
                throw null;
            }
            detail.setText(getString(R.string.status_please_wait));
            View ipv4 = this.ipv4Text;
            if (ipv4 == null) {
                Support.throwUninitialized("tvIpv4Address");
                throw null;
            }
            ipv4.setVisibility(View.GONE);
            View ipv6 = this.ipv6Text;
            if (ipv6 == null) {
                Support.throwUninitialized("tvIpv6Address");
                throw null;
            }
            ipv6.setVisibility(View.GONE);
            View progress = this.progressBar;
            if (progress == null) {
                Support.throwUninitialized("progressBar");
                throw null;
            }
            progress.setVisibility(View.VISIBLE);
            return;
        }
        boolean connected = this.vpnConnected;
        ImageView button = this.toggleButton;
        // Connected: the toggle is enabled again for disconnecting, both traffic-stats rows are
        // shown and the spinner is hidden.
        if (connected) {
            if (button == null) {
                Support.throwUninitialized("btnToggleVpn");
                throw null;
            }
            button.setImageResource(R.drawable.ic_connected);
            View button2 = this.toggleButton;
            if (button2 == null) {
                Support.throwUninitialized("btnToggleVpn");
                throw null;
            }
            button2.setEnabled(true);
            TextView status = this.statusText;
            if (status == null) {
                Support.throwUninitialized("tvStatus");
                throw null;
            }
            status.setText(getString(R.string.status_on));
            TextView status2 = this.statusText;
            if (status2 == null) {
                Support.throwUninitialized("tvStatus");
                throw null;
            }
            status2.setTextColor(requireResources().getColor(android.R.color.holo_green_dark, null));
            TextView detail = this.statusDetailText;
            if (detail == null) {
                Support.throwUninitialized("tvStatusDetail");
                throw null;
            }
            detail.setText(getString(R.string.status_tap_to_disconnect));
            // An address row is shown only when its address is non-empty; with assignedIpv4 empty
            // the IPv4 row stays hidden.
            int ipv4Length = this.assignedIpv4.length();
            TextView ipv4 = this.ipv4Text;
            if (ipv4Length > 0) {
                if (ipv4 == null) {
                    Support.throwUninitialized("tvIpv4Address");
                    throw null;
                }
                ipv4.setText(formatString(R.string.ip_format, this.assignedIpv4));
                View ipv4View = this.ipv4Text;
                if (ipv4View == null) {
                    Support.throwUninitialized("tvIpv4Address");
                    throw null;
                }
                ipv4View.setVisibility(View.VISIBLE);
            } else {
                if (ipv4 == null) {
                    Support.throwUninitialized("tvIpv4Address");
                    throw null;
                }
                ipv4.setVisibility(View.GONE);
            }
            int ipv6Length = this.assignedIpv6.length();
            TextView ipv6 = this.ipv6Text;
            if (ipv6Length > 0) {
                if (ipv6 == null) {
                    Support.throwUninitialized("tvIpv6Address");
                    throw null;
                }
                ipv6.setText(formatString(R.string.ipv6_format, this.assignedIpv6));
                View ipv6View = this.ipv6Text;
                if (ipv6View == null) {
                    Support.throwUninitialized("tvIpv6Address");
                    throw null;
                }
                ipv6View.setVisibility(View.VISIBLE);
            } else {
                if (ipv6 == null) {
                    Support.throwUninitialized("tvIpv6Address");
                    throw null;
                }
                ipv6.setVisibility(View.GONE);
            }
            View sent = this.sentStatsText;
            if (sent == null) {
                Support.throwUninitialized("tvSentStats");
                throw null;
            }
            sent.setVisibility(View.VISIBLE);
            View received = this.receivedStatsText;
            if (received == null) {
                Support.throwUninitialized("tvReceivedStats");
                throw null;
            }
            received.setVisibility(View.VISIBLE);
            View progress = this.progressBar;
            if (progress == null) {
                Support.throwUninitialized("progressBar");
                throw null;
            }
            progress.setVisibility(View.GONE);
            return;
        }
        // Disconnected: every detail row and the spinner are hidden and the toggle is enabled.
        if (button == null) {
            Support.throwUninitialized("btnToggleVpn");
            throw null;
        }
        button.setImageResource(R.drawable.ic_disconnected);
        View button2 = this.toggleButton;
        if (button2 == null) {
            Support.throwUninitialized("btnToggleVpn");
            throw null;
        }
        button2.setEnabled(true);
        TextView status = this.statusText;
        if (status == null) {
            Support.throwUninitialized("tvStatus");
            throw null;
        }
        status.setText(getString(R.string.status_off));
        TextView status2 = this.statusText;
        if (status2 == null) {
            Support.throwUninitialized("tvStatus");
            throw null;
        }
        status2.setTextColor(requireResources().getColor(android.R.color.holo_red_dark, null));
        TextView detail = this.statusDetailText;
        if (detail == null) {
            Support.throwUninitialized("tvStatusDetail");
            throw null;
        }
        detail.setText(getString(R.string.status_tap_to_connect));
        View ipv4 = this.ipv4Text;
        if (ipv4 == null) {
            Support.throwUninitialized("tvIpv4Address");
            throw null;
        }
        ipv4.setVisibility(View.GONE);
        View ipv6 = this.ipv6Text;
        if (ipv6 == null) {
            Support.throwUninitialized("tvIpv6Address");
            throw null;
        }
        ipv6.setVisibility(View.GONE);
        View sent = this.sentStatsText;
        if (sent == null) {
            Support.throwUninitialized("tvSentStats");
            throw null;
        }
        sent.setVisibility(View.GONE);
        View received = this.receivedStatsText;
        if (received == null) {
            Support.throwUninitialized("tvReceivedStats");
            throw null;
        }
        received.setVisibility(View.GONE);
        View progress = this.progressBar;
        if (progress == null) {
            Support.throwUninitialized("progressBar");
            throw null;
        }
        progress.setVisibility(View.GONE);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.d("StatusFragment", "onCreate");
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        // attachToRoot is false, so the parent only supplies layout parameters and the view is not
        // added to it here.
        return layoutInflater.inflate(R.layout.fragment_status, viewGroup, false);
    }

    @Override
    public final void onPause() {
        this.called = true;
        // State is saved before unregistering; this relies on onResume having registered the
        // receiver, since unregisterReceiver throws IllegalArgumentException for one that is not
        // registered.
        saveState();
        requireContext().unregisterReceiver(this.vpnReceiver);
    }

    @Override
    public final void onResume() {
        this.called = true;
        SharedPreferences sharedPreferences = requireContext().getSharedPreferences("vault_prefs", Context.MODE_PRIVATE);
        // Saved state counts only when the last save recorded a connection; otherwise every state
        // field is reset.
        if (sharedPreferences.getBoolean("vpn_connected", false)) {
            // Only trust the saved state while the VPN service is still running
            boolean serviceRunning = false;
            try {
                Object systemService = requireContext().getSystemService(Context.ACTIVITY_SERVICE);
                // Looks for VaultVpnService by class name among running services; any exception
                // while asking, including a failed cast, counts as not running.
                List<ActivityManager.RunningServiceInfo> runningServices = ((ActivityManager) systemService).getRunningServices(Integer.MAX_VALUE);
                Iterator<ActivityManager.RunningServiceInfo> it = runningServices.iterator();
                while (it.hasNext()) {
                    if (Support.areEqual(it.next().service.getClassName(), VaultVpnService.class.getName())) {
                        serviceRunning = true;
                        break;
                    }
                }
            } catch (Exception unused) {
                serviceRunning = false;
            }
            if (serviceRunning) {
                this.vpnConnected = true;
                this.vpnConnecting = false;
                String ipv4 = sharedPreferences.getString("vpn_assigned_ipv4", "");
                if (ipv4 == null) {
                    ipv4 = "";
                }
                this.assignedIpv4 = ipv4;
                String ipv6 = sharedPreferences.getString("vpn_assigned_ipv6", "");
                this.assignedIpv6 = ipv6 != null ? ipv6 : "";
            } else {
                // The saved flags claim a connection but the service is gone, so the preferences
                // are cleared as well, and later resumes skip the service scan.
                Log.d("StatusFragment", "Service was killed, clearing stale state");
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putBoolean("vpn_connected", false).putBoolean("vpn_connecting", false).putString("vpn_assigned_ipv4", "").putString("vpn_assigned_ipv6", "").apply();
                this.vpnConnected = false;
                this.vpnConnecting = false;
                this.assignedIpv4 = "";
                this.assignedIpv6 = "";
            }
        } else {
            this.vpnConnected = false;
            this.vpnConnecting = false;
            this.assignedIpv4 = "";
            this.assignedIpv6 = "";
        }
        Log.d("StatusFragment", "Restored state: connected=" + this.vpnConnected + ", connecting=" + this.vpnConnecting + ", ip=" + this.assignedIpv4);
        // The first repaint shows the restored state; broadcasts can only change the view after
        // the receiver is registered below.
        updateUI();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("net.dighole.vault.VPN_CONNECTED");
        intentFilter.addAction("net.dighole.vault.VPN_DISCONNECTED");
        intentFilter.addAction("net.dighole.vault.VPN_ERROR");
        intentFilter.addAction("net.dighole.vault.TRAFFIC_STATS");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; the constant needs
        // API level 33.
        requireContext().registerReceiver(this.vpnReceiver, intentFilter, null, null, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public final void onViewCreated(View view) {
        // getClass() on each result works as a null check, so a layout missing one of these ids
        // fails here with a NullPointerException.
        View toggleView = view.findViewById(R.id.btnToggleVpn);
        toggleView.getClass();
        this.toggleButton = (ImageButton) toggleView;
        View statusView = view.findViewById(R.id.tvStatus);
        statusView.getClass();
        this.statusText = (TextView) statusView;
        View detailView = view.findViewById(R.id.tvStatusDetail);
        detailView.getClass();
        this.statusDetailText = (TextView) detailView;
        View ipv4View = view.findViewById(R.id.tvIpv4Address);
        ipv4View.getClass();
        this.ipv4Text = (TextView) ipv4View;
        View ipv6View = view.findViewById(R.id.tvIpv6Address);
        ipv6View.getClass();
        this.ipv6Text = (TextView) ipv6View;
        View sentView = view.findViewById(R.id.tvSentStats);
        sentView.getClass();
        this.sentStatsText = (TextView) sentView;
        View receivedView = view.findViewById(R.id.tvReceivedStats);
        receivedView.getClass();
        this.receivedStatsText = (TextView) receivedView;
        View progressView = view.findViewById(R.id.progressBar);
        progressView.getClass();
        this.progressBar = (ProgressBar) progressView;
        View button = this.toggleButton;
        if (button == null) {
            Support.throwUninitialized("btnToggleVpn");
            throw null;
        }
        ClickHandler clickAction = new ClickHandler(4);
        clickAction.target = this;
        button.setOnClickListener(clickAction);
        // The first repaint runs only after all views are bound, since updateUI throws on any
        // unbound view field.
        updateUI();
    }
}
