package unnamed

// A peer the edge still has to handshake with.
class PendingPeer(val host: String, val port: Int)
