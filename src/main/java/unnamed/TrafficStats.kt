package unnamed

// Byte totals of the edge and their change over the last second.
class TrafficStats(val bytesSent: Long, val bytesReceived: Long, val sentDelta: Long, val receivedDelta: Long)
