/*
 * Renders the capture screen on its own, with a UVC device attached and the camera permission
 * granted. The test picks the USB microscope source and checks that the microscope's hardware
 * button saves a photo. The pixel shadows give the frame real pixels, and the fixed screen size
 * keeps the buttons on screen. Finally, the saved file is decoded to confirm the microscope's
 * 640x480 size.
 */
package com.example.skinscopeai.ui

import android.Manifest
import android.graphics.BitmapFactory
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.performClick
import com.example.skinscopeai.microscope.ShadowPixelImage
import com.example.skinscopeai.microscope.ShadowPixelImageReader
import com.example.skinscopeai.ui.screens.CaptureScreen
import com.serenegiant.usb.UVCCamera
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The capture screen's microscope source: the USB microscope's own button takes the shot. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPixelImageReader::class, ShadowPixelImage::class], qualifiers = "w400dp-h900dp")
class CaptureMicroscopeTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun microscopeButtonShootsItsFrame() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // A UVC device (video control interface, class 14) on the USB port.
        val config = UsbConfiguration(1, "uvc", 0x80, 250).apply {
            setInterfaces(arrayOf(UsbInterface(0, 0, "video control", 14, 1, 0)))
        }
        // This is the serial reader that the device builder requires.
        val serial = object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "0001" }
        // true grants USB permission up front.
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(
            UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0xEF, 2, 1, "Scope", "USB Microscope",
                "1.0", arrayOf(config), "0001", false, false, false, false, true).build(serial),
            true,
        )
        // Set by the screen's callback once the photo is stored. The test polls it.
        var saved: Uri? = null
        // The screen starts idle: not capturing, with zero progress.
        rule.setContent { CaptureScreen(isCapturing = false, captureProgress = 0f, onPhotoSaved = { saved = it }, onBack = {}) }

        // Matched by its label together with a click action, so that a plain text node with the
        // same label is not picked.
        rule.onNode(hasText("🔬 현미경 (USB)") and hasClickAction()).performClick()
        // Streaming enables the screen's shutter; the microscope's own button shoots too.
        rule.waitUntil("streaming", 15_000) {
            // Idling the main looper in 50 ms steps lets the streaming callbacks posted there run
            // between checks.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            rule.onAllNodes(hasText("피부 촬영") and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        // Sent only after the shutter is enabled, so the press reaches a microscope that is
        // already streaming.
        UVCCamera.simulateButtonPress()
        rule.waitUntil("saved", 15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            saved != null
        }
        // The saved URI is a file URI, so its path can be decoded directly.
        val shot = BitmapFactory.decodeFile(saved!!.path)
        assertEquals(640 to 480, shot.width to shot.height)
    }
}
