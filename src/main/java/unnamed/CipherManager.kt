/*
 * Benchmarks a packet cipher with throwaway random keys, so the result depends only on how fast
 * this device encrypts.
 */
package unnamed

import java.security.SecureRandom
import org.bouncycastle.math.ec.rfc7748.X25519

object CipherManager {
    // Measures how fast this machine seals packets with the algorithm, in MB/s
    fun GetAlgorithmSpeed(algorithm: CipherAlgorithm): Float {
        val random = SecureRandom()
        val privateKey = ByteArray(32).also { random.nextBytes(it) }
        val peerPublicKey = ByteArray(32)
        X25519.generatePublicKey(ByteArray(32).also { random.nextBytes(it) }, 0, peerPublicKey, 0)
        val cipher = PacketCipher(privateKey, algorithm, peerPublicKey)
        val packet = ByteArray(1400)
        val rounds = 200
        val start = System.nanoTime()
        repeat(rounds) { cipher.encrypt(packet) }
        // Clamped to at least 1 ns so a coarse timer cannot divide by zero; for example, 200
        // rounds of 1400 bytes in 0.05 s give 280000 / 0.05 / 1e6 = 5.6 MB/s.
        val seconds = (System.nanoTime() - start).coerceAtLeast(1) / 1e9
        return (rounds * packet.size / seconds / 1e6).toFloat()
    }
}
