/*
 * Runs one of four loops chosen by kind until the scope ends; target must be an EdgeNode for kinds
 * 0 to 2 and a VaultVpnService otherwise, or the cast throws ClassCastException. Kind 0 sends
 * encrypted pings and clears channelActive when the channel is closed or more than
 * HEARTBEAT_TIMEOUT ms pass since lastActivityTime. Kind 1 resends handshakes to pending peers
 * every 10 seconds. Kind 2 calls reconnect every 5 seconds while channelActive stays false. Any
 * other kind reports traffic once a second and keeps the VPN read and write jobs alive.
 */
package unnamed

import android.util.Log
import com.google.protobuf.ByteString
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.logging.Level
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import net.dighole.vault.VaultVpnService
import net.dighole.vaultcore.proto.ProtocolProtos
import org.bouncycastle.math.ec.rfc7748.X25519

internal class VpnBackgroundCoroutine(
    private val kind: Int,
    private val target: Any,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> {
                while (scope.isActive) {
                    // The delay comes first, so the first ping goes out one HEARTBEAT_INTERVAL
                    // after start rather than immediately.
                    delay(ConstValue.HEARTBEAT_INTERVAL)

                    val node = target as EdgeNode
                    // A closed channel forces channelActive to false, and the kind 2 loop then
                    // keeps calling reconnect.
                    if (!node.channel.isOpen) {
                        node.log.log(Level.FINE, "Channel closed, skipping heartbeat")
                        if (node.channelActive) {
                            node.channelActive = false
                        }
                        continue
                    }

                    // The timeout is only checked while the channel is still marked active, so
                    // once inactive the loop falls through to the skip below on each tick.
                    val timeSinceLastPong = System.currentTimeMillis() - node.lastActivityTime
                    if (node.channelActive && timeSinceLastPong > ConstValue.HEARTBEAT_TIMEOUT) {
                        node.log.log(
                            Level.WARNING,
                            "Heartbeat timeout: no pong received for ${timeSinceLastPong}ms, marking inactive"
                        )
                        node.channelActive = false
                        continue
                    }

                    if (!node.channelActive) {
                        node.log.log(Level.FINE, "Channel inactive, skipping heartbeat send")
                        continue
                    }

                    // Each unique peer gets its own encrypted Ping carrying the local id and the
                    // current time in whole seconds; a failure for one peer is logged and does not
                    // stop the others.
                    for (peer in node.peerTable.uniquePeers()) {
                        try {
                            val outData = peer.cipher.encrypt(
                                ProtocolProtos.Ping.newBuilder()
                                    .setId(ByteString.copyFrom(node.localIdentity.id)).setTs(
                                        (System.currentTimeMillis() / 1000)
                                    ).build().toByteArray()
                            )

                            // The frame is one unencrypted PACKET_PING type byte followed by the
                            // ciphertext.
                            val packet = ByteBuffer.wrap(byteArrayOf(ConstValue.PACKET_PING) + outData)

                            node.channel.send(packet, peer.address)
                            node.log.log(Level.INFO, "Ping --> ${peer.address.hostName}")
                            // lastPing is stored as seconds truncated to Int, the same unit as the
                            // Ping timestamp.
                            peer.lastPing = (System.currentTimeMillis() / 1000).toInt()
                        } catch (e: Exception) {
                            val peerName = peer.hostName ?: peer.ipAddress
                            node.log.log(Level.WARNING, "Error sending heartbeat to $peerName: ${e.message}", e)
                        }
                    }


                }
            }
            1 -> {
                while (scope.isActive) {
                    val node = target as EdgeNode
                    val log = node.log

                    // While the channel is closed the loop only waits 10 seconds and checks again.
                    if (!node.channel.isOpen) {
                        log.log(Level.FINE, "Channel closed, skipping handshake")
                        delay(10000)
                        continue
                    }

                    // The 32-byte X25519 public key is derived again from node.privateKey on every
                    // round, so a changed private key is used by the next handshake.
                    val publicKey = ByteArray(32)
                    X25519.generatePublicKey(node.privateKey, 0, publicKey, 0)

                    // toList iterates a snapshot rather than the live pending map; each peer's
                    // host is resolved again every round, and one failing peer does not stop the
                    // rest.
                    for (remotePeer in node.peerTable.pending.values.toList()) {
                        try {
                            val addr = InetSocketAddress(InetAddress.getByName(remotePeer.host), remotePeer.port)
                            val out = ByteBuffer.wrap(HandshakeBuilder.build(node.handshaker, node.localIdentity, publicKey, node.algorithms))
                            node.channel.send(out, addr)
                            log.log(Level.INFO, "Sent handshake to ${remotePeer.host}:${remotePeer.port}")
                        } catch (e: Exception) {
                            log.log(Level.WARNING, "Error sending handshake to ${remotePeer.host}:${remotePeer.port}", e)
                        }
                    }

                    delay(10000)
                }
            }
            2 -> {
                while (scope.isActive) {
                    delay(5000)

                    val node = target as EdgeNode
                    // Keeps reconnecting every 5 seconds for as long as channelActive stays false.
                    if (!node.channelActive) {
                        node.reconnect()
                    }


                }
            }
            else -> {
                val service = target as VaultVpnService
                // Unlike the other loops, this one also stops once the service's isRunning flag
                // turns false.
                while (service.isRunning.get() && scope.isActive) {
                    try {
                        val edge = service.edge
                        if (edge != null) {
                            val totalSent = edge.bytesSent
                            val totalReceived = edge.bytesReceived
                            // Deltas are relative to the totals reported last time, e.g. 1500 sent
                            // with 1000 already reported gives sentDelta 500, and the reported
                            // value then becomes 1500.
                            val sentDelta = totalSent - edge.reportedBytesSent
                            val receivedDelta = totalReceived - edge.reportedBytesReceived

                            edge.reportedBytesSent = totalSent
                            edge.reportedBytesReceived = totalReceived
                            service.broadcastTrafficStats(
                                TrafficStats(
                                    bytesSent = edge.bytesSent,
                                    bytesReceived = edge.bytesReceived,
                                    sentDelta = sentDelta,
                                    receivedDelta = receivedDelta
                                )
                            )
                        }

                        // Runs every second even when edge is null, so the read and write jobs are
                        // checked independently of traffic reporting.
                        service.ensureVpnIoRunning()
                    } catch (e: Exception) {
                        Log.e("VaultVpnService", "Error getting traffic stats: ${e.message}")
                    }
                    delay(1000)
                }
                Log.d("VaultVpnService", "Traffic stats monitoring stopped")
            }
        }
    }
}
