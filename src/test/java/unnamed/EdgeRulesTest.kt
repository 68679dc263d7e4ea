/*
 * Checks two rules of the edge protocol. The first test builds a handshake packet with
 * HandshakeBuilder for one community name and removes its type byte. It then checks that
 * Handshaker.VerifySignature accepts the parsed request only with the same community name, the
 * same salt and unchanged request bytes. The second test runs through every CipherAlgorithm. For
 * each, it pairs two PacketCiphers over crossed X25519 key pairs and checks that a sealed packet
 * opens on the other side, while a changed packet or one sealed under a third key makes decrypt
 * throw.
 */
package unnamed

import java.security.SecureRandom
import net.dighole.vaultcore.proto.ProtocolProtos
import org.bouncycastle.math.ec.rfc7748.X25519
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class EdgeRulesTest {
    /**
     * Shared by every keyPair call as the source of private key bytes.
     */
    private val random = SecureRandom()

    /**
     * Returns (private, public): 32 random bytes as the X25519 private key, and the public key
     * that BouncyCastle derives from it.
     */
    private fun keyPair(): Pair<ByteArray, ByteArray> {
        val privateKey = ByteArray(32).also { random.nextBytes(it) }
        return privateKey to ByteArray(32).also { X25519.generatePublicKey(privateKey, 0, it, 0) }
    }

    @Test
    fun handshakeSignatureHoldsOnlyForItsCommunityAndBytes() {
        // CHACHA20_POLY1305 is listed first and with the higher speed (3 against 2), and the
        // request is expected to name it at index 0 of its algorithms.
        val speeds = listOf(AlgorithmSpeed(CipherAlgorithm.CHACHA20_POLY1305, 3f), AlgorithmSpeed(CipherAlgorithm.AES_GCM_128, 2f))
        val packet = HandshakeBuilder.build(Handshaker("secret"), NodeIdentity(byteArrayOf(1, 2)), keyPair().second, speeds)
        // Type byte 1 marks a handshake; SuperNode.handle sends type 1 to its handshake path in
        // the same way.
        assertEquals(1, packet[0].toInt())
        val message = ProtocolProtos.HandshakeMessage.parseFrom(packet.copyOfRange(1, packet.size))
        val request = message.request
        assertEquals(ProtocolProtos.AlgorithmType.CHACHA20_POLY1305, request.getAlgorithms(0).algorithmType)
        val salt = request.publicKeySalt.toByteArray()
        val hash = request.publicKeyHash.toByteArray()
        val signature = message.signature.toByteArray()
        // The signature covers the serialized request, so these are the bytes to check it against,
        // as SuperNode.handshake does.
        val data = request.toByteArray()
        assertTrue(Handshaker("secret").VerifySignature(salt, hash, signature, data))
        assertFalse(Handshaker("other").VerifySignature(salt, hash, signature, data))
        // A salt other than the one the hash was made with must be refused even though the hash
        // and signature are unchanged.
        assertFalse(Handshaker("secret").VerifySignature(byteArrayOf(0, 0, 0, 0), hash, signature, data))
        // Adding one and truncating always changes the byte, even at the top of the range: 127 + 1
        // = 128 becomes -128.
        data[data.size - 1] = (data[data.size - 1] + 1).toByte()
        assertFalse(Handshaker("secret").VerifySignature(salt, hash, signature, data))
    }

    @Test
    fun sessionCipherOpensOnlyUnchangedPacketsOfTheAgreedKey() {
        for (algorithm in CipherAlgorithm.entries) {
            val (edgePrivate, edgePublic) = keyPair()
            val (nodePrivate, nodePublic) = keyPair()
            // Each side pairs its own private key with the other's public key, so both sides reach
            // the same X25519 shared secret and the round trip below can succeed.
            val edge = PacketCipher(edgePrivate, algorithm, nodePublic)
            val node = PacketCipher(nodePrivate, algorithm, edgePublic)
            val sealed = edge.encrypt("packet".toByteArray())
            assertArrayEquals("packet".toByteArray(), node.decrypt(sealed))
            // Any one changed byte of the sealed packet must make decrypt throw.
            sealed[sealed.size - 1] = (sealed[sealed.size - 1] + 1).toByte()
            assertRefused(algorithm) { node.decrypt(sealed) }
            // The stranger has a fresh private key, so its secret with nodePublic differs from the
            // one node derives with edgePublic.
            val stranger = PacketCipher(keyPair().first, algorithm, nodePublic)
            assertRefused(algorithm) { node.decrypt(stranger.encrypt("packet".toByteArray())) }
        }
    }

    /**
     * Passes only if open throws an Exception of any type. The AssertionError from fail is an
     * Error, not an Exception, so the catch lets it through and the test fails.
     */
    private fun assertRefused(algorithm: CipherAlgorithm, open: () -> Unit) {
        try {
            open()
            fail("$algorithm opened a packet it must refuse")
        } catch (expected: Exception) {
        }
    }
}
