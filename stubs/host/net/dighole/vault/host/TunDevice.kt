// Stand-in for the phone's TUN device. Under Robolectric VpnService.Builder.establish() has no device behind
// it; this shadow returns a descriptor of a loopback UDP socket connected to another one that the run or test
// holds, so each read and write on either side is one IP packet.
package net.dighole.vault.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    /**
     * Unlike Android, which gives null when the app is not prepared for VPN, this stub always
     * returns a device and ignores the builder's settings.
     */
    @Implementation
    protected fun establish(): ParcelFileDescriptor = TunDevice().also { devices.add(it) }.descriptor

    companion object {
        // Every device established, in order
        @JvmField val devices = CopyOnWriteArrayList<TunDevice>()
    }
}

class TunDevice {
    private val phoneEnd = open()
    private val hostEnd = open()

    init {
        phoneEnd.connect(hostEnd.localAddress)
        hostEnd.connect(phoneEnd.localAddress)
    }

    // The app's end; closing it wakes a reader blocked on it with an empty read (a real TUN read fails instead)
    val descriptor: ParcelFileDescriptor = object : ParcelFileDescriptor(fileDescriptor(phoneEnd)) {
        override fun close() {
            if (hostEnd.isOpen) hostEnd.write(ByteBuffer.allocate(0))
            hostEnd.close()
        }
    }

    // An IP packet that the phone's system sends into the tunnel
    fun send(packet: ByteArray) {
        hostEnd.write(ByteBuffer.wrap(packet))
    }

    // The next IP packet the app writes to the phone's system, or null after timeoutMs
    fun receive(timeoutMs: Int): ByteArray? {
        val packet = DatagramPacket(ByteArray(65535), 65535)
        hostEnd.socket().soTimeout = timeoutMs
        return try {
            hostEnd.socket().receive(packet)
            packet.data.copyOf(packet.length)
        } catch (e: java.net.SocketTimeoutException) {
            null
        }
    }

    private companion object {
        fun open(): DatagramChannel = DatagramChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))

        fun fileDescriptor(channel: DatagramChannel): FileDescriptor =
            channel.javaClass.getMethod("getFD").also { it.isAccessible = true }.invoke(channel) as FileDescriptor
    }
}

// An IPv4/UDP packet (no checksums: nothing on the way checks them)
fun ipv4Packet(source: String, destination: String, payload: String): ByteArray {
    val data = payload.toByteArray()
    val header = ByteArray(28)
    header[0] = 0x45
    header[2] = ((28 + data.size) shr 8).toByte()
    header[3] = (28 + data.size).toByte()
    header[8] = 64
    header[9] = 17
    InetAddress.getByName(source).address.copyInto(header, 12)
    InetAddress.getByName(destination).address.copyInto(header, 16)
    return header + data
}
