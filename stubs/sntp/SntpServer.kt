// Stand-in SNTP server on this machine: answers each request with its own clock.
package sntp

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer

/** Serves SNTP on 127.0.0.1 at [port] until closed. */
class SntpServer : AutoCloseable {
    private val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
    @JvmField val port = socket.localPort

    init {
        Thread {
            val packet = DatagramPacket(ByteArray(48), 48)
            try {
                while (true) {
                    socket.receive(packet)
                    val nowMs = System.currentTimeMillis()
                    ByteBuffer.wrap(packet.data).put(0, 0x1c) // version 3, server mode
                        .putInt(40, (nowMs / 1000 + 2208988800L).toInt())
                        .putInt(44, (nowMs % 1000 * 0x100000000L / 1000).toInt())
                    socket.send(packet)
                }
            } catch (e: IOException) {
                // closed
            }
        }.apply { isDaemon = true }.start()
    }

    override fun close() = socket.close()
}
