/*
 * Runs the tunnel as a foreground VPN service. A connect intent reads the DNS list and connection
 * extras, posts a connecting notification and starts the connection in a coroutine on an IO scope.
 * Launched coroutines call the public methods here to build the interface, start the read, write
 * and stats jobs, save state and broadcast status. The shared fields are volatile, atomic or
 * concurrent because those coroutines run on IO threads. Disconnect and onDestroy both close the
 * edge and the interface, but only disconnect clears the saved state, broadcasts and stops the
 * service.
 */
package net.dighole.vault

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.IpPrefix
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import java.net.InetAddress
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import unnamed.EdgeNode
import unnamed.RestartVpnIoCoroutine
import unnamed.TrafficStats
import unnamed.VpnBackgroundCoroutine
import unnamed.VpnPacketCoroutine
import unnamed.writePackets

/**
 * The VPN: ACTION_CONNECT creates the edge node, which sets up the interface once the super node
 * answers its handshake; ACTION_DISCONNECT closes the edge and the interface and stops.
 */
class VaultVpnService : VpnService() {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling its siblings or the scope.
     */
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    @Volatile var edge: EdgeNode? = null
    val isRunning = AtomicBoolean(false)
    @Volatile var vpnInterface: ParcelFileDescriptor? = null
    /**
     * ServiceCallback kind 0 adds packets for the interface, which the writer job takes.
     */
    val pendingWritePackets = ConcurrentLinkedQueue<ByteArray>()
    @Volatile var vpnReadJob: Job? = null
    @Volatile var vpnWriteJob: Job? = null
    /**
     * Only startTrafficStats and disconnect touch this, and startTrafficStats cancels the old job
     * first, so at most one stats job runs.
     */
    private var statsJob: Job? = null
    var dnsList: List<String> = emptyList()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "net.dighole.vault.ACTION_CONNECT" -> {
                // For "a, ,b" the list is ["a", "b"]; a missing extra gives an empty list.
                dnsList = intent.getStringExtra("dns").orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
                val manager = getSystemService(NotificationManager::class.java)!!
                // Creating an existing channel again with the same values does nothing, so doing
                // this on each connect is harmless.
                manager.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
                startForeground(NOTIFICATION_ID, notification(getString(R.string.status_connecting)))
                // Missing extras fall back to an empty id, port 9527 and empty strings.
                val id = intent.getByteArrayExtra("id") ?: ByteArray(0)
                val port = intent.getIntExtra("port", 9527)
                val password = intent.getStringExtra("password").orEmpty()
                val host = intent.getStringExtra("host").orEmpty()
                scope.launch { VpnPacketCoroutine(1, id, port, password, host, this@VaultVpnService)(this) }
            }
            "net.dighole.vault.ACTION_DISCONNECT" -> scope.launch { disconnect() }
        }
        // The system will not recreate the service on its own after killing it.
        return START_NOT_STICKY
    }

    private fun disconnect() {
        // Cleared first so that ensureVpnIoRunning stops restarting packet I/O during teardown.
        isRunning.set(false)
        edge?.close()
        edge = null
        vpnReadJob?.cancel()
        vpnWriteJob?.cancel()
        statsJob?.cancel()
        try {
            // Closing can throw; the error is only logged, so the state is still saved, the
            // broadcast still sent and the service still stopped.
            vpnInterface?.close()
        } catch (e: Exception) {
            Log.w("VaultVpnService", "Error closing VPN interface: ${e.message}")
        }
        vpnInterface = null
        saveVpnState(false, "", "")
        broadcastStatus("net.dighole.vault.VPN_DISCONNECTED")
        // Removes the notification as the service leaves the foreground.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        isRunning.set(false)
        edge?.close()
        edge = null
        // Cancels every job launched in the scope, including the read, write and stats jobs.
        scope.cancel()
        vpnInterface?.close()
        super.onDestroy()
    }

    fun startReadingPackets() {
        // Does not cancel an earlier read job; startVpnInterface is where old I/O jobs are
        // cancelled.
        vpnReadJob = scope.launch { VpnPacketCoroutine(2, this@VaultVpnService)(this) }
    }

    fun startWritingPackets() {
        vpnWriteJob = scope.launch { writePackets(this, this@VaultVpnService) }
    }

    fun startTrafficStats() {
        statsJob?.cancel()
        statsJob = scope.launch { VpnBackgroundCoroutine(3, this@VaultVpnService)(this) }
    }

    // Restarts the packet I/O when a started read or write job has stopped (one not started yet has not stopped)
    fun ensureVpnIoRunning() {
        // A null job means packet I/O was never started, so nothing is restarted.
        val readRunning = (vpnReadJob ?: return).isActive
        val writeRunning = (vpnWriteJob ?: return).isActive
        // For example, with the read job active and the write job finished, a restart is launched
        // with (true, false).
        if (isRunning.get() && !(readRunning && writeRunning)) {
            scope.launch { RestartVpnIoCoroutine(readRunning, writeRunning, this@VaultVpnService)(this) }
        }
    }

    fun saveVpnState(connected: Boolean, ipv4: String, ipv6: String) {
        getSharedPreferences("vault_prefs", MODE_PRIVATE).edit().putBoolean("vpn_connected", connected)
            .putString("vpn_assigned_ipv4", ipv4).putString("vpn_assigned_ipv6", ipv6).apply()
    }

    // The whole IPv4 traffic goes into the tunnel, except that to the super node's own addresses (loopback never does)
    fun startVpnInterface(ipv4: String, addresses: Array<InetAddress>, dnsList: List<String>) {
        // The address takes a /32 prefix, so the interface holds one host address.
        val builder = Builder().setSession(getString(R.string.app_name)).setMtu(1427)
            .addAddress(InetAddress.getByName(ipv4), 32)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
        for (address in addresses.filterNot { it.isLoopbackAddress }) {
            // The prefix length covers every bit of the address, 4 bytes giving /32 and 16 bytes
            // giving /128, so each exclusion matches one host.
            builder.excludeRoute(IpPrefix(address, address.address.size * 8))
        }
        for (dns in dnsList) {
            // A string that is not a literal address triggers a name lookup, and an unknown name
            // throws UnknownHostException.
            builder.addDnsServer(InetAddress.getByName(dns))
        }
        // A new handshake replaces the interface: the old one's readers and writers stop with it
        vpnReadJob?.cancel()
        vpnWriteJob?.cancel()
        vpnReadJob = null
        vpnWriteJob = null
        vpnInterface?.close()
        // establish returns null when the app is not prepared for VPN or has lost that permission.
        vpnInterface = builder.establish() ?: throw IllegalStateException("VPN interface was not established")
    }

    fun updateNotification(text: String) {
        // Reusing the foreground notification's id replaces its text instead of posting a second
        // notification.
        getSystemService(NotificationManager::class.java)!!.notify(NOTIFICATION_ID, notification(text))
    }

    private fun notification(text: String): Notification = Notification.Builder(this, CHANNEL)
        .setContentTitle(getString(R.string.app_name)).setContentText(text)
        .setSmallIcon(R.drawable.ic_connected).setOngoing(true).build()

    fun broadcastStatus(action: String, message: String? = null) {
        // setPackage limits delivery to this app's receivers; without a message the extra is null.
        sendBroadcast(Intent(action).setPackage(packageName).putExtra("message", message))
    }

    fun broadcastTrafficStats(stats: TrafficStats) {
        sendBroadcast(
            Intent("net.dighole.vault.TRAFFIC_STATS").setPackage(packageName)
                .putExtra("bytesSent", stats.bytesSent).putExtra("bytesReceived", stats.bytesReceived)
                .putExtra("sentDelta", stats.sentDelta).putExtra("receivedDelta", stats.receivedDelta)
        )
    }

    private companion object {
        const val CHANNEL = "vault"
        const val NOTIFICATION_ID = 1
    }
}
