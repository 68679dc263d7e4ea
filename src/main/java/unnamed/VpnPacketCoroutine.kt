/*
 * Runs one of three packet tasks chosen by kind. Kind 0 receives datagrams from an EdgeNode's
 * channel into a reused buffer and passes each to handlePacket until the scope ends or the node's
 * channel is replaced or closed. Kind 1 builds an EdgeNode for host, port and communityName, using
 * the bytes in data as its NodeIdentity, and stores it as the service's edge; any failure is
 * broadcast as VPN_ERROR and stops the service. Any other kind reads packets from the service's
 * VPN interface and hands each one to edge.sendOutbound.
 */
package unnamed

import android.util.Log
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.logging.Level
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import net.dighole.vault.VaultVpnService

internal class VpnPacketCoroutine(
    private val kind: Int,
    private val data: Any,
    private val port: Int = 0,
    private val communityName: String? = null,
    private val host: String? = null,
    private val service: VaultVpnService? = null
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> {
                val node = data as EdgeNode
                val log = node.log
                // One 65535-byte buffer is reused for every receive; clear before each call resets
                // it for writing.
                val buffer = ByteBuffer.allocate(65535)


                // The channel is captured once, so after node.channel is replaced this older loop
                // notices the swap and exits instead of reading alongside a newer loop.
                val channelSnapshot = node.channel
                log.log(Level.INFO, "Started receiving, channel=$channelSnapshot")
                while (scope.isActive) {
                    try {

                        if (!scope.isActive) {

                            log.log(Level.INFO, "Receive loop cancelled, exiting")
                            return
                        }

                        buffer.clear()

                        if (channelSnapshot !== node.channel) {
                            log.log(Level.INFO, "Channel changed, exiting old receive loop")
                            return
                        }


                        if (!channelSnapshot.isOpen) {
                            log.log(Level.INFO, "Channel closed, exiting receive loop")
                            return
                        }

                        // When receive yields no InetSocketAddress, nothing is handled and the
                        // loop sleeps 5 ms before polling again.
                        val sender = channelSnapshot.receive(buffer) as? InetSocketAddress

                        if (sender != null) {
                            // flip limits the buffer to the bytes just written, and a copy of
                            // exactly that many bytes is handed on so the buffer can be reused.
                            buffer.flip()
                            val data = ByteArray(buffer.remaining())
                            buffer.get(data)
                            log.log(Level.FINE, "Received ${data.size} bytes from $sender")
                            node.handlePacket(data, sender)
                        } else {

                            delay(5)
                        }
                    } catch (e: CancellationException) {

                        // This catch comes before the general handler, which would otherwise catch
                        // the cancellation and retry after 50 ms instead of ending the loop.
                        log.log(Level.INFO, "Receive loop cancelled")
                        return
                    } catch (e: Exception) {
                        // Other receive errors are logged at FINE only and retried after 50 ms
                        // while the scope is active.
                        log.log(Level.FINE, "Error receiving packet: ${e.message}")
                        if (scope.isActive) {
                            delay(50)
                        } else {
                            return
                        }
                    }
                }
                log.log(Level.INFO, "Receive loop ended for channel=$channelSnapshot")
            }
            1 -> {
                val app = service!!
                val name = host!!
                try {
                    // communityName!! is inside the try, so a null value is reported as VPN_ERROR,
                    // whereas a null service or host above throws out of invoke.
                    val config = EdgeConfig(port, communityName!!, name)
                    val addresses = InetAddress.getAllByName(name)
                    val edge = EdgeNode(
                        config,
                        NodeIdentity(data as ByteArray),
                        ServiceCallback(0, app),
                        ResolvedPeers(app, addresses),
                        ServiceCallback(1, app)
                    )
                    // edge is assigned only after construction succeeds, so a failure leaves the
                    // previous value in place.
                    app.edge = edge
                } catch (e: ConnectionException) {
                    Log.e("VaultVpnService", "Failed to connect: ${e.message}", e)
                    app.broadcastStatus("net.dighole.vault.VPN_ERROR", e.message)
                    app.stopSelf()
                } catch (e: Exception) {
                    Log.e("VaultVpnService", "Unexpected error: ${e.message}", e)
                    app.broadcastStatus("net.dighole.vault.VPN_ERROR", e.message)
                    app.stopSelf()
                }
            }
            else -> {
                val service = data as VaultVpnService
                val vpnInterface = service.vpnInterface
                if (vpnInterface == null) {
                    Log.e("VaultVpnService", "VPN interface is null, cannot start reading")
                    return
                }

                val fd: FileDescriptor = vpnInterface.fileDescriptor
                val inputStream = FileInputStream(fd)
                // packet is reused for every read, and each read copies only its length bytes
                // before the next read overwrites it.
                val packet = ByteArray(1427)

                Log.d("VaultVpnService", "Started reading packets from VPN interface, isRunning=${service.isRunning.get()}")

                while (service.isRunning.get() && scope.isActive) {
                    try {
                        val length = inputStream.read(packet)
                        if (length > 0) {
                            val data = packet.copyOf(length)


                            val edge = service.edge
                            if (edge != null) {
                                edge.sendOutbound(data)
                            } else {
                                Log.w("VaultVpnService", "Edge is null, dropping packet")
                            }
                        }
                    } catch (e: IOException) {

                        // An IOException always ends the loop; it is only logged while isRunning
                        // is still true, so errors after stopping are not reported.
                        if (service.isRunning.get()) {
                            Log.e("VaultVpnService", "IO Error reading packet: ${e.message}")
                        }
                        break
                    } catch (e: Exception) {
                        Log.e("VaultVpnService", "Error reading packet", e)
                        // Other errors are retried after 10 ms while running; once isRunning is
                        // false, the loop condition ends the loop.
                        if (service.isRunning.get()) {

                            delay(10)
                        }
                    }
                }
                // Errors from closing are ignored so the stop message below is still logged.
                try {
                    inputStream.close()
                } catch (e: Exception) {

                }
                Log.d("VaultVpnService", "Packet reading stopped")
            }
        }
    }
}
