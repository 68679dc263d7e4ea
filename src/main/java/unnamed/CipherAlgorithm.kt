/*
 * The three packet ciphers that CipherManager's speed test can measure.
 */
package unnamed

enum class CipherAlgorithm { AES_GCM_128, AES_GCM_256, CHACHA20_POLY1305 }
