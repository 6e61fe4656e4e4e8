/*
 * Drives the USB microscope end to end. A UVC device is registered with the shadow USB manager
 * with permission granted. The microscope from Microscope.get then connects, streams, captures,
 * reports a hardware button press and disconnects. The pixel shadows make the captured frame carry
 * drawn pixels. The state, frame, linked and shutter flows are awaited with timeouts rather than
 * fixed sleeps.
 */
package com.example.skinscopeai.microscope

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.example.skinscopeai.core.MicroscopeLink
import com.serenegiant.usb.UVCCamera
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPixelImageReader::class, ShadowPixelImage::class])
class UsbMicroscopeTest {

    /** A composite device (class 0xEF) whose first interface is UVC video control (class 14). */
    private fun uvcDevice(): UsbDevice {
        val config = UsbConfiguration(1, "uvc", 0x80, 250)
        config.setInterfaces(arrayOf(UsbInterface(0, 0, "video control", 14, 1, 0)))
        // The device builder needs a serial reader, and this one returns the same serial that is
        // passed to the builder.
        val serial = object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "0001"
        }
        return UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0xEF, 2, 1, "Scope", "USB Microscope",
            "1.0", arrayOf(config), "0001", false, false, false, false, true).build(serial)
    }

    @Test
    fun connectStreamsCapturesAndShutterButtonEmits() = runBlocking<Unit> {
        val app = RuntimeEnvironment.getApplication()
        // true grants USB permission for the device, so connecting needs no dialog.
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(uvcDevice(), true)
        val microscope = Microscope.get(app, MicroscopeLink.USB)

        microscope.connect()
        val streaming = withTimeout(10_000) { microscope.state.first { it is MicroscopeState.Streaming } }
        // The modes are tried MJPEG first, largest first: the stand-in's largest is 640x480.
        assertEquals(MicroscopeState.Streaming("uvc", 640, 480), streaming)
        assertTrue(microscope.linked.value)

        // Capture is tried only after a frame has arrived.
        withTimeout(5_000) { microscope.frame.first { it != null } }
        val shot = microscope.capture()!!
        assertEquals(640 to 480, shot.width to shot.height)
        // A generated frame, not an empty buffer.
        assertNotEquals(0, shot.getPixel(10, 10))

        // Started undispatched so that the collector is already waiting on shutter when the press
        // is simulated.
        val press = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { microscope.shutter.first() } }
        UVCCamera.simulateButtonPress()
        press.await()

        microscope.disconnect()
        // Both flows must settle: the link flag turns false and the state goes back to Idle.
        withTimeout(5_000) { microscope.linked.first { !it } }
        withTimeout(5_000) { microscope.state.first { it == MicroscopeState.Idle } }
    }
}
