/*
 * Robolectric tests of the status screen that MainActivity opens on: the off state, the connect
 * tap with and without VPN permission, the service broadcasts, and restoring the state on resume.
 * The helpers read a text, check a view's visibility, tap the toggle button and deliver a
 * broadcast. connected plays the service's part by writing the connected flag and the assigned
 * addresses before it broadcasts VPN_CONNECTED. Every test gets its own activity and empty
 * preferences.
 */
package net.dighole.vault;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.StatusFragment;

// The app starts on its status screen, and the status screen's jobs.
@RunWith(RobolectricTestRunner.class)
public class StatusScreenTest {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final SharedPreferences prefs = activity.getSharedPreferences("vault_prefs", Context.MODE_PRIVATE);

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void tap() {
        activity.findViewById(R.id.btnToggleVpn).performClick();
    }

    void broadcast(Intent intent) {
        // setPackage makes the broadcast explicit to this app, and idling the main looper runs the
        // receiver before the caller asserts.
        activity.sendBroadcast(intent.setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void connected() {
        // commit writes synchronously, so the addresses are stored before the receiver reads them
        // on VPN_CONNECTED.
        prefs.edit().putBoolean("vpn_connected", true).putString("vpn_assigned_ipv4", "10.0.0.2").putString("vpn_assigned_ipv6", "fd00::2").commit();
        broadcast(new Intent("net.dighole.vault.VPN_CONNECTED"));
    }

    void assertOff() {
        assertEquals(activity.getString(R.string.status_off), text(R.id.tvStatus));
        // Off means that the status reads status_off and that the addresses, both counters and the
        // progress bar are hidden.
        for (int id : new int[]{R.id.tvIpv4Address, R.id.tvIpv6Address, R.id.tvSentStats, R.id.tvReceivedStats, R.id.progressBar}) {
            assertFalse(shown(id));
        }
    }

    @Test
    public void startsOnTheStatusScreenOff() {
        assertOff();
        assertEquals(activity.getString(R.string.status_tap_to_connect), text(R.id.tvStatusDetail));
    }

    @Test
    public void tapWithoutSettingsAsksToConfigureFirst() {
        // With no host or password saved, the tap only asks for settings: there is no permission
        // request and no service start.
        tap();
        assertEquals(activity.getString(R.string.status_configure_first), text(R.id.tvStatusDetail));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void permissionGrantedSendsConnect() {
        prefs.edit().putString("host", "vpn.example").putInt("port", 4000).putString("password", "pw").commit();
        tap();
        assertEquals(activity.getString(R.string.status_connecting), text(R.id.tvStatus));
        assertTrue(shown(R.id.progressBar));
        assertFalse(activity.findViewById(R.id.btnToggleVpn).isEnabled());
        // The tap asks for VPN permission first, and no service may start until the result
        // arrives.
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertNull(shadowOf(activity).getNextStartedService());
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        Intent connect = shadowOf(activity).getNextStartedService();
        assertEquals("net.dighole.vault.ACTION_CONNECT", connect.getAction());
        assertEquals("vpn.example", connect.getStringExtra("host"));
        assertEquals(4000, connect.getIntExtra("port", 0));
        assertEquals("pw", connect.getStringExtra("password"));
        assertEquals("1.1.1.1,8.8.8.8", connect.getStringExtra("dns"));
        String id = prefs.getString("device_id", null);
        // The connect stores the device id as 32 hex characters, which hexToBytes turns into the
        // 16 bytes sent as "id".
        assertEquals(32, id.length());
        assertArrayEquals(StatusFragment.hexToBytes(id), connect.getByteArrayExtra("id"));
    }

    @Test
    public void permissionRefusedGoesBackOff() {
        prefs.edit().putString("host", "vpn.example").putString("password", "pw").commit();
        tap();
        // A cancelled permission request returns the screen to off and starts nothing.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertOff();
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void permissionAlreadyGivenConnectsAtOnce() {
        // A null prepare result means that VpnService.prepare reports consent already given, so
        // the tap starts the service with no dialog.
        ShadowVpnService.setPrepareResult(null);
        prefs.edit().putString("host", "vpn.example").putString("password", "pw").commit();
        tap();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("net.dighole.vault.ACTION_CONNECT", shadowOf(activity).getNextStartedService().getAction());
    }

    @Test
    public void serviceBroadcastsUpdateTheScreen() {
        connected();
        assertEquals(activity.getString(R.string.status_on), text(R.id.tvStatus));
        assertEquals(activity.getString(R.string.status_tap_to_disconnect), text(R.id.tvStatusDetail));
        assertEquals("IPv4: 10.0.0.2", text(R.id.tvIpv4Address));
        assertEquals("IPv6: fd00::2", text(R.id.tvIpv6Address));
        // Totals show in decimal units: 1500 bytes is 1.50 KB and 2000000 bytes is 2.00 MB.
        broadcast(new Intent("net.dighole.vault.TRAFFIC_STATS").putExtra("bytesSent", 1500L).putExtra("bytesReceived", 2000000L));
        assertEquals("Sent: 1.50 KB", text(R.id.tvSentStats));
        assertEquals("Received: 2.00 MB", text(R.id.tvReceivedStats));
        // An error turns the screen off and replaces the detail line with the message.
        broadcast(new Intent("net.dighole.vault.VPN_ERROR").putExtra("message", "timeout"));
        assertOff();
        assertEquals("Error: timeout", text(R.id.tvStatusDetail));
        connected();
        // A disconnect after a fresh connect must also end in the off state.
        broadcast(new Intent("net.dighole.vault.VPN_DISCONNECTED"));
        assertOff();
    }

    @Test
    public void tapWhileConnectedSendsDisconnect() {
        connected();
        tap();
        assertEquals("net.dighole.vault.ACTION_DISCONNECT", shadowOf(activity).getNextStartedService().getAction());
    }

    @Test
    public void resumeRestoresOnlyWhileTheServiceRuns() {
        connected();
        // While the activity is paused the screen misses broadcasts, so the disconnect leaves
        // vpnConnected true.
        controller.pause();
        assertTrue(prefs.getBoolean("vpn_connected", false));
        broadcast(new Intent("net.dighole.vault.VPN_DISCONNECTED"));
        assertTrue(activity.status.vpnConnected);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, VaultVpnService.class);
        // Listing VaultVpnService as running makes resume restore the connected screen and the
        // addresses from the preferences.
        shadowOf(activity.getSystemService(ActivityManager.class)).setServices(List.of(running));
        controller.resume();
        assertEquals(activity.getString(R.string.status_on), text(R.id.tvStatus));
        assertEquals("IPv4: 10.0.0.2", text(R.id.tvIpv4Address));
        controller.pause();
        shadowOf(activity.getSystemService(ActivityManager.class)).setServices(List.of());
        // With no running service, resume shows the off state and resets the stored vpn_connected
        // flag to false.
        controller.resume();
        assertOff();
        assertFalse(prefs.getBoolean("vpn_connected", true));
    }
}
