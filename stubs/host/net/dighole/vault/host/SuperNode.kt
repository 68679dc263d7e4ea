// Stand-in for the super node server: a UDP server on a loopback port for one community name, speaking the
// edge's wire protocol with the project's own Handshaker, PacketCipher and ProtocolProtos.
package net.dighole.vault.host

import com.google.protobuf.ByteString
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Level
import java.util.logging.Logger
import net.dighole.vaultcore.proto.ProtocolProtos
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.math.ec.rfc7748.X25519
import unnamed.CipherAlgorithm
import unnamed.Handshaker
import unnamed.PacketCipher

class SuperNode(communityName: String, port: Int = 0) : AutoCloseable {
    class Session(val id: String, val ipv4: String, val ipv6: String, val cipher: PacketCipher)

    private val log = Logger.getLogger(SuperNode::class.java.name)
    private val handshaker = Handshaker(communityName)
    private val random = SecureRandom()
    private val privateKey = ByteArray(32).also { random.nextBytes(it) }
    private val nodeId = ByteArray(16).also { random.nextBytes(it) }
    private val channel = DatagramChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
    private val addressById = ConcurrentHashMap<String, Int>()

    // The edges with a session, by their public socket address
    @JvmField val sessions = ConcurrentHashMap<SocketAddress, Session>()

    // Handshake requests received, valid or not
    @Volatile @JvmField var handshakes = 0

    val port: Int get() = (channel.localAddress as InetSocketAddress).port

    init {
        Thread({ serve() }, "super-node").apply { isDaemon = true }.start()
    }

    private fun serve() {
        val buffer = ByteBuffer.allocate(65535)
        while (channel.isOpen) {
            try {
                buffer.clear()
                val sender = channel.receive(buffer) ?: continue
                buffer.flip()
                val packet = ByteArray(buffer.remaining()).also { buffer.get(it) }
                if (packet.isNotEmpty()) handle(packet[0].toInt() and 0xFF, packet.copyOfRange(1, packet.size), sender)
            } catch (e: Exception) {
                if (channel.isOpen) log.log(Level.WARNING, "Error handling packet", e)
            }
        }
    }

    private fun handle(type: Int, payload: ByteArray, sender: SocketAddress) {
        if (type == 1) return handshake(ProtocolProtos.HandshakeMessage.parseFrom(payload), sender)
        val session = sessions[sender] ?: return send(byteArrayOf(2), sender)
        val data = session.cipher.decrypt(payload)
        when (type) {
            5 -> {
                val pong = ProtocolProtos.Pong.newBuilder().setTs(ProtocolProtos.Ping.parseFrom(data).ts).build()
                send(byteArrayOf(5) + session.cipher.encrypt(pong.toByteArray()), sender)
            }
            9 -> {
                val version = (data[0].toInt() and 0xF0) shr 4
                val destination = if (version == 4) data.copyOfRange(16, 20) else data.copyOfRange(24, 40)
                val target = InetAddress.getByAddress(destination).hostAddress
                val entry = sessions.entries.firstOrNull { it.value.ipv4 == target || it.value.ipv6 == target } ?: return
                send(byteArrayOf(9) + entry.value.cipher.encrypt(data), entry.key)
            }
            0xFF -> {
                ProtocolProtos.Close.parseFrom(data)
                sessions.remove(sender)
            }
        }
    }

    private fun handshake(message: ProtocolProtos.HandshakeMessage, sender: SocketAddress) {
        handshakes++
        val request = message.request
        if (!handshaker.VerifySignature(request.publicKeySalt.toByteArray(), request.publicKeyHash.toByteArray(),
                message.signature.toByteArray(), request.toByteArray())) {
            return log.warning("Handshake from $sender has a bad signature, dropped")
        }
        val id = request.id.toByteArray().joinToString("") { "%02x".format(it) }
        val host = addressById.computeIfAbsent(id) { addressById.size + 2 }
        val algorithm = request.algorithmsList.first()
        val cipher = PacketCipher(privateKey, CipherAlgorithm.entries[algorithm.algorithmTypeValue], request.publicKeyData.toByteArray())
        val session = Session(id, "10.88.0.$host", InetAddress.getByName("fd00:88::$host").hostAddress, cipher)
        sessions.values.removeIf { it.id == id } // an edge that rebound its socket leaves its old address behind
        sessions[sender] = session
        val publicKey = ByteArray(32).also { X25519.generatePublicKey(privateKey, 0, it, 0) }
        val salt = ByteArray(4).also { random.nextBytes(it) }
        val hash = handshaker.publicKeyHash(salt)
        val response = ProtocolProtos.HandshakeResponse.newBuilder().setId(ByteString.copyFrom(nodeId))
            .setPublicKeySalt(ByteString.copyFrom(salt)).setPublicKeyHash(ByteString.copyFrom(hash))
            .setPublicKeyData(ByteString.copyFrom(publicKey)).setAlgorithm(algorithm)
            .setIpv4(session.ipv4).setIpv4Mask("255.255.255.0")
            .setIpv6(session.ipv6).setIpv6Prefixlen(64).build()
        val signer = Ed25519Signer().apply { init(true, handshaker.signingKey) }
        val bytes = response.toByteArray()
        signer.update(bytes, 0, bytes.size)
        val signed = ProtocolProtos.HandshakeMessage.newBuilder().setResponse(response)
            .setSignature(ByteString.copyFrom(signer.generateSignature())).build()
        send(byteArrayOf(1) + signed.toByteArray(), sender)
    }

    private fun send(packet: ByteArray, target: SocketAddress) {
        channel.send(ByteBuffer.wrap(packet), target)
    }

    override fun close() = channel.close()
}
