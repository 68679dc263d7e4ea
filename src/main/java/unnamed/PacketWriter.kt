package unnamed

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import net.dighole.vault.VaultVpnService
import java.io.FileOutputStream
import java.io.IOException

/**
 * Write packets from the pending write queue to the VPN interface (TUN)
 */
internal suspend fun writePackets(scope: CoroutineScope, vpnService: VaultVpnService)
{
    // Get the VPN interface to write packets to
    val vpnInt = vpnService.vpnInterface
    if (vpnInt == null) {
        Log.e("VaultVpnService", "VPN interface is null, cannot start writing")
        return
    }

    // Closing this stream at the end also closes the TUN descriptor it wraps.
    val vpnOutput = FileOutputStream(vpnInt.fileDescriptor)

    // isRunning must already be true, or the loop exits at once.
    while (vpnService.isRunning.get() && scope.isActive) {
        val packet = vpnService.pendingWritePackets.poll()

        if (packet == null) {
            // delay suspends rather than blocks, and lets cancellation end the loop.
            delay(1) // No pending packets, sleep
            continue
        }

        try {
            // Write packet to the operating system through TUN
            vpnOutput.write(packet)
        } catch (e: IOException) {
            Log.e("VaultVpnService", "IO Error writing packet: ${e.message}")
            // An I/O error ends writing. Any other error drops only this packet.
            break
        } catch (e: Exception) {
            Log.e("VaultVpnService", "Error writing packet", e)
        }
    }

    try {
        vpnOutput.close()
    } catch (_: Exception) {}

    Log.d("VaultVpnService", "Packet writing stopped")
}
