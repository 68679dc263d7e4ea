package unnamed

// A node's identity: the device id the edge sends in its handshake, or the super node's id from its response.
class NodeIdentity(@JvmField val id: ByteArray)
