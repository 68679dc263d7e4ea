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

    // True only when the hash names our public key with that salt and the signature verifies over data
    fun VerifySignature(salt: ByteArray, hash: ByteArray, signature: ByteArray, data: ByteArray): Boolean {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(publicKey.encoded)
        digest.update(salt)
        if (!MessageDigest.isEqual(digest.digest().copyOf(4), hash)) return false
        val verifier = Ed25519Signer()
        verifier.init(false, publicKey)
        verifier.update(data, 0, data.size)
        return verifier.verifySignature(signature)
    }
}
