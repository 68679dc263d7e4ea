package unnamed

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.modes.AEADCipher
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.modes.GCMBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.math.ec.rfc7748.X25519

/**
 * The edge's peer table, PacketCipher(superNodeKey), and a peer's session cipher,
 * PacketCipher(privateKey, algorithm, peerPublicKey).
 */
class PacketCipher private constructor(val superNodeKey: String, private val algorithm: CipherAlgorithm?, private val key: ByteArray?) {
    // Active peers by virtual or public IP; one peer stands under several keys
    val peersByIp = ConcurrentHashMap<String, PeerEndpoint>()

    // Peers still to handshake with, by IP
    val pending = ConcurrentHashMap<String, PendingPeer>()

    private val random = SecureRandom()

    constructor(superNodeKey: String) : this(superNodeKey, null, null)

    /**
     * Both sides get the same key from their own private key and the other's public key.
     */
    constructor(privateKey: ByteArray, algorithm: CipherAlgorithm, peerPublicKey: ByteArray) :
        this("", algorithm, sessionKey(privateKey, algorithm, peerPublicKey))

    /**
     * distinct() folds a peer listed under several IPs into one entry. PeerEndpoint has no equals,
     * so this compares by reference.
     */
    fun uniquePeers(): List<PeerEndpoint> = peersByIp.values.distinct()

    fun removePeer(ip: String) {
        // Removes every key mapped to the same peer object, not only ip. An unknown ip does
        // nothing.
        val peer = peersByIp[ip] ?: return
        peersByIp.values.removeIf { it === peer }
    }

    // Forgets the peers not seen within the heartbeat timeout
    fun collectPeers() {
        // lastSeen is in seconds, so the millisecond cutoff is divided by 1000. For example, now =
        // 100000 ms with a 60000 ms timeout gives 40.
        val oldest = (System.currentTimeMillis() - ConstValue.HEARTBEAT_TIMEOUT) / 1000
        peersByIp.values.removeIf { it.lastSeen < oldest }
    }

    // 12-byte random nonce || AEAD ciphertext with its tag
    fun encrypt(data: ByteArray): ByteArray {
        // A fresh nonce for every packet. A key and nonce pair must never encrypt twice under GCM
        // or ChaCha20-Poly1305.
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val cipher = aead(true, nonce)
        // The output is the plaintext plus a 16-byte tag. For example, 100 bytes give 116, and 128
        // once the nonce is prepended.
        val out = ByteArray(cipher.getOutputSize(data.size))
        cipher.doFinal(out, cipher.processBytes(data, 0, data.size, out, 0))
        return nonce + out
    }

    // Throws on a wrong key or a changed byte
    fun decrypt(data: ByteArray): ByteArray {
        // The first 12 bytes are the nonce. Input shorter than 28 bytes (nonce plus tag) throws.
        val cipher = aead(false, data.copyOf(12))
        val out = ByteArray(cipher.getOutputSize(data.size - 12))
        cipher.doFinal(out, cipher.processBytes(data, 12, data.size - 12, out, 0))
        return out
    }

    private fun aead(forEncryption: Boolean, nonce: ByteArray): AEADCipher {
        // Every algorithm other than ChaCha20-Poly1305 uses AES-GCM. The key length, 16 or 32
        // bytes, selects AES-128 or AES-256.
        val cipher: AEADCipher = if (algorithm == CipherAlgorithm.CHACHA20_POLY1305) ChaCha20Poly1305()
            else GCMBlockCipher.newInstance(AESEngine.newInstance())
        // 128 is the tag length in bits.
        cipher.init(forEncryption, AEADParameters(KeyParameter(key), 128, nonce))
        return cipher
    }

    private companion object {
        // key = SHA-256(X25519 shared secret); AES-GCM-128 takes its first 16 bytes
        fun sessionKey(privateKey: ByteArray, algorithm: CipherAlgorithm, peerPublicKey: ByteArray): ByteArray {
            val shared = ByteArray(32)
            // Both keys are 32-byte X25519 values, read from offset 0.
            X25519.calculateAgreement(privateKey, 0, peerPublicKey, 0, shared, 0)
            val key = MessageDigest.getInstance("SHA-256").digest(shared)
            return if (algorithm == CipherAlgorithm.AES_GCM_128) key.copyOf(16) else key
        }
    }
}
