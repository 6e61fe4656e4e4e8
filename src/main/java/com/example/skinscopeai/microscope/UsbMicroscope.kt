/*
 * Drives a UVC-class USB camera as a Microscope. connect() registers a USB monitor, finds the
 * first video-class device and asks for permission, and the monitor's open callback then opens the
 * camera. Opening lists the camera's preview modes and orders them, and startMode tries each in
 * turn: it sizes an ImageReader to the accepted preview and posts a delayed check that falls back
 * to the next mode if no frames arrive. Images are converted on a separate reader thread,
 * throttled, and published as bitmaps through state flows, while the camera's button emits
 * debounced shutter events. The wanted flag gates reconnects, opening and frame publishing, and
 * get() hands out one shared instance.
 */
package com.example.skinscopeai.microscope

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import com.example.skinscopeai.core.RemoteLog
import com.serenegiant.usb.Size
import com.serenegiant.usb.USBMonitor
import com.serenegiant.usb.UVCCamera
import com.serenegiant.usb.UVCParam
import java.nio.ByteBuffer
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A generic USB microscope — anything that enumerates as a UVC camera
 * (class 14), driven by the serenegiant UVCCamera library.
 *
 * Frames arrive through an ImageReader and are published as bitmaps.
 */
class UsbMicroscope private constructor(context: Context) : Microscope {

    /**
     * The application context is held because the shared instance outlives any single screen.
     */
    private val app = context.applicationContext
    private val usbManager = app.getSystemService(UsbManager::class.java)!!
    /**
     * Posted work runs here in order: connect, pause and disconnect bodies, permission polls and
     * frame-timeout checks. The monitor is also given this handler.
     */
    private val worker = HandlerThread("usb-microscope").also { it.start() }
    private val handler = Handler(worker.looper)

    private val _state = MutableStateFlow<MicroscopeState>(MicroscopeState.Idle)
    override val state = _state.asStateFlow()
    private val _linked = MutableStateFlow(false)
    override val linked = _linked.asStateFlow()
    private val _frame = MutableStateFlow<Bitmap?>(null)
    override val frame = _frame.asStateFlow()
    /**
     * One buffered slot lets tryEmit in pressShutter keep a press while a collector is busy,
     * rather than suspending.
     */
    private val _shutter = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    override val shutter = _shutter.asSharedFlow()

    private var monitor: USBMonitor? = null
    private var camera: UVCCamera? = null
    /** Camera-button debounce — ms of the last accepted press. */
    private var lastShutter = 0L
    /**
     * This is set on the caller's thread before any post, so listener callbacks and the reader
     * thread see the change at once.
     */
    @Volatile private var wanted = false          // user has us in Connecting/Previewing — reconnect on attach
    /**
     * This is the device with a permission request in flight. It blocks duplicate requests and is
     * cleared on open, cancel, error, detach of that device, or poll timeout.
     */
    private var requesting: UsbDevice? = null
    /**
     * This is the elapsedRealtime of the last request. It is the basis of the 60 s staleness test
     * in both connect and pollPermission.
     */
    private var requestedAt = 0L
    private var reader: ImageReader? = null
    /**
     * This is true from a successful startPreview until stopStreaming. connect uses it to restart
     * frames after pause, and checkFrames uses it to drop checks that no longer apply.
     */
    private var streaming = false
    /** The pending no-frame check of the running preview, dropped when streaming stops. */
    private var frameCheck: Runnable? = null

    /**
     * This counts every acquired image, including throttled ones. checkFrames takes any value
     * above zero as a working mode.
     */
    @Volatile private var frames = 0
    @Volatile private var published = 0
    @Volatile private var lastPublish = 0L
    /**
     * Both are reset on each open. modeIndex only moves forward, on a refused mode or a frame
     * timeout.
     */
    private var modes = emptyList<Size>()
    private var modeIndex = 0
    @Volatile private var previewSize: Size? = null

    /**
     * Bitmap conversion runs on its own thread, so the worker's callbacks and timers are not held
     * up by frame work.
     */
    private val readerThread = HandlerThread("usb-microscope-frames").also { it.start() }
    private val readerHandler = Handler(readerThread.looper)

    private val listener = object : USBMonitor.OnDeviceConnectListener {
        override fun onAttach(device: UsbDevice) {
            log("attach ${describe(device)}")
            // Auto-reconnect runs only while the user wants the microscope, no camera is open, no
            // request is pending, and the device is video class.
            if (wanted && camera == null && requesting == null && isUvc(device)) request(device)
        }

        override fun onDetach(device: UsbDevice) {
            log("detach ${device.deviceName}")
            // Devices are matched by deviceName. Failure is reported only if the user still wanted
            // the camera, so a detach after pause stays silent.
            if (camera?.device?.deviceName == device.deviceName) {
                closeCamera()
                if (wanted) fail("현미경 USB 연결이 끊겼습니다. 케이블을 다시 꽂으면 자동으로 연결됩니다.")
            }
            // Clearing this lets a replugged device be requested again.
            if (requesting?.deviceName == device.deviceName) requesting = null
        }

        override fun onDeviceOpen(device: UsbDevice, ctrlBlock: USBMonitor.UsbControlBlock, createNew: Boolean) {
            log("deviceOpen ${device.deviceName} createNew=$createNew wanted=$wanted camera=${camera != null}")
            // The request is finished either way. A camera already open, or a user who has left,
            // gets no second one.
            requesting = null
            // Only open while the user still wants the microscope and none is open yet.
            if (wanted && camera == null) openCamera(ctrlBlock)
        }

        override fun onDeviceClose(device: UsbDevice, ctrlBlock: USBMonitor.UsbControlBlock) {
            log("deviceClose ${device.deviceName}")
            if (camera?.device?.deviceName == device.deviceName) closeCamera()
        }

        override fun onCancel(device: UsbDevice) {
            log("permission cancel ${device.deviceName} hasPermission=${usbManager.hasPermission(device)}")
            requesting = null
            // This leaves requesting null, so pressing connect again sends a fresh request.
            if (wanted) fail("USB 사용 권한이 거부되었습니다. 다시 연결을 누르고 「허용」을 선택해 주세요.")
        }

        override fun onError(device: UsbDevice, e: USBMonitor.USBException) {
            log("usb error ${device.deviceName}: $e")
            requesting = null
            if (wanted) fail("USB 연결 오류: ${e.localizedMessage ?: e.javaClass.simpleName}")
        }
    }

    override fun connect() {
        wanted = true
        // wanted is set first so callbacks arriving before this block runs already see the intent.
        handler.post {
            log("connect camera=${camera != null} requesting=${requesting?.deviceName}")
            if (camera != null) {
                // Paused earlier and connected again -> restart frames.
                if (!streaming) startMode(camera!!)
                return@post
            }
            // The monitor is created once and reused; disconnect only unregisters it.
            val mon = monitor ?: USBMonitor(app, listener, handler).also { monitor = it }
            if (!mon.isRegistered) mon.register()

            val devices = mon.deviceList
            log("usb devices: ${if (devices.isEmpty()) "none" else devices.joinToString(" | ") { describe(it) }}")
            // Only the first video-class device is used; any others are ignored.
            val dev = devices.firstOrNull { isUvc(it) }
            if (dev == null) {
                fail("USB 현미경이 보이지 않습니다. 케이블(USB-C/OTG)을 폰에 꽂아 주세요 — 꽂으면 자동으로 연결됩니다.")
                return@post
            }
            // A request still in flight within the timeout is left alone; an
            // older one is treated as stale and sent again.
            if (requesting != null && SystemClock.elapsedRealtime() - requestedAt < PERMISSION_TIMEOUT_MS) return@post
            // This is reached with no request pending, or with one older than 60 s.
            request(dev)
        }
    }

    override fun pause() {
        // Stop frame processing but keep the camera open; disconnect() closes it.
        wanted = false
        handler.post {
            log("pause")
            stopStreaming()
            // Cleared on the frame thread, after a frame that it may be converting right now.
            readerHandler.post {
                _frame.value = null
                _state.value = MicroscopeState.Idle
            }
        }
    }

    override fun disconnect() {
        // pause's block is posted first, so streaming stops before closeCamera runs on the same
        // handler.
        pause()
        handler.post {
            closeCamera()
            // Unregistering stops attach callbacks, so no auto-reconnect happens after disconnect.
            monitor?.takeIf { it.isRegistered }?.unregister()
            requesting = null
        }
    }

    /** A copy of the latest published frame, or null if there is none. */
    override fun capture(): Bitmap? = _frame.value?.copy(Bitmap.Config.ARGB_8888, false)

    // ---- permission ----------------------------------------------------------
    private fun request(device: UsbDevice) {
        // Without a monitor, which connect creates, the request is dropped.
        val mon = monitor ?: return
        requesting = device
        requestedAt = SystemClock.elapsedRealtime()
        // Without permission yet, a dialog is coming: poll in case its result
        // never reaches the listener.
        val alreadyGranted = usbManager.hasPermission(device)
        log("request permission ${device.deviceName} alreadyGranted=$alreadyGranted")
        _state.value = MicroscopeState.Connecting(
            if (alreadyGranted) "현미경 여는 중…"
            else "USB 사용 권한 확인 중… 팝업에서 「확인/허용」을 눌러 주세요"
        )
        // Called even when permission is already held. In that case no poll is scheduled and the
        // listener's open callback is relied on.
        mon.requestPermission(device)
        if (!alreadyGranted) handler.postDelayed({ pollPermission(device) }, PERMISSION_POLL_MS)
    }

    /**
     * Safety net for the system permission dialog: polls hasPermission() until
     * the permission shows up, the request is superseded, or the timeout passes.
     */
    private fun pollPermission(device: UsbDevice) {
        // Polling stops once the request was replaced, a camera is open, or the user paused or
        // disconnected.
        if (requesting?.deviceName != device.deviceName || camera != null || !wanted) return
        if (usbManager.hasPermission(device)) {
            log("permission granted (seen by polling, no broadcast yet)")
            // Asking the monitor again now that permission is held lets the open go through the
            // listener, as with a granted dialog.
            monitor?.requestPermission(device)
            return
        }
        // At 500 ms per poll and a 60 s limit, a silent dialog is checked about 120 times before
        // failing.
        if (SystemClock.elapsedRealtime() - requestedAt < PERMISSION_TIMEOUT_MS) {
            handler.postDelayed({ pollPermission(device) }, PERMISSION_POLL_MS)
        } else {
            log("permission timeout")
            requesting = null
            fail("USB 사용 권한 응답이 없습니다. 다시 연결을 눌러 주세요.")
        }
    }

    private fun openCamera(ctrlBlock: USBMonitor.UsbControlBlock) {
        _state.value = MicroscopeState.Connecting("현미경 영상 준비 중…")

        val cam = UVCCamera(UVCParam())
        // A throwing open is mapped to rc -1, so the failure message then shows -1.
        val rc = runCatching { cam.open(ctrlBlock) }
            .onFailure { log("open threw: $it") }
            .getOrDefault(-1)
        log("open rc=$rc")
        if (rc != 0) {
            runCatching { cam.destroy() }
            fail("현미경을 열지 못했습니다 (오류 $rc). 케이블을 다시 꽂아 주세요.")
            return
        }

        // A null or throwing list counts as empty. orderModes then yields only the 640x480 MJPEG
        // fallback.
        val supported = runCatching { cam.supportedSizeList ?: emptyList() }.getOrDefault(emptyList())
        log("supported: " + supported.joinToString { "${fmt(it.type)} ${it.width}x${it.height}@${it.fps}" })
        modes = orderModes(supported)
        modeIndex = 0
        // camera is assigned only after a successful open, so the listener's camera == null checks
        // hold until here.
        camera = cam
        _linked.value = true

        // Physical shutter button on the microscope.
        runCatching {
            cam.setButtonCallback { button, state ->
                log("button $button state $state")
                // Only state 1 counts as a press; other button states are ignored.
                if (state == 1) pressShutter()
            }
        }.onFailure { log("callback setup failed: $it") }
        startMode(cam)
    }

    /**
     * Try the modes in order: start the preview, watch it, and if no frame
     * lands within FRAME_TIMEOUT_MS, step down to the next mode.
     */
    private fun startMode(cam: UVCCamera) {
        // Setup errors move to the next mode inside this loop. A mode that starts but sends no
        // frames is dropped later by checkFrames, which re-enters here.
        while (modeIndex < modes.size) {
            val mode = modes[modeIndex]
            val result = runCatching {
                // Closes the previous reader and cancels its pending check before the camera is
                // reconfigured.
                stopStreaming()
                cam.setPreviewSize(mode)
                // Size the ImageReader to what the camera accepted, not the request.
                val actual = cam.previewSize ?: mode
                // RGBA_8888 gives planes[0] four bytes per pixel, which toBitmap assumes. Up to 3
                // images can be held.
                val r = ImageReader.newInstance(actual.width, actual.height, PixelFormat.RGBA_8888, 3)
                r.setOnImageAvailableListener(onImage, readerHandler)
                reader = r
                // The counters are reset per mode, so checkFrames judges only this attempt's
                // frames.
                frames = 0
                published = 0
                lastPublish = 0L
                cam.setPreviewDisplay(r.surface)
                cam.startPreview()
                streaming = true
                actual
            }
            val started = result.getOrNull()

            if (started != null) {
                previewSize = started
                log("preview started ${fmt(mode.type)} ${started.width}x${started.height}")
                _state.value = MicroscopeState.Connecting("영상 수신 대기 중… (${started.width}×${started.height})")

                // The index is captured so a check left from an earlier attempt can see it is
                // stale.
                val watching = modeIndex
                frameCheck = Runnable { checkFrames(cam, watching) }.also { handler.postDelayed(it, FRAME_TIMEOUT_MS) }
                return
            }
            log("mode ${fmt(mode.type)} ${mode.width}x${mode.height} refused: ${result.exceptionOrNull()}")
            modeIndex++
        }
        // Every mode failed. wanted is cleared so a later attach does not retry on its own.
        closeCamera()
        wanted = false
        fail("현미경 영상을 받지 못했습니다. 케이블을 다시 꽂고 연결해 주세요.")
    }

    private fun checkFrames(cam: UVCCamera, triedMode: Int) {
        // Ignores checks for a replaced camera, a later mode, or a stopped preview.
        if (camera !== cam || modeIndex != triedMode || !streaming) return   // state moved on
        if (frames > 0) return                                               // healthy
        log("no frame after ${FRAME_TIMEOUT_MS}ms: size=${previewSize?.width}x${previewSize?.height}")
        modeIndex++
        startMode(cam)
    }

    private val onImage = ImageReader.OnImageAvailableListener { r: ImageReader ->
        val image = runCatching { r.acquireLatestImage() }.getOrNull() ?: return@OnImageAvailableListener
        try {
            // Counted before the throttle, so throttled frames still prove the mode works.
            frames++
            val now = SystemClock.elapsedRealtime()
            // With 66 ms between publishes, a 30 fps stream (about 33 ms apart) publishes about
            // every other image. The finally block still closes skipped images.
            if (!wanted || now - lastPublish < FRAME_INTERVAL_MS) return@OnImageAvailableListener
            lastPublish = now

            val plane = image.planes[0]
            val bitmap = toBitmap(image.width, image.height, plane.buffer, plane.rowStride)
            if (published++ == 0) log("first frame ${bitmap.width}x${bitmap.height} (image #$frames, rowStride ${plane.rowStride})")
            val current = _state.value
            // State is re-emitted only on the first frame or a size change, not on every frame.
            if (current !is MicroscopeState.Streaming || current.width != bitmap.width || current.height != bitmap.height) {
                _state.value = MicroscopeState.Streaming("uvc", bitmap.width, bitmap.height)
            }
            _frame.value = bitmap
        } catch (e: Exception) {
            log("frame error: $e")
        } finally {
            image.close()
        }
    }

    /**
     * MJPEG modes up to MAX_PIXELS first, largest first; then YUYV modes up to
     * 1280x720, largest first; then everything else, smallest first; and
     * 640x480 MJPEG as a last resort.
     */
    private fun orderModes(supported: List<Size>): List<Size> {
        // Example: supported MJPEG 2592x1944, MJPEG 1920x1080, YUYV 1920x1080, YUYV 640x480 orders
        // as MJPEG 1920x1080, YUYV 640x480, then rest ascending: YUYV 1920x1080 (2,073,600) and
        // MJPEG 2592x1944 (5,038,848), then the fallback.
        val mjpeg = supported.filter { it.type == 7 && it.width * it.height <= MAX_PIXELS }
            .sortedByDescending { it.width * it.height }
        // 921600 is 1280 × 720.
        val yuyv = supported.filter { it.type == 5 && it.width * it.height <= 921600 }
            .sortedByDescending { it.width * it.height }
        // Removing the already picked modes uses Size equality. The fallback is appended even when
        // the camera already lists it.
        val rest = (supported - (mjpeg + yuyv).toSet()).sortedBy { it.width * it.height }
        return mjpeg + yuyv + rest + Size(7, 640, 480, 30, mutableListOf())
    }

    /**
     * Each step copes with nothing to stop, so this runs before every mode attempt as well as on
     * pause and close.
     */
    private fun stopStreaming() {
        frameCheck?.let(handler::removeCallbacks)
        frameCheck = null
        // Errors from stopPreview are swallowed.
        camera?.runCatching { stopPreview() }
        streaming = false
        reader?.close()
        reader = null
    }

    private fun closeCamera() {
        // Does nothing when no camera is open, so the detach and device-close paths can both call
        // it.
        val cam = camera ?: return
        stopStreaming()
        camera = null
        _linked.value = false
        previewSize = null
        // The camera is dropped from the field before destroy, so a failing destroy still leaves
        // the object closed.
        cam.runCatching { destroy() }
        _frame.value = null
        log("camera closed")
    }

    private fun fail(message: String) {
        log("FAILED: $message")
        _state.value = MicroscopeState.Failed(message)
    }

    /** Emits a shutter event for the camera's button, ignoring presses within SHUTTER_DEBOUNCE_MS. */
    private fun pressShutter() {
        // Example: presses at 0, 1000 and 1600 ms emit, are ignored, and emit, since 1000 < 1500
        // and 1600 − 0 ≥ 1500.
        val now = System.currentTimeMillis()
        if (now - lastShutter < SHUTTER_DEBOUNCE_MS) return
        lastShutter = now
        _shutter.tryEmit(Unit)
    }

    private fun log(message: String) = RemoteLog.log("usb", message)

    companion object {
        private const val FRAME_TIMEOUT_MS = 4000L
        private const val FRAME_INTERVAL_MS = 66L      // ~15 fps preview publish
        private const val MAX_PIXELS = 2_073_600      // 1920x1080
        private const val PERMISSION_POLL_MS = 500L
        private const val PERMISSION_TIMEOUT_MS = 60_000L
        private const val SHUTTER_DEBOUNCE_MS = 1500L

        // These are the same type codes orderModes filters on, used here for log text.
        private fun fmt(type: Int) = when (type) {
            7 -> "MJPEG"
            5 -> "YUYV"
            else -> "type$type"
        }

        private fun describe(d: UsbDevice): String {
            // Lists each interface's class, which shows why isUvc did or did not match.
            val ifaces = (0 until d.interfaceCount).joinToString(",") { d.getInterface(it).interfaceClass.toString() }
            val name = runCatching { d.productName }.getOrNull()
            // The vendor and product ids are filled in by format after the template is built, as
            // four hex digits each.
            return "${d.deviceName} vid=%04x pid=%04x class=${d.deviceClass} ifaces=[$ifaces] name=$name"
                .format(d.vendorId, d.productId)
        }

        // UVC = device class 14, or any interface with class 14.
        private fun isUvc(d: UsbDevice) =
            d.deviceClass == UsbConstants.USB_CLASS_VIDEO ||
                (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_VIDEO }

        // Expects four bytes per pixel, matching the reader's RGBA_8888 format.
        private fun toBitmap(width: Int, height: Int, src: ByteBuffer, rowStride: Int): Bitmap {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // Tightly packed rows (rowStride == width * 4) copy directly.
            // Otherwise strip the row padding first —
            // passing a padded buffer to copyPixelsFromBuffer shifts the image.
            val rowBytes = width * 4
            if (rowStride == rowBytes) {
                // Rewinding is needed because copyPixelsFromBuffer reads from the current
                // position.
                src.rewind()
                bitmap.copyPixelsFromBuffer(src)
            } else {
                val packed = ByteBuffer.allocate(rowBytes * height)
                val row = ByteArray(rowBytes)
                for (y in 0 until height) {
                    // Example: width 100 and rowStride 416 give rowBytes 400. Row y is read from
                    // offset y × 416 and its 16 padding bytes are left out.
                    src.position(y * rowStride)
                    src.get(row)
                    packed.put(row)
                }
                packed.rewind()
                bitmap.copyPixelsFromBuffer(packed)
            }
            return bitmap
        }

        // Double-checked locking on a volatile field gives one instance per process, built from
        // the application context.
        @Volatile private var instance: UsbMicroscope? = null
        fun get(context: Context): UsbMicroscope =
            instance ?: synchronized(this) { instance ?: UsbMicroscope(context.applicationContext).also { instance = it } }
    }
}
