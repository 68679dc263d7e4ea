package unnamed

import java.security.MessageDigest
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Handshake signing for one community: the signing key's seed is SHA-256 of the community name,
 * so the super node and the edges of a community hold the same key pair.
 */
class Handshaker(communityName: String) : SessionConfig(
    Ed25519PrivateKeyParameters(MessageDigest.getInstance("SHA-256").digest(communityName.toByteArray()), 0)
) {
    private val publicKey = signingKey.generatePublicKey()

    // The first 4 bytes of SHA-256(public key || salt), which names the key in a handshake message
    fun publicKeyHash(salt: ByteArray): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(publicKey.encoded)
        digest.update(salt)
        return digest.digest().copyOf(4)
    }

    // True only when the hash names our public key with that salt and the signature verifies over data
    fun VerifySignature(salt: ByteArray, hash: ByteArray, signature: ByteArray, data: ByteArray): Boolean {
        if (!MessageDigest.isEqual(publicKeyHash(salt), hash)) return false
        val verifier = Ed25519Signer()
        verifier.init(false, publicKey)
        verifier.update(data, 0, data.size)
        return verifier.verifySignature(signature)
    }
}
