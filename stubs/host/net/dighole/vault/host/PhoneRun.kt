// Stand-in for the phones that host the app (the start): Robolectric hosts MainActivity from the real manifest,
// this run does the user's taps and the host's part (starting the service from the intent the app sent) and
// prints what the screen shows after each step. Phone A starts the super-node stand-in on a loopback port and a
// second JVM as phone B; both connect through their own app, then A sends a packet to B, which answers it.
package net.dighole.vault.host

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.lang.management.ManagementFactory
import java.net.InetAddress
import kotlin.system.exitProcess
import net.dighole.vault.MainActivity
import net.dighole.vault.R
import net.dighole.vault.VaultVpnService
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import unnamed.MenuItemImpl

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class PhoneRun {
    private val phone = System.getProperty("vault.phone", "A")
    private lateinit var activity: MainActivity
    private lateinit var service: ServiceController<VaultVpnService>

    @Test
    fun run() {
        if (phone == "B") return secondPhone(System.getProperty("vault.port").toInt())
        SuperNode(System.getProperty("vault.community"), System.getProperty("vault.port").toInt()).use { node ->
            say("super node listening on 127.0.0.1:${node.port}")
            val arguments = ManagementFactory.getRuntimeMXBean().inputArguments.filterNot { it.startsWith("-Dvault.") }
            val second = ProcessBuilder(listOf(ProcessHandle.current().info().command().get()) + arguments + listOf(
                "-Dvault.phone=B", "-Dvault.port=${node.port}", "-Dvault.password=${System.getProperty("vault.password")}",
                "-cp", System.getProperty("java.class.path"), PhoneRun::class.java.name)).inheritIO().start()
            try {
                if (!connect(node.port)) return
                if (!await(60_000) { node.sessions.size > 1 }) return say("phone B did not connect")
                val own = address()
                val other = node.sessions.values.first { it.ipv4 != own }.ipv4
                val tun = ShadowTunBuilder.devices.last()
                tun.send(ipv4Packet(own, other, System.getProperty("vault.packet")))
                say("TUN sent a packet to $other")
                say("TUN got: ${describe(tun.receive(30_000))}")
                await(3_000) { false }
                screen("After the packets")
                disconnect()
                second.waitFor()
            } finally {
                second.destroy()
            }
        }
    }

    private fun secondPhone(port: Int) {
        if (!connect(port)) return
        val tun = ShadowTunBuilder.devices.last()
        val packet = tun.receive(30_000) ?: return say("TUN got nothing")
        say("TUN got: ${describe(packet)}")
        val source = InetAddress.getByAddress(packet.copyOfRange(12, 16)).hostAddress
        tun.send(ipv4Packet(address(), source, "reply to: ${String(packet, 28, packet.size - 28)}"))
        say("TUN sent the reply")
        await(3_000) { false }
        disconnect()
    }

    // Launch the app, enter the server in Settings, tap the toggle, grant the VPN permission, start the service
    private fun connect(port: Int): Boolean {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen("App started")
        tap(R.id.btnOverflow)
        val list = activity.presenter.subMenuPopup!!.popup.listView
        val settings = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItemImpl).title == "Settings" }
        list.performItemClick(null, settings, settings.toLong())
        type(R.id.etHost, "127.0.0.1")
        type(R.id.etPort, port.toString())
        type(R.id.etPassword, System.getProperty("vault.password"))
        tap(R.id.btnSave)
        say("Settings saved: host 127.0.0.1, port $port")
        activity.onBackPressed()
        screen("Back on the status screen")
        tap(R.id.btnToggleVpn)
        screen("Toggle tapped")
        val permission = shadowOf(activity).nextStartedActivityForResult
        // A real phone shows the system's VPN consent dialog here; the run answers with RESULT_OK
        // as if the user allowed it.
        shadowOf(activity).receiveResult(permission.intent, Activity.RESULT_OK, null)
        say("VPN permission granted")
        // Robolectric only records startService, unlike Android, which starts the service itself;
        // here the run starts it with start id 1.
        service = Robolectric.buildService(VaultVpnService::class.java, shadowOf(activity.application).nextStartedService).create().startCommand(0, 1)
        val connected = await(10_000) { text(R.id.tvStatus) == activity.getString(R.string.status_on) }
        screen(if (connected) "Connected" else "Not connected after 10 s")
        return connected
    }

    private fun disconnect() {
        tap(R.id.btnToggleVpn)
        service.withIntent(shadowOf(activity.application).nextStartedService).startCommand(0, 2)
        await(5_000) { text(R.id.tvStatus) == activity.getString(R.string.status_off) }
        screen("Toggle tapped: disconnected")
    }

    private fun address() = activity.getSharedPreferences("vault_prefs", Context.MODE_PRIVATE).getString("vpn_assigned_ipv4", "")!!

    private fun tap(id: Int) {
        activity.findViewById<View>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun type(id: Int, value: String) = activity.findViewById<EditText>(id)!!.setText(value)

    private fun text(id: Int): String {
        val view = activity.findViewById<TextView>(id)
        return if (view != null && view.visibility == View.VISIBLE) view.text.toString() else ""
    }

    private fun await(timeoutMs: Long, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(50)
        }
        return false
    }

    private fun say(line: String) = println("[phone $phone] $line")

    private fun screen(step: String) {
        say("== $step")
        for ((name, id) in listOf("status" to R.id.tvStatus, "detail" to R.id.tvStatusDetail, "ipv4" to R.id.tvIpv4Address,
                "ipv6" to R.id.tvIpv6Address, "sent" to R.id.tvSentStats, "received" to R.id.tvReceivedStats)) {
            text(id).takeIf { it.isNotEmpty() }?.let { say("   $name: $it") }
        }
    }

    private fun describe(packet: ByteArray?) = if (packet == null) "nothing" else
        "${InetAddress.getByAddress(packet.copyOfRange(12, 16)).hostAddress} -> " +
            "${InetAddress.getByAddress(packet.copyOfRange(16, 20)).hostAddress}: \"${String(packet, 28, packet.size - 28)}\""

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(PhoneRun::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
