/*
 * Tests the Wi-Fi microscope against a local microscope server bound to 127.0.0.2. Connecting
 * files a network request, and the test then acts as the system by calling the newest registered
 * callback with a network. After that the microscope streams, captures and reports the server's
 * button press. With no server, the state ends in Failed and the message names the address. Every
 * test disconnects afterwards.
 */
package com.example.skinscopeai.microscope

import android.net.ConnectivityManager
import com.example.skinscopeai.core.MicroscopeLink
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import localmicroscope.LocalMicroscope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class WifiMicroscopeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets this microscope and tearDown
     * disconnects it.
     */
    private val microscope = Microscope.get(app, MicroscopeLink.WIFI)

    @After
    fun tearDown() {
        microscope.disconnect()
    }

    /** Connects, then lets the system hand over the microscope's Wi-Fi as the request asked. */
    private fun connectOverWifi() {
        microscope.connect()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // last() picks the callback that this connect has just registered.
        shadowOf(cm).networkCallbacks.last().onAvailable(ShadowNetwork.newInstance(7))
    }

    @Test
    fun streamsCapturesAndEmitsTheShutterFromTheMicroscope() = runBlocking {
        LocalMicroscope("127.0.0.2").use { server ->
            connectOverWifi()
            assertTrue(microscope.linked.value)
            val streaming = withTimeout(10_000) { microscope.state.first { it is MicroscopeState.Streaming } }
            // The Wi-Fi source reports an empty name and the server's frame size of 320x240.
            assertEquals(MicroscopeState.Streaming("", 320, 240), streaming)
            withTimeout(5_000) { microscope.frame.first { it != null } }

            val shot = microscope.capture()!!
            assertEquals(320 to 240, shot.width to shot.height)

            val press = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { microscope.shutter.first() } }
            server.pressButton()
            press.await()
        }
    }

    @Test
    fun endsFailedWhenNoMicroscopeAnswers() = runBlocking {
        connectOverWifi()
        val failed = withTimeout(10_000) { microscope.state.first { it is MicroscopeState.Failed } }
        // The failure message must name the address that was tried.
        assertTrue((failed as MicroscopeState.Failed).message.contains("127.0.0.2"))
    }
}
