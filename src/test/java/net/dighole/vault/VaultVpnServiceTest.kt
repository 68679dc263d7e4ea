/*
 * End-to-end tests that run VaultVpnService under Robolectric against a SuperNode listening on
 * loopback. ShadowTunBuilder gives each service a TunDevice that the test can send into and read
 * from. A receiver registered before each test collects the four service broadcasts. start sends
 * ACTION_CONNECT, connect also waits for a new VPN_CONNECTED, and await polls with the main looper
 * idled because the edge works on other threads. After each test, every started service is
 * destroyed and the super node is closed.
 */
package net.dighole.vault

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import net.dighole.vault.host.ShadowTunBuilder
import net.dighole.vault.host.SuperNode
import net.dighole.vault.host.TunDevice
import net.dighole.vault.host.ipv4Packet
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import unnamed.CipherAlgorithm
import unnamed.EdgeNode
import unnamed.NodeIdentity
import unnamed.PacketCipher
import unnamed.PeerEndpoint

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class VaultVpnServiceTest {
    private val app: Application = org.robolectric.RuntimeEnvironment.getApplication()
    /**
     * Its community name matches start's default password, and the edge derives its handshake key
     * from the password, so "wrong" yields a key that the node rejects.
     */
    private val node = SuperNode("secret")
    private val received = CopyOnWriteArrayList<Intent>()
    /**
     * Every started controller is kept so that stop can destroy it.
     */
    private val controllers = ArrayList<ServiceController<VaultVpnService>>()

    @Before
    fun listen() {
        val filter = IntentFilter()
        listOf("VPN_CONNECTED", "VPN_DISCONNECTED", "VPN_ERROR", "TRAFFIC_STATS").forEach { filter.addAction("net.dighole.vault.$it") }
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received.add(intent) }
        }, filter, Context.RECEIVER_NOT_EXPORTED)
    }

    @After
    fun stop() {
        controllers.forEach { it.destroy() }
        node.close()
    }

    /**
     * The device id is one byte long, so connect(1) and connect(2) register as different devices.
     */
    private fun start(password: String = "secret", host: String = "127.0.0.1", id: Int = 1): ServiceController<VaultVpnService> {
        val intent = Intent(app, VaultVpnService::class.java).setAction("net.dighole.vault.ACTION_CONNECT")
            .putExtra("host", host).putExtra("port", node.port).putExtra("password", password)
            .putExtra("id", byteArrayOf(id.toByte())).putExtra("dns", "1.1.1.1,8.8.8.8")
        return Robolectric.buildService(VaultVpnService::class.java, intent).create().startCommand(0, 1).also { controllers.add(it) }
    }

    private fun connect(id: Int = 1): Pair<VaultVpnService, TunDevice> {
        // Counting first makes a second connect wait for its own broadcast rather than the earlier
        // one.
        val count = broadcasts("VPN_CONNECTED").size
        val service = start(id = id).get()
        await("VPN_CONNECTED") { broadcasts("VPN_CONNECTED").size > count }
        return service to ShadowTunBuilder.devices.last()
    }

    private fun broadcasts(action: String) = received.filter { it.action == "net.dighole.vault.$action" }

    /**
     * Each round idles the main looper so that broadcasts sent from service threads reach the
     * receiver. It then polls every 20 ms and fails once the timeout has passed.
     */
    private fun await(what: String, timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    @Test
    fun connectSetsUpTheTunnelFromTheSignedHandshake() {
        val (service, _) = connect()
        val prefs = app.getSharedPreferences("vault_prefs", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("vpn_connected", false))
        assertEquals("10.88.0.2", prefs.getString("vpn_assigned_ipv4", ""))
        assertEquals("fd00:88:0:0:0:0:0:2", prefs.getString("vpn_assigned_ipv6", ""))
        assertEquals(1, node.sessions.size)
        val notification = shadowOf(service).lastForegroundNotification
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(shadowOf(service).lastForegroundNotificationId)
        assertTrue(notification != null)
        // The foreground notification that is shown must name the assigned IPv4 address.
        assertEquals(app.getString(R.string.notification_connected, "10.88.0.2"), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun packetsCrossBetweenTwoPhones() {
        val (_, tunA) = connect(1)
        val (_, tunB) = connect(2)
        val toB = ipv4Packet("10.88.0.2", "10.88.0.3", "hello B")
        tunA.send(toB)
        assertArrayEquals(toB, tunB.receive(3000))
        val toA = ipv4Packet("10.88.0.3", "10.88.0.2", "hello A")
        tunB.send(toA)
        assertArrayEquals(toA, tunA.receive(3000))
    }

    @Test
    fun outboundPacketsGoToThePeerOfTheirDestination() {
        val (service, tun) = connect()
        val peerSocket = DatagramChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        // The test holds the same cipher object as the injected peer, so it can decrypt whatever
        // the edge sends to that peer.
        val cipher = PacketCipher(ByteArray(32), CipherAlgorithm.AES_GCM_256, ByteArray(32))
        // A lastSeen of Int.MAX_VALUE is never below the cutoff in collectPeers, so the injected
        // peer is never expired.
        val peer = PeerEndpoint(NodeIdentity(byteArrayOf(7)), "10.88.0.9", null, peerSocket.localAddress as InetSocketAddress, cipher, false, Int.MAX_VALUE)
        service.edge!!.peerTable.peersByIp["10.88.0.9"] = peer
        val direct = ipv4Packet("10.88.0.2", "10.88.0.9", "direct")
        tun.send(direct)
        val buffer = ByteBuffer.allocate(2048)
        peerSocket.receive(buffer)
        val bytes = buffer.array().copyOf(buffer.position())
        assertEquals(9, bytes[0].toInt())
        // After the leading byte, which must be 9, the rest is encrypt's nonce and ciphertext, and
        // it decrypts to the exact packet.
        assertArrayEquals(direct, cipher.decrypt(bytes.copyOfRange(1, bytes.size)))
        peerSocket.close()
    }

    @Test
    fun keepaliveRejectionAndWatchdogRestoreTheSession() {
        val logged = CopyOnWriteArrayList<String>()
        // Captures EdgeNode's log records so the test can see the first pong arrive.
        Logger.getLogger(EdgeNode::class.java.name).addHandler(object : Handler() {
            override fun publish(record: LogRecord) { logged.add(record.message) }
            override fun flush() {}
            override fun close() {}
        })
        val (service, tun) = connect()
        await("a pong") { logged.any { it.startsWith("Pong <-- ") } }
        // The super node forgot the edge: both packets are rejected, one handshake answers them within the cooldown
        node.sessions.clear()
        val handshakes = node.handshakes
        tun.send(ipv4Packet("10.88.0.2", "10.88.0.5", "one"))
        tun.send(ipv4Packet("10.88.0.2", "10.88.0.5", "two"))
        await("a new session") { node.sessions.size == 1 }
        // The pause leaves room for a second, unwanted handshake to show up before the count is
        // checked.
        Thread.sleep(300)
        assertEquals(handshakes + 1, node.handshakes)
        // An inactive channel makes the watchdog rebind and handshake again
        val edge = service.edge!!
        val channel = edge.channel
        // Marking the channel inactive must make the watchdog bind a new channel and handshake
        // again within 10 seconds.
        edge.channelActive = false
        await("a reconnect", 10000) { edge.channel !== channel && edge.channelActive }
        assertEquals(handshakes + 2, node.handshakes)
    }

    @Test
    fun disconnectClosesTheSessionAndStops() {
        val (service, _) = connect()
        // withIntent on the first controller delivers ACTION_DISCONNECT to the same service
        // instance that connected.
        controllers[0].withIntent(Intent(app, VaultVpnService::class.java).setAction("net.dighole.vault.ACTION_DISCONNECT")).startCommand(0, 2)
        await("VPN_DISCONNECTED") { broadcasts("VPN_DISCONNECTED").isNotEmpty() }
        await("the close at the super node") { node.sessions.isEmpty() }
        val prefs = app.getSharedPreferences("vault_prefs", Context.MODE_PRIVATE)
        assertFalse(prefs.getBoolean("vpn_connected", true))
        // Disconnecting stores an empty assigned IPv4 rather than removing the key.
        assertEquals("", prefs.getString("vpn_assigned_ipv4", null))
        assertFalse(service.isRunning.get())
        assertNull(service.vpnInterface)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun trafficStatsCarryTotalsAndPerSecondDeltas() {
        val (_, tun) = connect()
        tun.send(ipv4Packet("10.88.0.2", "10.88.0.7", "counted"))
        // The first wait finds a broadcast that counted the packet. The second waits until more
        // than one broadcast has arrived and the latest still counts the packet.
        await("traffic stats with the packet", 4000) { broadcasts("TRAFFIC_STATS").any { it.getLongExtra("bytesSent", 0) > 0 } }
        await("one more second of stats", 2000) { broadcasts("TRAFFIC_STATS").last().getLongExtra("bytesSent", 0) > 0 && broadcasts("TRAFFIC_STATS").size > 1 }
        val stats = broadcasts("TRAFFIC_STATS")
        for (i in 1 until stats.size) {
            // Each delta is the difference between consecutive totals: totals of 0 and then 120
            // must carry a sentDelta of 120.
            assertEquals(stats[i].getLongExtra("bytesSent", -1) - stats[i - 1].getLongExtra("bytesSent", -1), stats[i].getLongExtra("sentDelta", -1))
        }
    }

    @Test
    fun anUnknownHostOrAWrongPasswordNeverConnects() {
        // Names under .invalid never resolve, so the service must report an error that names the
        // host and must stop itself.
        val service = start(host = "no-such-host.invalid").get()
        await("VPN_ERROR") { broadcasts("VPN_ERROR").isNotEmpty() }
        assertTrue(broadcasts("VPN_ERROR")[0].getStringExtra("message")!!.contains("no-such-host.invalid"))
        assertTrue(shadowOf(service).isStoppedBySelf)
        start(password = "wrong")
        await("a handshake at the super node") { node.handshakes > 0 }
        // Half a second gives a late session time to appear; a wrong password must leave no
        // session and broadcast no connection.
        Thread.sleep(500)
        assertTrue(node.sessions.isEmpty())
        assertTrue(broadcasts("VPN_CONNECTED").isEmpty())
    }
}
