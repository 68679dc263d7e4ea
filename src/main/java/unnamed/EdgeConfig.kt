package unnamed

// Where the edge connects: the super node's host and port, and the community name (the user's password).
class EdgeConfig(val port: Int, val communityName: String, val host: String)
