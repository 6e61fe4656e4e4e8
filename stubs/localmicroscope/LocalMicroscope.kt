// Stand-in for the Wi-Fi microscope (the device is not here): a small UDP server on this machine
// that speaks the MJPEG-over-UDP (JHCMD) side of the protocol as WifiMicroscope implements it.
// Any datagram on the command port (the commands are empty datagrams there) starts or keeps up a
// stream of generated JPEG frames to the sender's address at the video port; each frame goes out
// in pieces behind an 8-byte header (frame number little-endian at 0, piece index at 3), the first
// piece starting with the JPEG's FF D8 FF and the last ending with FF D9. pressButton() sends the
// shutter notice to the sender's command port. The i4season side is not spoken: with its given
// (empty) magic, WifiMicroscope takes every video packet for a control packet.
// The app binds the command port on all addresses, so the server needs a loopback address of its
// own (127.0.0.2 by default); point the app at it with -Dskinscope.microscope.host=127.0.0.2.
// Run: java -cp <classes>:<kotlin-stdlib> localmicroscope.LocalMicroscopeKt [host]; each line typed
// presses the button.
package localmicroscope

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketAddress
import javax.imageio.ImageIO

class LocalMicroscope(host: String = "127.0.0.2", private val width: Int = 320, private val height: Int = 240) : Closeable {
    private val socket = DatagramSocket(null).apply {
        reuseAddress = true
        bind(InetSocketAddress(host, CMD_PORT))
    }
    @Volatile private var client: SocketAddress? = null
    @Volatile private var lastCommand = 0L

    init {
        daemon("microscope-commands") {
            val buf = ByteArray(512)
            while (true) {
                val p = DatagramPacket(buf, buf.size)
                socket.receive(p)
                client = p.socketAddress
                lastCommand = System.currentTimeMillis()
            }
        }
        daemon("microscope-video") {
            var n = 0
            while (true) {
                Thread.sleep(1000L / FPS)
                val to = client as? InetSocketAddress ?: continue
                if (System.currentTimeMillis() - lastCommand > STREAM_MS) continue
                sendFrame(n++, InetSocketAddress(to.address, VIDEO_PORT))
            }
        }
    }

    /** The microscope's shutter button: byte 6 = 1 (and byte 5 = 0) on the command channel. */
    fun pressButton() {
        val to = client ?: return
        val notice = ByteArray(7).also { it[6] = 1 }
        socket.send(DatagramPacket(notice, notice.size, to))
    }

    override fun close() = socket.close()

    private fun sendFrame(n: Int, to: SocketAddress) {
        val jpeg = frameJpeg(n)
        var piece = 0
        for (at in jpeg.indices step PIECE) {
            val part = jpeg.copyOfRange(at, minOf(at + PIECE, jpeg.size))
            val header = byteArrayOf((n and 0xff).toByte(), ((n shr 8) and 0xff).toByte(), 0, piece++.toByte(), 0, 0, 0, 0)
            val packet = header + part
            socket.send(DatagramPacket(packet, packet.size, to))
        }
    }

    /** A generated frame: a colour gradient that drifts with the frame number. */
    private fun frameJpeg(n: Int): ByteArray {
        val img = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until height) for (x in 0 until width) {
            img.setRGB(x, y, (((x + n * 3) % 256) shl 16) or ((y * 255 / height) shl 8) or ((n * 5) and 0xff))
        }
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    private fun daemon(name: String, body: () -> Unit) = Thread({
        try { body() } catch (_: Exception) { /* socket closed */ }
    }, name).apply { isDaemon = true; start() }

    private companion object {
        const val CMD_PORT = 20000
        const val VIDEO_PORT = 10900
        const val PIECE = 1400
        const val FPS = 10
        // WifiMicroscope repeats START every 3 s while it watches the stream.
        const val STREAM_MS = 5000L
    }
}

fun main(args: Array<String>) {
    LocalMicroscope(args.firstOrNull() ?: "127.0.0.2").use { server ->
        println("Wi-Fi microscope stand-in on ${args.firstOrNull() ?: "127.0.0.2"} — Enter presses the button")
        while (readLine() != null) server.pressButton()
    }
}
