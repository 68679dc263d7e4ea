package unnamed

// Receives what the edge hands on: a decrypted IP packet for the TUN, or null when a handshake completes.
interface EdgeListener {
    /**
     * Check for null before treating data as a packet.
     */
    fun deliver(data: ByteArray?)
}
