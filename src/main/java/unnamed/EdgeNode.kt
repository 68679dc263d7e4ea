package unnamed

import com.google.protobuf.ByteString
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.DatagramChannel
import java.security.SecureRandom
import java.util.Locale
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import net.dighole.vaultcore.proto.ProtocolProtos
import org.bouncycastle.math.ec.rfc7748.X25519

/**
 * Edge node
 *
 * Uses a single UDP channel bound to an ephemeral local port and exchanges
 * handshakes, pings and data packets with the super node and its peers.
 */
class EdgeNode(
        internal val config: EdgeConfig,
        internal val localIdentity: NodeIdentity,
        internal val packetSink: EdgeListener,
        internal val vpnAdapter: ResolvedPeers,
        internal val handshakeSink: EdgeListener
) {
    internal val log = Logger.getLogger(EdgeNode::class.java.name)
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Channel - using NIO DatagramChannel
    internal var channel: DatagramChannel
    private val remoteAddress: InetAddress

    // Timers
    private var pingTimer: Job? = null
    private var heartbeatTimer: Job? = null
    private var pongTimer: Job? = null

    // Super node peer
    @Volatile private var superNodePeer: PeerEndpoint? = null

    // Statistics
    @Volatile internal var bytesSent: Long = 0
    @Volatile internal var bytesReceived: Long = 0
    internal var reportedBytesSent: Long = 0
    internal var reportedBytesReceived: Long = 0
    @Volatile internal var lastPongTime: Long = 0

    // Channel active state for reconnection detection
    // Set to true when a handshake response or a Pong from the super node is received
    // Set to false when the Edge is closed
    @Volatile internal var channelActive: Boolean = false

    // Last activity time for timeout detection
    // Set on handshake completion and on every received Pong
    @Volatile 
    internal var lastActivityTime: Long = System.currentTimeMillis()


    // Time-based handshake cooldown
    // When the remote server rejects us, a Handshake is sent at most once per cooldown period
    @Volatile private var lastHandshakeSent: Long = 0
    internal val cooldownMs = 5000L  // 5 seconds cooldown
    internal val handshakeLock = Any()

    // Handshaker for handshake message creation
    internal val handshaker: Handshaker

    // Algorithms offered in the handshake, fastest first
    internal val algorithms: List<AlgorithmSpeed>

    // X25519 private key for handshaking
    internal val privateKey: ByteArray

    // Peer table: pending and active peers
    internal val peerTable: PacketCipher

    // Receive job
    internal var receiveJob: Job? = null

    /**
     * Mutex is not reentrant, so reconnect must not be called while the lock is held.
     */
    private val reconnectLock = Mutex()

    init {
        try {
            // Parse remote address
            remoteAddress = InetAddress.getByName(config.host)

            // Initialize algorithm list
            algorithms = buildAlgorithmList()
            // Generate X25519 private key for handshaking
            privateKey = ByteArray(32)
            // The private key is created once per EdgeNode and reused across every reconnect.
            SecureRandom().nextBytes(privateKey)
            // Initialize handshaker with community name from config
            handshaker = Handshaker(config.communityName)
            // Initialize peer table keyed by the super node address
            val superNodeKey = remoteAddress.hostAddress
            peerTable = PacketCipher(superNodeKey)
            // Create DatagramChannel bound to "::"
            channel = openChannel()

            // Add super node address to the pending peers
            // This registers the super node so we can send Ping/Handshake to it
            peerTable.pending[superNodeKey] = PendingPeer(superNodeKey, config.port)
            log.log(Level.INFO, "Added super node to pending peers: $superNodeKey:${config.port}")

            // Timers start before any handshake, so pings are skipped until a peer is registered.
            startTimers()

            // Start receive coroutine
            receiveJob = scope.launch { VpnPacketCoroutine(0, this@EdgeNode)(this) }
            // Start the handshake sender and the reconnect watchdog
            scope.launch { VpnBackgroundCoroutine(1, this@EdgeNode)(this) }
            scope.launch { VpnBackgroundCoroutine(2, this@EdgeNode)(this) }
        } catch (e: ConnectionException) {
            // Re-throw ConnectionException as-is
            throw e
        } catch (e: Exception) {
            log.log(Level.SEVERE, "Edge initialization failed", e)
            // Any other failure is wrapped, so callers only see ConnectionException from the
            // constructor.
            throw ConnectionException("Failed to initialize Edge: ${e::class.java.simpleName} - ${e.message}")
        }
    }

    /**
     * Reconnect logic: rebind socket, clear peers, restart receiving and send a new handshake
     */
    suspend fun reconnect() {
        // Acquire lock with timeout to prevent concurrent reconnect attempts
        val lockAcquired = try {
            // Waiting in lock() is cancellable, so the timeout abandons the wait after 3000 ms
            // without holding the lock.
            withTimeout(3000) {
                reconnectLock.lock()
                true
            }
        } catch (e: TimeoutCancellationException) {
            log.log(Level.WARNING, "Failed to acquire reconnect lock within timeout")
            false
        }
        if (!lockAcquired) {
            log.log(Level.WARNING, "Could not acquire reconnect lock, another reconnect in progress")
            return
        }

        // Every return inside this try still reaches the finally, so the lock is released on each
        // abort path.
        try {
            // Check if channel became active while waiting for lock
            if (channelActive) {
                log.log(Level.INFO, "Channel became active after acquiring lock, aborting reconnect")
                return
            }

            // Wait for receiveLoop to finish with timeout
            // Cancellation requests cooperative cancellation, but if the job is
            // stuck processing a packet, it won't exit.
            // Force null after timeout to prevent indefinite blocking.
            try {
                withTimeout(5000) {
                    receiveJob?.cancelAndJoin()
                }
                // Double-check: if job is still active after join, force null
                if (receiveJob?.isActive == true) {
                    log.log(Level.WARNING, "receiveJob still active after timeout, forcing null")
                    receiveJob = null
                }
            } catch (e: TimeoutCancellationException) {
                log.log(Level.WARNING, "Timeout waiting for receiveJob to cancel, forcing null")
                receiveJob = null
            } catch (e: Exception) {
                // Ignore
            }

            if (heartbeatTimer?.isActive == true) {
                heartbeatTimer?.cancel()
                log.log(Level.INFO, "Heartbeat timer cancelled for reconnect")
            }

            // Force close current socket to release port binding
            try {
                // Closing the socket makes a receive still in progress fail with
                // ClosedChannelException, which ends that loop.
                channel.socket()?.close()
            } catch (e: Exception) {
                // Already closed
            }

            // Wait on IO dispatcher; a failed wait does not stop the reconnect
            try {
                withContext(Dispatchers.IO) {
                    delay(ConstValue.ReconnectSupernodeInterval)
                }
            } catch (e: Exception) {
                // Ignore
            }

            // Check again before clearing peers
            if (channelActive) {
                // This is checked again after the delay because a response arriving during the
                // wait can reactivate the channel. Aborting here keeps the peers and the existing
                // channel.
                log.log(Level.INFO, "Channel became active before clearing peers, aborting reconnect")
                return
            }

            // Clear all peers from peerTable
            peerTable.peersByIp.clear()
            // Only peersByIp and superNodePeer are cleared. The pending map is left as it is.
            superNodePeer = null

            log.log(Level.INFO, "All peers cleared for reconnect")

            // Non-blocking wait for peer cleanup
            delay(500)

            // Rebind channel to get new port
            channel = openChannel()

            // Restart receive loop
            receiveJob = scope.launch { VpnPacketCoroutine(0, this@EdgeNode)(this) }

            // Send handshake (without starting heartbeat yet)
            // Heartbeat will be started when we receive the handshake response
            val publicKey = ByteArray(32)
            // The public key is recomputed from the same privateKey, which is generated once in
            // init. Every handshake from this instance therefore offers the same X25519 key.
            X25519.generatePublicKey(privateKey, 0, publicKey, 0)
            val message = HandshakeBuilder.build(handshaker, localIdentity, publicKey, algorithms)
            val buffer = ByteBuffer.wrap(message)
            withContext(Dispatchers.IO) {
                channel.send(buffer, InetSocketAddress(remoteAddress, config.port))
            }

            log.log(Level.INFO, "Reconnected and sent handshake, waiting for response to restart heartbeat")
        } catch (e: Exception) {
            log.log(Level.WARNING, "Error reconnecting", e)
        } finally {
            reconnectLock.unlock()
        }
    }

    /**
     * Algorithm list, sorted by measured speed: fastest algorithm first
     */
    private fun buildAlgorithmList(): List<AlgorithmSpeed> {
        return try {
            // The list is sorted fastest first. sortedWith is stable, so equal speeds keep the
            // order AES-128, AES-256, ChaCha20.
            val aes128Speed = CipherManager.GetAlgorithmSpeed(CipherAlgorithm.AES_GCM_128)
            val aes256Speed = CipherManager.GetAlgorithmSpeed(CipherAlgorithm.AES_GCM_256)
            val chachaSpeed = CipherManager.GetAlgorithmSpeed(CipherAlgorithm.CHACHA20_POLY1305)
            listOf(
                AlgorithmSpeed(CipherAlgorithm.AES_GCM_128, aes128Speed),
                AlgorithmSpeed(CipherAlgorithm.AES_GCM_256, aes256Speed),
                AlgorithmSpeed(CipherAlgorithm.CHACHA20_POLY1305, chachaSpeed)
            ).sortedWith(compareByDescending { it.speed })
        } catch (e: Exception) {
            log.log(Level.WARNING, "Error calculating algorithm speed, using defaults", e)
            // Fallback to priority order: AES_128 > AES_256 > CHACHA
            listOf(
                AlgorithmSpeed(CipherAlgorithm.AES_GCM_128, 100f),
                AlgorithmSpeed(CipherAlgorithm.AES_GCM_256, 80f),
                AlgorithmSpeed(CipherAlgorithm.CHACHA20_POLY1305, 60f)
            )
        }
    }

    /**
     * Close Edge node
     *
     * Cleanup order:
     * 1. Cancel timers and receive job
     * 2. Cancel coroutine scope
     * 3. Send close packet to all peers
     * 4. Close channel
     */
    fun close() {
        log.log(Level.INFO, "Closing Edge...")

        // Cancel timers first
        pingTimer?.cancel()
        heartbeatTimer?.cancel()
        pongTimer?.cancel()

        // Cancel receive coroutine
        receiveJob?.cancel()
        // A cancelled scope cannot run new coroutines, so this instance cannot be restarted after
        // close().
        scope.cancel() // Cancel all coroutines

        // Reset active state
        channelActive = false

        // Send close packets to all peers
        try {
            // The close packets are sent on the calling thread after the scope is cancelled. A
            // peer may be stored under up to three keys in peersByIp.
            peerTable.uniquePeers().forEach { peer ->
                try {
                    // Format: [0xFF][encrypted Close message carrying our id]
                    val closeMsg = ProtocolProtos.Close.newBuilder()
                        .setId(ByteString.copyFrom(localIdentity.id))
                        .build()
                    val encrypted = peer.cipher.encrypt(closeMsg.toByteArray())
                    // The 0xFF prefix is the type byte that handlePacket treats as Close.
                    val closePacket = byteArrayOf(0xFF.toByte()) + encrypted
                    val buffer = ByteBuffer.wrap(closePacket)
                    channel.send(buffer, peer.address)
                    log.log(Level.INFO, "Sent close packet to ${peer.address}")
                } catch (e: Exception) {
                    log.log(Level.FINE, "Failed to send close packet: ${e.message}")
                }
            }
            // Give time for close packets to be sent
            Thread.sleep(100)
        } catch (e: Exception) {
            log.log(Level.FINE, "Error sending close packets: ${e.message}")
        }

        // Close channel
        try {
            // The channel is closed last so the close packets above can still be sent through it.
            channel.close()
            log.log(Level.INFO, "Channel closed")
        } catch (e: Exception) {
            // Ignore
        }
    }

    /**
     * Open non-blocking UDP channel bound to "::" on an ephemeral local port
     */
    private fun openChannel(): DatagramChannel {
        val ch = DatagramChannel.open()
        try {
            val socket = ch.socket()
            // reuseAddress only takes effect when set before bind.
            socket.reuseAddress = true
            // 使用 "::" 以同时监听 IPv4 和 IPv6
            ch.bind(InetSocketAddress(InetAddress.getByName("::"), 0))
            // With non-blocking mode, receive may return null and send may return 0 instead of
            // waiting.
            ch.configureBlocking(false)
        } catch (e: Exception) {
            ch.close()
            throw ConnectionException("Failed to bind channel to port 0: ${e::class.java.simpleName} - ${e.message}")
        }

        val localPort: Int
        try {
            val socket = ch.socket()
            if (socket == null) {
                throw ConnectionException("Channel socket is null")
            }
            localPort = socket.localPort
            // Port 0 asks the system for an ephemeral port, so a bound channel reports a positive
            // port here.
            if (localPort <= 0) {
                throw ConnectionException("Invalid local port: $localPort")
            }
        } catch (e: Exception) {
            try {
                ch.close()
            } catch (_: Exception) {
            }
            throw ConnectionException("Failed to get local port: ${e::class.java.simpleName} - ${e.message}")
        }

        log.log(Level.INFO, "Edge bound to local port $localPort, remote=${config.host}:${config.port}")
        return ch
    }

    /**
     * Start the ping timer and, together with it, the pong check timer
     */
    private fun startTimers() {
        // The pong check starts only together with a new ping timer.
        if (pingTimer?.isActive != true) {
            pingTimer = scope.launch { pingLoop() }
            if (pongTimer?.isActive != true) {
                pongTimer = scope.launch { pongCheckLoop() }
            }
        }
    }

    /**
     * Receive loop - reads incoming packets and dispatches them
     */
    private suspend fun receiveLoop() {
        // One buffer is reused for every datagram. A datagram longer than the buffer is truncated
        // by receive, and the rest is discarded.
        val buffer = ByteBuffer.allocate(ConstValue.DEFAULT_PACKET_SIZE) // MTU + transport overhead

        while (coroutineContext.job.isActive) {
            try {
                buffer.clear()

                val sender = withContext(Dispatchers.IO) {
                    channel.receive(buffer)
                }

                // In non-blocking mode, receive returns null when no datagram is queued, and that
                // iteration sends nothing on.
                if (sender == null) {
                    continue
                }

                // Process packet
                buffer.flip()
                if (buffer.remaining() > 0) {
                    // The bytes are copied out so handlers keep them after the buffer is cleared
                    // for the next datagram.
                    val packet = ByteArray(buffer.remaining())
                    buffer.get(packet)
                    handlePacket(packet, sender as InetSocketAddress)
                }
            } catch (e: ClosedChannelException) {
                // Channel closed intentionally
                break
            } catch (e: Exception) {
                // Any other error ends the loop. It is logged only while the job and channel are
                // still live, so errors caused by closing stay quiet. A new receive job is started
                // by reconnect.
                if (coroutineContext.job.isActive && channel.isOpen) {
                    log.log(Level.WARNING, "Error receiving packet", e)
                }
                break
            }
        }
    }

    /**
     * Ping loop - sends ping messages
     */
    private suspend fun pingLoop() {
        while (coroutineContext.job.isActive) {
            sendPing()
            withContext(Dispatchers.IO) {
                delay(ConstValue.PING_INTERVAL)
            }
        }
    }

    /**
     * Check pong loop - checks for pong timeout
     */
    private suspend fun pongCheckLoop() {
        while (coroutineContext.job.isActive) {
            withContext(Dispatchers.IO) {
                delay(ConstValue.PONG_INTERVAL)
            }
            val now = System.currentTimeMillis()
            // A pong timeout is only logged and changes no state. Before the first Pong,
            // lastPongTime is 0, so every check warns.
            if (now - lastPongTime > ConstValue.PongLossTimeout) {
                log.log(Level.WARNING, "No Pong received for ${now - lastPongTime}ms")
            }
        }
    }

    /**
     * Handle incoming packet
     */
    internal fun handlePacket(data: ByteArray, sender: InetSocketAddress) {
        // An empty datagram is dropped before data[0] is read and is not counted in bytesReceived.
        if (data.isEmpty()) return
        bytesReceived += data.size

        // The first byte selects the handler and is masked to 0..255, so the Close type written as
        // 0xFF elsewhere compares equal to 255 here. A one-byte datagram yields an empty payload.
        val packetType = data[0].toInt() and 0xFF
        val payload = data.copyOfRange(1, data.size)

        val sourceIP = sender.address?.hostAddress
        log.log(Level.FINE, "Handle packet type=$packetType from $sender, payload=${payload.size} bytes")

        // Update lastSeen if we have a peer from this sender
        if (sourceIP != null) {
            val peer = peerTable.peersByIp[sourceIP]
            if (peer != null) {
                // lastSeen is stored in whole seconds, unlike the millisecond activity timestamps.
                peer.lastSeen = (System.currentTimeMillis() / 1000).toInt()
            }
        }

        when (packetType) {
            // Handshake
            1 ->{
                try {
                    handleHandshake(payload, sender )
                } catch (e: Exception) {
                    log.log(Level.WARNING, "Error handling packet type=$packetType", e)
                }
            }
            // Pong
            5 -> {
                try {
                    handlePong(payload, sender)
                } catch (e: Exception) {
                    log.log(Level.WARNING, "Error handling packet type=$packetType", e)
                }
            }
            // Rejected by remote server: respond with a new handshake
            2 ->{
                try {
                    // The handshake goes back to whoever sent the reject, which is not necessarily
                    // the configured super node.
                    sendHandshakeRequest(sender)
                } catch (e: Exception) {
                    log.log(Level.WARNING, "Error handling packet type=$packetType", e)
                }
            }
            // Data frame
            9 -> {
                try {
                    handleInboundData(payload, sender)
                } catch (e: Exception) {
                    log.log(Level.WARNING, "Error handling packet type=$packetType", e)
                }
            }
            // Close
            255 -> {
                try {
                    val sourceIP = sender.address?.hostAddress
                    if (sourceIP != null) {
                        val peer = peerTable.peersByIp[sourceIP]
                        if (peer != null) {
                            // Only a Close sealed with the peer's session cipher ends the session
                            ProtocolProtos.Close.parseFrom(peer.cipher.decrypt(payload))
                            // The peer is removed only after the payload decrypts with that peer's
                            // cipher and parses as a Close. Any failure throws first and leaves
                            // the peer in the table.
                            peerTable.removePeer(sourceIP)
                        }
                    }
                } catch (e: Exception) {
                    log.log(Level.WARNING, "Error handling packet type=$packetType", e)
                }
            }
            else -> {
                try {
                    log.log(Level.WARNING, "Unknown packet type: $packetType")
                } catch (e: Exception) {
                    log.log(Level.WARNING, "Error handling packet type=$packetType", e)
                }
            }
        }
    }

    /**
     * Handle data packet
     */
    private fun handleInboundData(data: ByteArray, sender: InetSocketAddress) {
        // Decrypt using the sender's peer cipher
        val sourceIP = sender.address?.hostAddress ?: return
        val peer = peerTable.peersByIp[sourceIP]
        if (peer != null) {
            try {
                val decrypted = peer.cipher.decrypt(data)
                var sourceIP = "::"
                var destIP = "::"

                try {
                    // Packet too short for IP header check
                    val minLen = 20
                    if (decrypted.size < minLen) {
                        throw IllegalArgumentException("Packet too short")
                    }

                    // The IP version is the high nibble of byte 0. For example, 0x45 gives 4 and
                    // 0x60 gives 6.
                    val version = (decrypted[0].toInt() and 0xF0) shr 4

                    if (version == 4) {
                        sourceIP = String.format(Locale.getDefault(), "%d.%d.%d.%d",
                            decrypted[12].toInt() and 0xFF,
                            decrypted[13].toInt() and 0xFF,
                            decrypted[14].toInt() and 0xFF,
                            decrypted[15].toInt() and 0xFF)
                        destIP = String.format(Locale.getDefault(), "%d.%d.%d.%d",
                            decrypted[16].toInt() and 0xFF,
                            decrypted[17].toInt() and 0xFF,
                            decrypted[18].toInt() and 0xFF,
                            decrypted[19].toInt() and 0xFF)
                    } else if (version == 6) {
                        // An IPv6 header is 40 bytes. The source is bytes 8..23 and the
                        // destination is bytes 24..39.
                        if (decrypted.size < 40) {
                            throw IllegalArgumentException("IPv6 packet too short")
                        }
                        val srcBytes = ByteArray(16)
                        val dstBytes = ByteArray(16)
                        System.arraycopy(decrypted, 8, srcBytes, 0, 16)
                        System.arraycopy(decrypted, 24, dstBytes, 0, 16)
                        sourceIP = (try {
                            InetAddress.getByAddress(srcBytes).hostAddress
                        } catch (e: Exception) { null }) ?: "::"
                        val dest = try {
                            InetAddress.getByAddress(dstBytes).hostAddress
                        } catch (e: Exception) { null }
                        if (dest != null) {
                            destIP = dest
                        }
                    } else {
                        throw IllegalArgumentException("Unsupported IP version: $version")
                    }
                } catch (e: Exception) {
                    log.log(Level.FINE, "Failed to parse IP packet: ${e.message}")
                    return
                }

                // The parsed addresses are used only for this log line. Any packet that fails
                // parsing returns above and is never delivered.
                log.log(Level.FINE, "$destIP <- $sourceIP ${decrypted.size}")

                packetSink.deliver(decrypted)
            } catch (e: Exception) {
                log.log(Level.WARNING, "Error handling data", e)
            }
        }
    }

    /**
     * Handle handshake packet
     * Verifies the signature; on a response from a peer, stores the peer,
     * configures the VPN for the super node and starts the heartbeat
     */
    @Throws(HandshakeException::class)
    private fun handleHandshake(data: ByteArray, sender: InetSocketAddress) {
        val message = ProtocolProtos.HandshakeMessage.parseFrom(data)

        // Verify signature
        if (message.hasResponse()) {
            val response = message.response
            // The signature covers the serialized inner response or request, not the outer
            // HandshakeMessage. Its salt and hash come from that inner message.
            val isValid = handshaker.VerifySignature(
                response.publicKeySalt.toByteArray(),
                response.publicKeyHash.toByteArray(),
                message.signature.toByteArray(),
                response.toByteArray()
            )
            if (!isValid) {
                throw HandshakeException("Signature verification failed")
            }
        } else if (message.hasRequest()) {
            val request = message.request
            val isValid = handshaker.VerifySignature(
                request.publicKeySalt.toByteArray(),
                request.publicKeyHash.toByteArray(),
                message.signature.toByteArray(),
                request.toByteArray()
            )
            if (!isValid) {
                throw HandshakeException("Signature verification failed")
            }
        } else {
            // A message carrying neither a request nor a response is rejected before any peer
            // state changes.
            throw HandshakeException("Invalid message type")
        }

        // Process handshake request
        if (message.hasRequest()) {
            // Requests only pass the signature check and are logged. No peer is created for them.
            val ip = sender.address?.hostAddress ?: return
            // Edge receiving handshake request is unusual, only logged
            log.log(Level.INFO, "Handshake request from $ip not supported")
            return
        }

        // Process handshake response
        if (message.hasResponse()) {
            val response = message.response
            val sourceIP = sender.address?.hostAddress ?: return

            log.log(Level.INFO, "Received handshake response from $sourceIP, algorithm=${response.algorithm.algorithmType}, ${response.ipv4}/ ${response.ipv6}")

            // Create derived session keys using the agreed algorithm
            val algorithm =  when(response.algorithm.algorithmType) {
                ProtocolProtos.AlgorithmType.AES_GCM_128 -> CipherAlgorithm.AES_GCM_128
                ProtocolProtos.AlgorithmType.AES_GCM_256 -> CipherAlgorithm.AES_GCM_256
                ProtocolProtos.AlgorithmType.CHACHA20_POLY1305 -> CipherAlgorithm.CHACHA20_POLY1305
                else -> {
                    log.log(Level.WARNING, "Unknown algorithm type: ${response.algorithm.algorithmType}")
                    // An unknown algorithm returns before the pending entry is removed.
                    // channelActive and the heartbeat are left unchanged.
                    return
                }
            }
            val derivedKeys = PacketCipher(
                privateKey,
                algorithm,
                response.publicKeyData.toByteArray()
            )

            // Move peer from pending to active
            peerTable.pending.remove(sourceIP)
            val superNodeId = response.id.toByteArray()
            val identity = NodeIdentity(superNodeId)
            val ipv4 = response.ipv4
            val ipv6 = response.ipv6
            // Handshake response from the remote host is from the super node
            val isSuperNode = sourceIP == remoteAddress.hostAddress
            val peer = PeerEndpoint(
                identity,
                ipv4,
                ipv6,
                sender,
                derivedKeys,
                isSuperNode,
                (System.currentTimeMillis() / 1000).toInt()
            )
            // Register the peer under its virtual IPs and its public address
            if (!ipv4.isNullOrEmpty()) {
                // One peer is registered under up to three keys: its virtual IPv4, its virtual
                // IPv6 and its public sender address. A later response naming the same keys
                // overwrites the earlier entries.
                peerTable.peersByIp[ipv4] = peer
            }
            if (!ipv6.isNullOrEmpty()) {
                peerTable.peersByIp[ipv6] = peer
            }
            val senderIP = sender.address?.hostAddress
            if (senderIP != null) {
                peerTable.peersByIp[senderIP] = peer
            }
            peer.lastSeen = (System.currentTimeMillis() / 1000).toInt()

            if (isSuperNode) {
                superNodePeer = peer
                log.log(Level.INFO, "SuperNode peer stored")
                // Configure the VPN interface with the addresses assigned by the super node
                val ipv4Address = response.ipv4
                val ipv4Mask = response.ipv4Mask
                val ipv6Address = response.ipv6
                val ipv6Prefixlen = response.ipv6Prefixlen
                val vpnService = vpnAdapter.vpnService
                val serverAddresses = vpnAdapter.serverAddresses
                // The VPN is configured on vpnService's scope, not on this node's scope.
                // scope.cancel() in close() does not cancel it.
                vpnService.scope.launch {
                    startVpn(
                        ipv4Address,
                        ipv4Mask,
                        ipv6Address,
                        ipv6Prefixlen,
                        vpnService,
                        serverAddresses
                    )
                }
            }

            log.log(Level.INFO, "Handshake completed with $sourceIP, peer valid")
            // Mark channel as active for reconnection detection
            channelActive = true
            // Update last activity time to prevent premature heartbeat timeout
            lastActivityTime = System.currentTimeMillis()
            // Start heartbeat timer after successful handshake
            if (heartbeatTimer == null || !heartbeatTimer!!.isActive) {
                if (heartbeatTimer?.isActive == true) {
                    heartbeatTimer?.cancel()
                }
                // This line is reached only when no heartbeat loop is running. Repeated handshake
                // responses do not start a second loop.
                heartbeatTimer = scope.launch { heartbeatLoop() }
                log.log(Level.INFO, "Heartbeat timer started")
            }

            // Every accepted response notifies handshakeSink, including responses from peers that
            // are not the super node.
            handshakeSink.deliver(null)
        }
    }

    /**
     * Handle pong response
     * Pong packets are sent in response to ping packets
     */
    private fun handlePong(data: ByteArray, sender: InetSocketAddress) {
        val sourceIP = sender.address?.hostAddress ?: return
        val peer = peerTable.peersByIp[sourceIP]
        if (peer != null) {
            try {
                val decrypted = peer.cipher.decrypt(data)
                val pong = ProtocolProtos.Pong.parseFrom(decrypted)

                // Update last seen
                peer.lastSeen = (System.currentTimeMillis() / 1000).toInt()
                // Update last received time (response from server)
                lastActivityTime = System.currentTimeMillis()
                // lastPongTime and lastActivityTime share one timestamp, so pongCheckLoop and
                // heartbeatLoop measure from the same instant.
                lastPongTime = lastActivityTime

                // Log pong received
                log.log(Level.INFO, "Pong <-- $sourceIP, ts=${pong.ts}")
                
                // Pong from super node marks the channel active
                if (peer.isSuperNode) {
                    channelActive = true
                    lastActivityTime = System.currentTimeMillis()
                }
            } catch (e: Exception) {
                // Not a pong packet
                log.log(Level.FINE, "Not a Pong from $sourceIP: ${e.message}")
            }
        }
    }

    /**
     * Send ping to the super node peer
     */
    private fun sendPing() {
        if (!channel.isOpen) return

        // Send ping to super node peer
        val targetPeer = superNodePeer ?: peerTable.peersByIp[peerTable.superNodeKey]
        // Before the first handshake response no peer is registered under superNodeKey, so pings
        // are skipped. The pending entry alone is not enough to ping.
        if (targetPeer == null) return

        try {
            val info = ProtocolProtos.Ping.newBuilder()
                .setTs(System.currentTimeMillis() / 1000)
                .build()
            val encrypted = targetPeer.cipher.encrypt(info.toByteArray())
            val packet = byteArrayOf(ConstValue.PACKET_PING) + encrypted
            val buffer = ByteBuffer.wrap(packet)
            channel.send(buffer, targetPeer.address)
            log.log(Level.INFO, "Ping --> ${targetPeer.ipv4 ?: targetPeer.ipv6}, ts=${info}")
        } catch (e: Exception) {
            log.log(Level.FINE, "Failed to send ping: ${e.message}")
        }
    }

    /**
     * Heartbeat loop
     * Sends ping every HEARTBEAT_INTERVAL and cleans up stale peers
     *
     * Also checks for timeout: if no response for HEARTBEAT_TIMEOUT, the channel is marked inactive
     */
    private suspend fun heartbeatLoop() {
        while (coroutineContext.job.isActive) {
            sendPing()

            // Check for timeout
            // Do NOT call reconnect() directly here; this loop only resets
            // channelActive so the offline state can be detected.
            val stale = System.currentTimeMillis() - lastActivityTime > ConstValue.HEARTBEAT_TIMEOUT
            // This only moves channelActive from true to false, so the warning is logged once per
            // outage. The heartbeat itself never calls reconnect.
            if (stale && channelActive) {
                log.log(Level.WARNING, "No response from super node for ${ConstValue.HEARTBEAT_TIMEOUT}ms, channel is dead")
                channelActive = false
            }

            withContext(Dispatchers.IO) {
                // Staleness is checked once per interval. A lost super node is noticed up to
                // HEARTBEAT_TIMEOUT + HEARTBEAT_INTERVAL after its last response.
                delay(ConstValue.HEARTBEAT_INTERVAL)
            }

            // Regular peer cleanup during heartbeat
            peerTable.collectPeers()
        }
    }

    /**
     * Send handshake request to remote server (when remote server rejects us)
     *
     * A handshake is sent at most once per cooldown period; requests inside
     * the cooldown are skipped.
     */
    private fun sendHandshakeRequest(sender: InetSocketAddress) {
        // The lock makes the cooldown check and the update of lastHandshakeSent atomic, so two
        // rejects on different threads cannot both send.
        synchronized(handshakeLock) {
            val now = System.currentTimeMillis()
            val timeSinceLast = now - lastHandshakeSent
            // Example: a handshake sent at t=10000 and a reject at t=13000 give 3000 < 5000, so it
            // is skipped with 2000 ms left. A reject at t=15000 sends again. One cooldown covers
            // all senders.
            if (timeSinceLast < cooldownMs) {
                log.log(Level.FINE, "Rejected by remote server: ${sender.hostName}, skipping handshake (cooldown ${cooldownMs - timeSinceLast}ms remaining)")
                return
            }
            lastHandshakeSent = now
            log.log(Level.INFO, "Rejected by remote server: ${sender.hostName}, Start Handshake.")
            val publicKey = ByteArray(32)
            X25519.generatePublicKey(privateKey, 0, publicKey, 0)
            val message = HandshakeBuilder.build(handshaker, localIdentity, publicKey, algorithms)
            val buffer = ByteBuffer.wrap(message)
            channel.send(buffer, sender)
        }
    }

    /**
     * Send data to remote server (called from VPN service)
     *
     * Route based on destination IP:
     * - Use the peer registered for the destination
     * - Use superNode for unknown destinations
     */
    fun sendOutbound(data: ByteArray) {
        if (!channel.isOpen) {
            log.log(Level.FINE, "Channel not open, dropping packet")
            return
        }

        // Extract destination IP from IP packet header
        var destIP = "::"
        try {
            // The 20-byte minimum is checked before the version nibble is read, so IPv6 packets
            // need both this check and the 40-byte one.
            if (data.size < 20) {
                throw IllegalArgumentException("Packet too short")
            }
            val version = (data[0].toInt() and 0xF0) shr 4
            if (version == 4) {
                // Source address (not used for routing)
                String.format(Locale.getDefault(), "%d.%d.%d.%d",
                    data[12].toInt() and 0xFF,
                    data[13].toInt() and 0xFF,
                    data[14].toInt() and 0xFF,
                    data[15].toInt() and 0xFF)
                // Locale.ROOT keeps the dotted form in ASCII digits. The result is used as a key
                // into peersByIp, where the peer was registered under its virtual IPv4 string.
                destIP = String.format(Locale.ROOT, "%d.%d.%d.%d",
                    data[16].toInt() and 0xFF,
                    data[17].toInt() and 0xFF,
                    data[18].toInt() and 0xFF,
                    data[19].toInt() and 0xFF)
            } else if (version == 6) {
                if (data.size < 40) {
                    throw IllegalArgumentException("IPv6 packet too short")
                }
                val srcBytes = ByteArray(16)
                val dstBytes = ByteArray(16)
                System.arraycopy(data, 8, srcBytes, 0, 16)
                System.arraycopy(data, 24, dstBytes, 0, 16)
                // Source address (not used for routing)
                try {
                    InetAddress.getByAddress(srcBytes).hostAddress
                } catch (e: Exception) { }
                val dest = try {
                    InetAddress.getByAddress(dstBytes).hostAddress
                } catch (e: Exception) { null }
                if (dest != null) {
                    destIP = dest
                }
            } else {
                throw IllegalArgumentException("Unsupported IP version: $version")
            }
        } catch (e: Exception) {
            log.log(Level.FINE, "Failed to parse IP packet: ${e.message}")
            return
        }

        // Get target peer from peer table (destination IP first, superNode fallback)
        var targetPeer = peerTable.peersByIp[destIP]
            ?: superNodePeer
            ?: peerTable.peersByIp[peerTable.superNodeKey]

        if (targetPeer == null) {
            log.log(Level.WARNING, "No peer found for destination $destIP")
            return
        }

        // Encrypt packet using peer's cipher
        try {
            val encrypted = targetPeer.cipher.encrypt(data)
            // Type byte 9 matches the data branch in handlePacket.
            val packet = byteArrayOf(9) + encrypted
            val buffer = ByteBuffer.wrap(packet)
            val bytes = channel.send(buffer, targetPeer.address)
            // On a non-blocking channel, send returns 0 when there is no room for the datagram,
            // and nothing is sent. Only bytes that were actually queued are added to bytesSent.
            if (bytes > 0) {
                bytesSent += bytes
            }
            log.log(Level.FINE, "Forwarded packet to $destIP via peer ${targetPeer.ipv4 ?: targetPeer.ipv6}")
        } catch (e: ClosedChannelException) {
            // Channel closed during VPN stop - this is normal
            log.log(Level.FINE, "Channel closed, packet to $destIP dropped", e)
        } catch (e: Exception) {
            log.log(Level.WARNING, "Error sending encrypted data to $destIP: ${e::class.java.simpleName} - ${e.message}", e)
        }
    }
}
