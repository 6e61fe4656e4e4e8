/*
 * Runs both ends of WifiLanLink on one machine, with the console's sweep limited to 127.0.0.1. The
 * first test shows that the capture side answers a foreign handshake with its own and then closes.
 * It then links with the console and carries commands one way and status, result and a large image
 * the other way, in order. The second test shows that after the sweep reaches a host that closes
 * without a handshake, the console sweeps again and connects to the capture phone.
 */
package com.example.skinscopeai.comms

import androidx.test.core.app.ApplicationProvider
import com.example.skinscopeai.core.DeviceRole
import com.example.skinscopeai.model.CaptureMode
import com.example.skinscopeai.model.SkinAnalysisResult
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Both ends on this machine: the console's subnet sweep is pointed at 127.0.0.1 only. */
@RunWith(RobolectricTestRunner::class)
class WifiLanLinkTest {

    @Test
    fun captureRefusesWrongHandshakeThenLinksWithConsole() = runBlocking {
        System.setProperty(WifiLanLink.LAN_ADDRESS_PROPERTY, "127.0.0.2/30") // sweep hits 127.0.0.1 alone
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // SupervisorJob keeps one failed child from cancelling the others, and IO suits blocking
        // sockets.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val capture = WifiLanLink(context, scope)
        val console = WifiLanLink(context, scope)
        try {
            // The whole exchange is capped at 30 s, so a missed connection fails the test instead
            // of hanging.
            withTimeout(30_000) {
                capture.start(DeviceRole.CAPTURE)

                // A peer speaking another protocol gets the capture's handshake, then the socket closes.
                val stranger = connectWhenListening().apply { soTimeout = 5_000 }
                val inp = DataInputStream(stranger.getInputStream())
                LinkFraming.write(DataOutputStream(stranger.getOutputStream()), LinkCodec.encode(LinkMessage.Handshake("other.app", 1)))
                assertTrue(LinkCodec.decode(LinkFraming.read(inp)!!) is LinkMessage.Handshake)
                // -1 means the capture side closed the connection after its handshake.
                assertEquals(-1, inp.read())
                stranger.close()
                // After the stranger leaves, the capture side returns to DISCOVERING.
                capture.state.first { it == LinkState.DISCOVERING }
                assertNotEquals(LinkState.CONNECTED, capture.state.value)

                // UNDISPATCHED starts collecting at once, before console.start, so messages sent
                // as soon as the link forms are not missed. Hello is filtered out because link
                // setup carries it.
                val atCapture = async(start = CoroutineStart.UNDISPATCHED) {
                    capture.incoming.filter { it !is LinkMessage.Hello }.take(2).toList()
                }
                val atConsole = async(start = CoroutineStart.UNDISPATCHED) {
                    console.incoming.filter { it !is LinkMessage.Hello }.take(3).toList()
                }
                console.start(DeviceRole.CONSOLE)
                console.state.first { it == LinkState.CONNECTED }
                capture.state.first { it == LinkState.CONNECTED }

                console.send(LinkMessage.OpenCamera)
                console.send(LinkMessage.Trigger(listOf(CaptureMode.NORMAL, CaptureMode.UV)))
                // Commands must arrive in the order they were sent.
                assertEquals(
                    listOf(LinkMessage.OpenCamera, LinkMessage.Trigger(listOf(CaptureMode.NORMAL, CaptureMode.UV))),
                    atCapture.await(),
                )

                val result = SkinAnalysisResult(64, "요약", emptyList(), emptyList(), emptyList(), confidenceScore = 70)
                // 70,000 bytes whose values wrap through the Byte range.
                val jpeg = ByteArray(70_000) { (it * 31).toByte() }
                capture.send(LinkMessage.Status("AI 분석 중…", 0.6f))
                capture.send(LinkMessage.ResultMeta(result, 1))
                capture.send(LinkMessage.ImagePayload(0, CaptureMode.UV, jpeg))
                // Destructuring takes the three messages in the order the capture side sent them.
                val (status, meta, image) = atConsole.await()
                assertEquals(LinkMessage.Status("AI 분석 중…", 0.6f), status)
                assertEquals(LinkMessage.ResultMeta(result, 1), meta)
                image as LinkMessage.ImagePayload
                assertEquals(CaptureMode.UV, image.mode)
                assertArrayEquals(jpeg, image.bytes)
            }
        } finally {
            console.stop()
            capture.stop()
            scope.cancel()
        }
    }

    @Test
    fun consoleSweepsAgainAfterAHostThatRefusesTheHandshake() = runBlocking<Unit> {
        System.setProperty(WifiLanLink.LAN_ADDRESS_PROPERTY, "127.0.0.2/30")
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val capture = WifiLanLink(context, scope)
        val console = WifiLanLink(context, scope)
        // reuseAddress lets the fixed port be bound again right after an earlier socket on it
        // closed.
        val otherApp = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", WifiLanLink.FIXED_PORT)) }
        try {
            withTimeout(30_000) {
                console.start(DeviceRole.CONSOLE)
                // The sweep first reaches another app on the port, which hands the port over to the
                // capture phone, then closes without a handshake.
                val swept = withContext(Dispatchers.IO) { otherApp.accept() }
                otherApp.close()
                capture.start(DeviceRole.CAPTURE)
                // Robolectric's log is polled until the capture side reports listening, and only
                // then is the swept socket closed.
                while (ShadowLog.getLogsForTag(WifiLanLink.TAG).none { it.msg.startsWith("server listening") }) delay(20)
                swept.close()
                // The console must sweep again and reach the capture side.
                console.state.first { it == LinkState.CONNECTED }
            }
        } finally {
            // Closing the ServerSocket a second time does nothing.
            otherApp.close()
            console.stop()
            capture.stop()
            scope.cancel()
        }
    }

    /** Waits for the capture side's server socket on loopback. */
    private suspend fun connectWhenListening(): Socket {
        // Up to 100 attempts, each with a 1 s connect timeout and a 100 ms pause.
        repeat(100) {
            // runCatching is inline, so this return leaves the whole function with the connected
            // socket.
            runCatching { return Socket().apply { connect(InetSocketAddress("127.0.0.1", WifiLanLink.FIXED_PORT), 1_000) } }
            delay(100)
        }
        error("capture side never listened on ${WifiLanLink.FIXED_PORT}")
    }
}
