/*
 * Shared protocol constants, namely a ping packet type, a default packet size and Long intervals
 * and timeouts, where each timeout is three times its interval (30_000 = 3 × 10_000).
 */
package unnamed

object ConstValue {
    const val PACKET_PING: Byte = 5
    const val DEFAULT_PACKET_SIZE = 2048
    const val PING_INTERVAL = 10_000L
    const val PONG_INTERVAL = 10_000L
    const val PongLossTimeout = 30_000L
    const val HEARTBEAT_INTERVAL = 10_000L
    const val HEARTBEAT_TIMEOUT = 30_000L
    const val ReconnectSupernodeInterval = 1_000L
}
