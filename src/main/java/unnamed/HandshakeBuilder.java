package unnamed;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;

import com.google.protobuf.ByteString;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.ArraysKt;

import net.dighole.vaultcore.proto.ProtocolProtos;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * Builds the signed handshake sent to the server: a single 1 byte followed by the serialized
 * HandshakeMessage.
 */
public abstract class HandshakeBuilder {

    public static byte[] build(SessionConfig sessionConfig, NodeIdentity identity, byte[] publicKeyData, List<AlgorithmSpeed> algorithms) {
        SecureRandom secureRandom = new SecureRandom();
        // A fresh 4-byte salt per handshake means the same key yields a different hash each time.
        byte[] salt = new byte[4];
        secureRandom.nextBytes(salt);
        Ed25519PublicKeyParameters publicKey = sessionConfig.signingKey.generatePublicKey();
        byte[] hashData = publicKey.getEncoded();
        // The hash covers the public key followed by the random salt
        SHA256Digest sha256Digest = new SHA256Digest();
        sha256Digest.update(hashData, 0, hashData.length);
        sha256Digest.update(salt, 0, 4);
        byte[] output = new byte[32];
        sha256Digest.doFinal(output, 0);
        // Only the first 4 of the 32 digest bytes are sent.
        byte[] publicKeyHash = ArraysKt.copyOfRange(output, 0, 4);
        ProtocolProtos.HandshakeRequest.Builder builder = ProtocolProtos.HandshakeRequest.newBuilder()
                .setId(ByteString.copyFrom(identity.id))
                .setPublicKeySalt(ByteString.copyFrom(salt))
                .setPublicKeyHash(ByteString.copyFrom(publicKeyHash))
                .setPublicKeyData(ByteString.copyFrom(publicKeyData));
        Iterator<AlgorithmSpeed> it = algorithms.iterator();
        while (it.hasNext()) {
            ProtocolProtos.Algorithm.Builder algorithmBuilder = ProtocolProtos.Algorithm.newBuilder();
            AlgorithmSpeed algorithm = it.next();
            // Mapping depends on the order of the kind enum: ordinal 0 is AES-GCM-128, 1 is
            // AES-GCM-256, 2 is ChaCha20-Poly1305. Any other ordinal throws.
            int iOrdinal = algorithm.kind.ordinal();
            ProtocolProtos.AlgorithmType algorithmType = iOrdinal != 0 ? iOrdinal != 1 ? iOrdinal != 2 ? null : ProtocolProtos.AlgorithmType.CHACHA20_POLY1305 : ProtocolProtos.AlgorithmType.AES_GCM_256 : ProtocolProtos.AlgorithmType.AES_GCM_128;
            if (algorithmType == null) {
                throw new NoWhenBranchMatchedException();
            }
            // Algorithms are added in the order of the list, so list order is preserved in the
            // request.
            builder.addAlgorithms(algorithmBuilder.setAlgorithmType(algorithmType).setSpeed(algorithm.speed).build());
        }
        ProtocolProtos.HandshakeRequest handshakeRequestBuild = builder.build();
        // The signature covers these exact bytes, so the request must be complete before signing.
        // The same request object is embedded beside the signature.
        byte[] requestBytes = handshakeRequestBuild.toByteArray();
        Ed25519Signer ed25519Signer = new Ed25519Signer();
        ed25519Signer.init(true, sessionConfig.signingKey);
        ed25519Signer.update(requestBytes, 0, requestBytes.length);
        byte[] signature = ed25519Signer.generateSignature();
        ProtocolProtos.HandshakeMessage handshakeMessageBuild = ProtocolProtos.HandshakeMessage.newBuilder().setRequest(handshakeRequestBuild).setSignature(ByteString.copyFrom(signature)).build();
        byte[] header = {1};
        return ArraysKt.plus(header, handshakeMessageBuild.toByteArray());
    }
}
