/*
 * Lets camera code run under Robolectric using frames drawn from a bitmap. TestCamera.install
 * registers two cameras and starts a ticker thread. ShadowSensorSession turns each capture request
 * into pixel data for each target ImageReader, and ShadowSensorImage hands that data back as the
 * reader's image planes. Frames pass through the shared TestCamera.frames map, keyed by reader and
 * guarded by synchronizing on the map, and TestCamera.clock numbers the exposures. install must
 * run before a session repeats a request, since the repeating path schedules on ticker and does
 * nothing while ticker is null; close stops the ticker and forgets attached previews.
 */
package com.example.skinscopeai.ui

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.impl.CameraMetadataNative
import android.hardware.camera2.impl.CaptureResultExtras
import android.hardware.camera2.impl.PhysicalCaptureResultInfo
import android.media.Image
import android.media.ImageReader
import android.util.Size
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

/**
 * The phone camera for tests: CameraX runs its own path on Robolectric's camera service, and these
 * shadows stand in for the sensor. A front and a back camera are added; every capture request
 * delivers [scene], scaled to each target ImageReader, as JPEG or YUV_420_888, with its capture
 * result (3A converged); a repeating request does so every 50 ms. Preview TextureViews get a
 * surface texture through [attachPreviews], as the window's renderer would give them one.
 */
object TestCamera {
    /**
     * Volatile because the ticker thread reads it in expose while the test thread sets it. While
     * it is null, expose delivers no frames or results.
     */
    @Volatile var scene: Bitmap? = null
    /**
     * Holds the last frame for each reader, written by expose and read by getPlanes. A new
     * exposure replaces the old one, so an image read after a later exposure sees the later
     * frame's data.
     */
    internal val frames = HashMap<ImageReader, Array<ByteArray>>()
    /**
     * A single daemon thread drives repeating requests; being a daemon, it does not keep the JVM
     * alive if close is never called.
     */
    internal var ticker: ScheduledExecutorService? = null
    /**
     * TextureViews that have already been given a surface, so repeated attachPreviews calls reach
     * each listener once.
     */
    private val attached = HashSet<TextureView>()
    /**
     * Advanced once per exposure; its value becomes the capture result's frame number.
     */
    internal val clock = AtomicLong()

    fun install(scene: Bitmap) {
        this.scene = scene
        // Each call creates a new executor and does not stop an earlier one; only close shuts it
        // down.
        ticker = Executors.newSingleThreadScheduledExecutor { Thread(it, "test-camera").apply { isDaemon = true } }
        val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
        // Id 0 faces the back and id 1 the front, so a selector for either lens finds a camera.
        for ((id, facing) in listOf("0" to CameraMetadata.LENS_FACING_BACK, "1" to CameraMetadata.LENS_FACING_FRONT)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).apply {
                set(CameraCharacteristics.LENS_FACING, facing)
                set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
                set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
                set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false)
                // Internal formats: 0x21 BLOB (JPEG), 0x22 implementation defined (preview), 0x23 YUV.
                set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply {
                    // Every format offers the same two sizes, 640x480 and 320x240, so any stream
                    // has these two to choose from.
                    for (format in listOf(0x21, 0x22, 0x23)) {
                        addOutputSize(format, Size(640, 480))
                        addOutputSize(format, Size(320, 240))
                    }
                }.build())
            }
            // Registers the characteristics under this id with Robolectric's camera service.
            shadowOf(manager).addCamera(id, characteristics)
        }
    }

    fun close() {
        // shutdownNow stops pending repeating exposures. After this, new repeating requests
        // schedule nothing until install runs again.
        ticker?.shutdownNow()
        ticker = null
        attached.clear()
    }

    /** Gives each preview TextureView under [root] a surface texture once. */
    fun attachPreviews(root: View) {
        // add returns false for a view already seen, so each listener is called at most once. A
        // view without a listener is still marked as seen.
        if (root is TextureView && attached.add(root)) {
            // Reports a 320x240 surface, one of the sizes the cameras advertise.
            root.surfaceTextureListener?.onSurfaceTextureAvailable(SurfaceTexture(0), 320, 240)
        }
        // Recurses into every child, so previews at any depth are reached.
        if (root is ViewGroup) for (i in 0 until root.childCount) attachPreviews(root.getChildAt(i))
    }
}

/**
 * isInAndroidSdk is false because the shadowed class is outside the public SDK.
 */
@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class ShadowSensorSession : ShadowCameraCaptureSessionImpl() {
    /**
     * The real session, passed back in every capture callback.
     */
    @RealObject private lateinit var session: CameraCaptureSessionImpl
    /**
     * The scheduled repeating exposure, or null. Only one is kept, so a new repeating request
     * cancels the previous one.
     */
    private var repeating: ScheduledFuture<*>? = null

    @Implementation
    protected fun captureBurstRequests(
        requests: List<CaptureRequest>, executor: Executor, callback: CameraCaptureSession.CaptureCallback,
    ): Int {
        // Each request in the burst gets its own exposure, in order. The returned sequence id is
        // always 1.
        requests.forEach { expose(it, executor, callback) }
        return 1
    }

    @Implementation
    override fun captureSingleRequest(
        request: CaptureRequest, executor: Executor, callback: CameraCaptureSession.CaptureCallback,
    ): Int {
        expose(request, executor, callback)
        return 1
    }

    @Implementation
    override fun setSingleRepeatingRequest(
        request: CaptureRequest, executor: Executor, callback: CameraCaptureSession.CaptureCallback,
    ): Int {
        // cancel(false) lets an exposure already running finish but prevents any further ones.
        repeating?.cancel(false)
        // Starts at once and repeats 50 ms after each exposure ends. runCatching keeps a failing
        // exposure from ending the schedule, since an exception thrown out of a fixed-delay task
        // stops it. With no ticker, nothing is scheduled and repeating becomes null.
        repeating = TestCamera.ticker?.scheduleWithFixedDelay(
            { runCatching { expose(request, executor, callback) } }, 0, 50, TimeUnit.MILLISECONDS,
        )
        return 1
    }

    @Implementation
    protected fun stopRepeating() {
        repeating?.cancel(false)
    }

    @Implementation
    override fun close() {
        // Repeating stops before the session closes, so no further exposure reports on a closed
        // session.
        repeating?.cancel(false)
        super.close()
    }

    /** One exposure: the scene into every ImageReader target, then the request's result. */
    @Synchronized
    private fun expose(request: CaptureRequest, executor: Executor, callback: CameraCaptureSession.CaptureCallback) {
        // The clock advances even when no scene is set. timestamp starts as that count but is
        // replaced by each reader's image count, so the result matches the image.
        var timestamp = TestCamera.clock.incrementAndGet()
        val scene = TestCamera.scene ?: return
        for (surface in request.targets) {
            // Robolectric's ImageReader surface is an inner class of its shadow.
            val shadow = runCatching { ReflectionHelpers.getField<ShadowImageReader>(surface, "this$0") }.getOrNull() ?: continue
            // Only ImageReader surfaces reach here. Each reader gets the scene at its own size and
            // format.
            val reader = ReflectionHelpers.getField<ImageReader>(shadow, "imageReader")
            val frame = planes(scaled(scene, reader.width, reader.height), reader.width, reader.height, reader.imageFormat)
            synchronized(TestCamera.frames) { TestCamera.frames[reader] = frame }
            // The frame is stored before the canvas is posted, so when the posted surface yields
            // an image, getPlanes already finds its data.
            surface.unlockCanvasAndPost(surface.lockCanvas(null))
            // The reader stamps its image with its frame count; the result must carry the same.
            timestamp = ReflectionHelpers.getField<AtomicLong>(shadow, "imageCount").get()
        }
        // With several targets, the timestamp is the last reader's image count, while frameNumber
        // is the clock value.
        val frameNumber = TestCamera.clock.get()
        val extras = CaptureResultExtras(0, 0, 0, 0, frameNumber, 1, -1, null, frameNumber, -1, -1, false, timestamp)
        // Built with empty metadata; its results map is then filled through reflection.
        val result = TotalCaptureResult("0", CameraMetadataNative(), request, extras, emptyList(), 0, arrayOf<PhysicalCaptureResultInfo>())
        // Reports focus locked and exposure and white balance converged, so code that waits for
        // these states before a still capture proceeds at once.
        ReflectionHelpers.getField<CameraMetadataNative>(result, "mResults").apply {
            set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
            set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
            set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
            set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED)
        }
        // Callbacks run on the caller's executor, started before completed, and only after every
        // target has been posted.
        executor.execute {
            callback.onCaptureStarted(session, request, timestamp, frameNumber)
            callback.onCaptureCompleted(session, request, result)
        }
    }

    /** The scene resampled (nearest pixel) to w x h, as ARGB pixels. */
    private fun scaled(scene: Bitmap, w: Int, h: Int): IntArray {
        val src = IntArray(scene.width * scene.height).also { scene.getPixels(it, 0, scene.width, 0, 0, scene.width, scene.height) }
        // Nearest-pixel mapping: output index k is row k / w and column k % w, each scaled by
        // integer division, which keeps indices inside the source. For example, scaling 360x480 to
        // 320x240 maps output (160, 120) to source column 160*360/320 = 180 and row 120*480/240 =
        // 240.
        return IntArray(w * h) { k -> src[(k / w) * scene.height / h * scene.width + (k % w) * scene.width / w] }
    }

    private fun planes(pixels: IntArray, w: Int, h: Int, format: Int): Array<ByteArray> {
        // JPEG readers get one compressed plane at quality 90; every other format is filled as
        // planar YUV 4:2:0 below.
        if (format == ImageFormat.JPEG) {
            val shot = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
            return arrayOf(ByteArrayOutputStream().also { shot.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray())
        }
        // A full-size Y plane and quarter-size U and V planes, sized for even dimensions, as both
        // advertised sizes are.
        val y = ByteArray(w * h)
        val u = ByteArray((w / 2) * (h / 2))
        val v = ByteArray((w / 2) * (h / 2))
        for (j in 0 until h) for (i in 0 until w) {
            val c = pixels[j * w + i]
            val r = (c shr 16) and 0xff
            val g = (c shr 8) and 0xff
            val b = c and 0xff
            // Luma uses the BT.601 weights. For example, the colour (224, 172, 140) gives 66.976 +
            // 100.964 + 15.96 = 183.9, which is stored as 183. Values above 127 become negative
            // bytes but read back as unsigned.
            y[j * w + i] = (0.299 * r + 0.587 * g + 0.114 * b).toInt().coerceIn(0, 255).toByte()
            // Chroma is taken from the top-left pixel of each 2x2 block rather than averaged.
            if (j % 2 == 0 && i % 2 == 0) {
                val k = (j / 2) * (w / 2) + i / 2
                // Full-range Cb and Cr centred on 128 and clamped to a byte.
                u[k] = (128 - 0.1687 * r - 0.3313 * g + 0.5 * b).toInt().coerceIn(0, 255).toByte()
                v[k] = (128 + 0.5 * r - 0.4187 * g - 0.0813 * b).toInt().coerceIn(0, 255).toByte()
            }
        }
        return arrayOf(y, u, v)
    }
}

/** The reader's last exposure as the image's planes: one JPEG plane, or Y, U and V. */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class ShadowSensorImage : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject private lateinit var image: Image

    @Implementation
    fun getPlanes(): Array<Image.Plane> {
        // The image's enclosing ImageReader, reached through the inner-class outer reference, is
        // the key into frames.
        val reader = ReflectionHelpers.getField<ImageReader>(image, "this$0")
        // A reader with no exposure yet gets a single empty plane.
        val data = synchronized(TestCamera.frames) { TestCamera.frames[reader] } ?: arrayOf(ByteArray(0))
        return data.mapIndexed { i, bytes ->
            val buffer = ByteBuffer.wrap(bytes)
            // The planes are tightly packed, so the row stride equals the plane width: w for Y and
            // w/2 for U and V. A single JPEG plane has no rows and reports 0.
            val rowStride = when {
                data.size == 1 -> 0
                i == 0 -> reader.width
                else -> reader.width / 2
            }
            object : Image.Plane() {
                override fun getRowStride() = rowStride
                /**
                 * A pixel stride of 1 describes U and V as separate planar buffers rather than
                 * interleaved ones.
                 */
                override fun getPixelStride() = if (data.size == 1) 0 else 1
                override fun getBuffer() = buffer
            }
        }.toTypedArray()
    }
}
