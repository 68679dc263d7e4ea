package unnamed

import java.net.InetSocketAddress

// A peer with a completed handshake: its virtual addresses, public address and session cipher.
class PeerEndpoint(
    val identity: NodeIdentity,
    val ipv4: String?,
    val ipv6: String?,
    val address: InetSocketAddress,
    val cipher: PacketCipher,
    val isSuperNode: Boolean,
    @Volatile var lastSeen: Int
) {
    /**
     * Stays 0 until the first ping.
     */
    @Volatile var lastPing: Int = 0
    /**
     * hostString gives the literal or given name without a reverse DNS lookup.
     */
    val hostName: String? get() = address.hostString
    val ipAddress: String get() = address.address.hostAddress
}
