package unnamed

import net.dighole.vault.VaultVpnService

// kind 0: packets for the TUN are queued for the writer; kind 1: a handshake completed, so packet I/O must run.
internal class ServiceCallback(private val kind: Int, private val service: VaultVpnService) : EdgeListener {
    override fun deliver(data: ByteArray?) {
        when (kind) {
            0 -> service.pendingWritePackets.offer(data)
            else -> service.ensureVpnIoRunning()
        }
    }
}
