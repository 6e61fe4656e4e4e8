// Stand-in for the UVCCamera library's com.serenegiant.usb.UVCCamera (the library and a USB
// microscope are not here). It opens a device that USBMonitor opened, offers the video modes of a
// small UVC microscope, and while previewing draws a generated frame (moving colour bands with the
// frame number in its grey level) onto the preview Surface at the mode's frame rate. The
// microscope's hardware button is simulateButtonPress(): the press and the release reach every open
// camera's button callback.
package com.serenegiant.usb

import android.graphics.Bitmap
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.view.Surface
import java.util.concurrent.CopyOnWriteArraySet

class UVCCamera(@Suppress("UNUSED_PARAMETER") param: UVCParam) {

    fun interface IButtonCallback {
        fun onButton(button: Int, state: Int)
    }

    private var ctrlBlock: USBMonitor.UsbControlBlock? = null
    private var display: Surface? = null
    private var buttonCallback: IButtonCallback? = null
    @Volatile private var previewThread: Thread? = null

    val device: UsbDevice?
        get() = ctrlBlock?.device

    var previewSize: Size? = null
        private set

    /** The modes of the simulated microscope; null until opened. */
    val supportedSizeList: List<Size>?
        get() = if (ctrlBlock == null) null else MODES

    /** 0 when the device is a UVC camera and was opened; a negative error code otherwise. */
    fun open(ctrlBlock: USBMonitor.UsbControlBlock): Int {
        val d = ctrlBlock.device
        val uvc = d.deviceClass == UsbConstants.USB_CLASS_VIDEO ||
            (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_VIDEO }
        if (!uvc) return ERROR_NOT_UVC
        this.ctrlBlock = ctrlBlock
        open.add(this)
        return 0
    }

    fun setButtonCallback(callback: IButtonCallback) {
        buttonCallback = callback
    }

    fun setPreviewSize(size: Size) {
        val match = supportedSizeList?.firstOrNull { it.type == size.type && it.width == size.width && it.height == size.height }
            ?: throw IllegalArgumentException("unsupported mode $size")
        previewSize = match
    }

    fun setPreviewDisplay(surface: Surface) {
        display = surface
    }

    fun startPreview() {
        val size = checkNotNull(previewSize) { "no preview size" }
        val surface = checkNotNull(display) { "no preview display" }
        stopPreview()
        val thread = Thread({
            var n = 0
            val pixels = IntArray(size.width * size.height)
            val frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
            while (previewThread === Thread.currentThread()) {
                val grey = (n * 8) and 0xff
                for (y in 0 until size.height) for (x in 0 until size.width) {
                    val band = ((x + n * 4) / 32) % 3
                    pixels[y * size.width + x] = when (band) {
                        0 -> 0xff000000.toInt() or (0xc0 shl 16) or (grey shl 8) or (y * 255 / size.height)
                        1 -> 0xff000000.toInt() or (grey shl 16) or (0xa0 shl 8) or (x * 255 / size.width)
                        else -> 0xff000000.toInt() or (grey shl 16) or (grey shl 8) or grey
                    }
                }
                frame.setPixels(pixels, 0, size.width, 0, 0, size.width, size.height)
                val canvas = surface.lockCanvas(null)
                canvas.drawBitmap(frame, 0f, 0f, null)
                surface.unlockCanvasAndPost(canvas)
                n++
                try {
                    Thread.sleep(1000L / size.fps)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }, "uvc-preview")
        previewThread = thread
        thread.start()
    }

    fun stopPreview() {
        val t = previewThread ?: return
        previewThread = null
        t.interrupt()
        t.join()
    }

    fun destroy() {
        stopPreview()
        open.remove(this)
        ctrlBlock?.close()
        ctrlBlock = null
        display = null
    }

    companion object {
        private const val ERROR_NOT_UVC = -50
        private val MODES = listOf(Size(7, 640, 480, 30, listOf(30f, 15f)), Size(5, 320, 240, 30, listOf(30f)))
        private val open = CopyOnWriteArraySet<UVCCamera>()

        /** The microscope's hardware button: a press (state 1), then its release (state 0). */
        fun simulateButtonPress() {
            for (camera in open) {
                camera.buttonCallback?.onButton(1, 1)
                camera.buttonCallback?.onButton(1, 0)
            }
        }
    }
}
