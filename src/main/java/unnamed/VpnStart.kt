package unnamed

import android.util.Log
import net.dighole.vault.R
import net.dighole.vault.VaultVpnService
import java.net.InetAddress

/**
 * Start the VPN interface with the addresses assigned in the handshake,
 * then start packet I/O, traffic stats and the connected notification.
 * On failure the state is reset, an error is broadcast and the service stops.
 */
fun startVpn(ipv4Address: String, ipv4Mask: String, ipv6Address: String, ipv6Prefix: Int, vpnService: VaultVpnService, serverAddresses: Array<InetAddress>)
    = try {
        Log.d("VaultVpnService", "IP assigned from handshake: ipv4=$ipv4Address/$ipv4Mask, ipv6=$ipv6Address/$ipv6Prefix")

        // Store assigned IPs and mark VPN as running
        vpnService.saveVpnState(true, ipv4Address, ipv6Address)

        vpnService.startVpnInterface(ipv4Address, serverAddresses, vpnService.dnsList)

        // Start packet I/O
        vpnService.isRunning.set(true)
        vpnService.startReadingPackets()
        vpnService.startWritingPackets()

        // Start traffic stats updates
        vpnService.startTrafficStats()

        // Update notification
        vpnService.updateNotification(vpnService.getString(R.string.notification_connected, ipv4Address))

        // Broadcast connected status
        vpnService.broadcastStatus("net.dighole.vault.VPN_CONNECTED")

    } catch (e: Exception) {
        Log.e("VaultVpnService", "Failed to start VPN interface: ${e.message}")
        // Failure undoes the saved state, so preferences and the screen both read disconnected.
        vpnService.isRunning.set(false)
        vpnService.saveVpnState(false, "", "")
        vpnService.broadcastStatus("net.dighole.vault.VPN_ERROR", e.message)
        vpnService.stopSelf()
    }
