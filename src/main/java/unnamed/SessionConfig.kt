package unnamed

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters

// The Ed25519 key that signs handshake messages.
open class SessionConfig(@JvmField val signingKey: Ed25519PrivateKeyParameters)
