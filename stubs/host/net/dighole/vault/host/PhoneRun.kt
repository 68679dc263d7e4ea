// Stand-in for the phone that hosts the app (the start): Robolectric hosts MainActivity from the real manifest,
// this run does the user's taps and the host's part (starting the service from the intent the app sent),
// against the super-node stand-in on a loopback port, and prints what the screen shows after each step.
package net.dighole.vault.host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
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
    private lateinit var activity: MainActivity

    @Test
    fun run() {
        SuperNode(System.getProperty("vault.community"), System.getProperty("vault.port").toInt()).use { node ->
            println("Super node listening on 127.0.0.1:${node.port}")
            activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            screen("App started")

            tap(R.id.btnOverflow)
            val list = activity.presenter.subMenuPopup!!.popup.listView
            val settings = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItemImpl).title == "Settings" }
            list.performItemClick(null, settings, settings.toLong())
            type(R.id.etHost, "127.0.0.1")
            type(R.id.etPort, node.port.toString())
            type(R.id.etPassword, System.getProperty("vault.password"))
            tap(R.id.btnSave)
            println("Settings saved: host 127.0.0.1, port ${node.port}")
            activity.onBackPressed()
            screen("Back on the status screen")

            tap(R.id.btnToggleVpn)
            screen("Toggle tapped")
            val permission = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(permission.intent, Activity.RESULT_OK, null)
            val connect = shadowOf(activity.application).nextStartedService
            val phoneA = Robolectric.buildService(VaultVpnService::class.java, connect).create().startCommand(0, 1)
            if (!await { text(R.id.tvStatus) == activity.getString(R.string.status_on) }) {
                screen("Not connected after 10 s")
                return
            }
            screen("Connected")

            val tunA = ShadowTunBuilder.devices.last()
            val phoneB = Robolectric.buildService(VaultVpnService::class.java, Intent(connect).putExtra("id", byteArrayOf(0x0b))).create().startCommand(0, 1)
            await { ShadowTunBuilder.devices.size > 1 && phoneB.get().isRunning.get() }
            val tunB = ShadowTunBuilder.devices.last()
            val addressA = prefsAddress(phoneA)
            val addressB = InetAddress.getByName(node.sessions.values.first { it.ipv4 != addressA }.ipv4).hostAddress
            println("Second phone connected as $addressB")
            val payload = System.getProperty("vault.packet")
            tunA.send(packet(addressA, addressB, payload))
            println("Phone B's TUN got: ${describe(tunB.receive(3000))}")
            tunB.send(packet(addressB, addressA, "reply to: $payload"))
            println("Phone A's TUN got: ${describe(tunA.receive(3000))}")
            await { text(R.id.tvSentStats).isNotEmpty() && text(R.id.tvReceivedStats).isNotEmpty() }
            Thread.sleep(1200)
            screen("After the packets")

            tap(R.id.btnToggleVpn)
            phoneA.withIntent(shadowOf(activity.application).nextStartedService).startCommand(0, 2)
            await { text(R.id.tvStatus) == activity.getString(R.string.status_off) }
            screen("Disconnected")
            phoneB.destroy()
        }
    }

    private fun prefsAddress(service: ServiceController<VaultVpnService>) =
        service.get().getSharedPreferences("vault_prefs", 0).getString("vpn_assigned_ipv4", "")!!

    private fun tap(id: Int) {
        activity.findViewById<View>(id)!!.performClick()
        idle()
    }

    private fun type(id: Int, value: String) = activity.findViewById<EditText>(id)!!.setText(value)

    private fun text(id: Int): String {
        val view = activity.findViewById<TextView>(id)
        return if (view != null && view.visibility == View.VISIBLE) view.text.toString() else ""
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun await(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return true
            Thread.sleep(50)
        }
        return false
    }

    private fun screen(step: String) {
        println("== $step")
        for ((name, id) in listOf("status" to R.id.tvStatus, "detail" to R.id.tvStatusDetail, "ipv4" to R.id.tvIpv4Address,
                "ipv6" to R.id.tvIpv6Address, "sent" to R.id.tvSentStats, "received" to R.id.tvReceivedStats)) {
            text(id).takeIf { it.isNotEmpty() }?.let { println("   $name: $it") }
        }
    }

    // An IPv4/UDP header (no checksums: nothing on the way checks them) and the payload
    private fun packet(source: String, destination: String, payload: String): ByteArray {
        val data = payload.toByteArray()
        val header = ByteArray(28)
        header[0] = 0x45
        header[2] = ((28 + data.size) shr 8).toByte()
        header[3] = (28 + data.size).toByte()
        header[8] = 64
        header[9] = 17
        InetAddress.getByName(source).address.copyInto(header, 12)
        InetAddress.getByName(destination).address.copyInto(header, 16)
        return header + data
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
