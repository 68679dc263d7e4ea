package unnamed

// A cipher algorithm offered in the handshake with its measured speed (MB/s).
class AlgorithmSpeed(@JvmField val kind: CipherAlgorithm, @JvmField val speed: Float)
