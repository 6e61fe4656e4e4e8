/*
 * Runs the capture side of a remote session: the camera preview streams throttled, downscaled JPEG
 * frames to the caller through PreviewFrameStreamer, and a shutter flag from the caller triggers
 * one photo. The composable keeps the camera state in remembered holders: permission, bound
 * ImageCapture, torch, scanning, error text and screen brightness. It hands those holders to
 * createCapturePreview and runCaptureSequence, which fill them in, rather than taking return
 * values. Each shutter request is consumed first, and the shot then waits for the camera to be
 * bound, so a request that arrives before the preview is ready is not lost.
 */
package com.example.skinscopeai.ui.screens

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.skinscopeai.core.LocalAppLanguage
import com.example.skinscopeai.core.Localization
import com.example.skinscopeai.ui.theme.accentHighlight
import com.example.skinscopeai.ui.theme.errorCoral
import com.example.skinscopeai.ui.theme.textDark
import com.example.skinscopeai.ui.theme.textMuted
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 촬영 기기의 원격 세션 화면: 카메라 미리보기를 JPEG 프레임으로 [onFrameReady] 에 흘려 보내고,
 * 콘솔의 셔터([remoteShutterRequested])가 오면 요청을 소비([onCaptureRequested])한 뒤 한 장을 찍어
 * [onRemoteCapture] 로 넘긴다. 뒤로 가기는 세션을 끝낸다.
 */
@Composable
fun RemoteCaptureScreen(
    linkStatusText: String?,
    remoteShutterRequested: Boolean,
    onFrameReady: (ByteArray) -> Unit,
    onCaptureRequested: () -> Unit,
    onRemoteCapture: (Uri) -> Unit,
    onEndSession: () -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val lang = LocalAppLanguage.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Read from the Activity behind the view and recomputed only when the view changes; the
    // brightness effect below is keyed on it.
    val window = remember(view) { (view.context as Activity).window }

    // Checked once, on first composition; after that the value changes only through the launcher
    // result.
    val hasPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasPermission.value = granted
    }
    // Asks once each time the screen enters composition; a denial leaves the fallback text in the
    // preview box, and this screen does not ask again.
    LaunchedEffect(Unit) {
        if (!hasPermission.value) permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    // Read by the AndroidView factory, which runs once, so its value at creation picks the camera;
    // it also sets the guide overlay's mirroring.
    val useFrontCamera = remember { mutableStateOf(true) }
    // Null until createCapturePreview fills it in after binding; the shutter coroutine waits on it
    // through snapshotFlow.
    val imageCapture = remember { mutableStateOf<ImageCapture?>(null) }
    val hasTorch = remember { mutableStateOf(false) }
    // Blocks overlapping shots and switches the status text, its colour, the guide lock and the
    // scan sweep.
    val scanning = remember { mutableStateOf(false) }
    // An empty string means no error line is drawn; it is cleared when a new shot starts.
    val errorText = remember { mutableStateOf("") }
    val boosted = remember { mutableStateOf(false) }
    // Starts at the no-override value and is held together with boosted for
    // BoostRestoreDisposable.
    val savedBrightness = remember { mutableStateOf(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) }
    val scanAnim = remember { Animatable(0f) }
    // The analyzer built once in the factory and the launched shot read these holders, so they
    // call the newest callbacks without the preview being rebuilt.
    val latestOnFrameReady = rememberUpdatedState(onFrameReady)
    val latestOnRemoteCapture = rememberUpdatedState(onRemoteCapture)

    // One thread for frame analysis, created once and paired with CaptureExecutorDisposable for
    // the screen's lifetime.
    val streamExecutor = remember { Executors.newSingleThreadExecutor() }
    DisposableEffect(streamExecutor) { CaptureExecutorDisposable(streamExecutor) }
    DisposableEffect(window) { BoostRestoreDisposable(boosted, window, savedBrightness) }

    // The console's shutter: consumed at once, which flips the key back, so the shot runs in the
    // screen's scope; it waits for the camera when it isn't bound yet.
    LaunchedEffect(remoteShutterRequested) {
        if (!remoteShutterRequested) return@LaunchedEffect
        onCaptureRequested()
        // A request that arrives mid-shot is still consumed above but starts nothing.
        if (scanning.value) return@LaunchedEffect
        scanning.value = true
        errorText.value = ""
        scope.launch {
            // Suspends until imageCapture is non-null, then uses that single instance for the
            // shot.
            val capture = snapshotFlow { imageCapture.value }.filterNotNull().first()
            // The millisecond stamp gives successive shots separate files in the app cache.
            val file = File(context.cacheDir, "remote_${System.currentTimeMillis()}.jpg")
            runCaptureSequence(
                scanAnim, capture, view, file, context, useFrontCamera, window,
                boosted, savedBrightness, hasTorch,
                { uri -> latestOnRemoteCapture.value(uri) },
                scanning, lang, errorText,
            )
        }
    }

    CameraFrame(
        Localization.get("role_capture_title", lang), onEndSession, Alignment.Center,
        preview = {
            if (hasPermission.value) {
                // This is composed only after permission is granted, so a grant that arrives later
                // creates the preview at that moment; the factory then runs once.
                AndroidView(
                    factory = { ctx ->
                        createCapturePreview(
                            ctx, lifecycleOwner, useFrontCamera.value,
                            PreviewFrameStreamer { latestOnFrameReady.value(it) }, streamExecutor,
                            imageCapture, hasTorch, errorText, lang,
                        )
                    },
                    modifier = Modifier.fillMaxSize(),
                )
                // The scan sweep is drawn only while scanning, and the guide mirrors together with
                // the front camera.
                FaceGuideOverlay(
                    GuideKind.FACE, 0f, 1f,
                    locked = scanning.value,
                    mirrored = useFrontCamera.value,
                    scan = if (scanning.value) scanAnim.value else null,
                )
            } else {
                Text(Localization.get("capture_permission_denied", lang), color = Color.White, fontSize = 14.sp)
            }
        },
    ) {
        Text(
            Localization.get(if (scanning.value) "capture_scanning" else "capture_searching", lang),
            color = if (scanning.value) accentHighlight else textDark,
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(4.dp))
        // The caller's link status wins; when it is null, the connected description is shown.
        Text(
            linkStatusText ?: Localization.get("standby_connected_desc", lang),
            color = textMuted, fontSize = 12.sp, lineHeight = 18.sp,
        )
        // The error line and its spacer take no room while errorText is empty.
        if (errorText.value.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(errorText.value, color = errorCoral, fontSize = 12.sp)
        }
    }
}

/**
 * Streams the analysis frames as small upright JPEGs: at most one every [intervalMs], the long
 * side cut to [maxSide] by sampling every n-th pixel of the YUV_420_888 planes.
 */
private class PreviewFrameStreamer(
    private val intervalMs: Long = 200L,
    private val maxSide: Int = 320,
    private val onFrame: (ByteArray) -> Unit,
) : ImageAnalysis.Analyzer {
    /**
     * Zero means no frame has been sent yet, so the first frame always goes out; elapsedRealtime
     * keeps the spacing unaffected by wall-clock changes.
     */
    private var lastSent = 0L

    override fun analyze(image: ImageProxy) {
        // use closes the frame on every path, including the early throttle return; the analysis
        // pipeline needs the frame closed before it delivers the next one.
        image.use {
            val now = SystemClock.elapsedRealtime()
            // With the 200 ms default, at most about five frames a second reach onFrame; skipped
            // frames are dropped, not queued.
            if (lastSent != 0L && now - lastSent < intervalMs) return
            lastSent = now
            onFrame(toJpeg(it))
        }
    }

    private fun toJpeg(image: ImageProxy): ByteArray {
        // Ceiling division keeps the long side at or under maxSide. For example, 1920x1080 gives
        // (1920+319)/320 = 6, so 320x180, and any frame up to 320 on its long side keeps step 1.
        val step = maxOf(1, (maxOf(image.width, image.height) + maxSide - 1) / maxSide)
        val w = image.width / step
        val h = image.height / step
        // Turned upright while sampling: a quarter turn swaps the output's width and height.
        val rotation = image.imageInfo.rotationDegrees
        val turned = rotation == 90 || rotation == 270
        val ow = if (turned) h else w
        val oh = if (turned) w else h
        val (yP, uP, vP) = image.planes
        val pixels = IntArray(w * h)
        // Each output pixel samples a single source pixel. The chroma planes have half resolution
        // in both directions, hence x/2 and y/2, and every plane uses its own row and pixel
        // strides, so padded rows and interleaved chroma are read correctly.
        for (j in 0 until h) for (i in 0 until w) {
            val x = i * step
            val y = j * step
            val l = yP.buffer.get(y * yP.rowStride + x * yP.pixelStride).toInt() and 0xff
            val u = (uP.buffer.get((y / 2) * uP.rowStride + (x / 2) * uP.pixelStride).toInt() and 0xff) - 128
            val v = (vP.buffer.get((y / 2) * vP.rowStride + (x / 2) * vP.pixelStride).toInt() and 0xff) - 128
            // Full-range YUV to RGB with the chroma centred at zero; each channel is clamped
            // because the sums can leave 0..255.
            val r = (l + 1.402f * v).toInt().coerceIn(0, 255)
            val g = (l - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255)
            val b = (l + 1.772f * u).toInt().coerceIn(0, 255)
            val at = when (rotation) {
                // A 90° frame is turned clockwise: source column i becomes output row i and source
                // row j lands in column h-1-j, so the source's top-left pixel ends at the output's
                // top-right.
                90 -> i * ow + (h - 1 - j)
                180 -> (h - 1 - j) * ow + (w - 1 - i)
                270 -> (w - 1 - i) * ow + j
                else -> j * ow + i
            }
            // Alpha is always opaque; the channels are packed as ARGB_8888 expects.
            pixels[at] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
        }
        // The bitmap takes the swapped ow x oh size, and quality 70 keeps each streamed frame
        // small.
        val bmp = Bitmap.createBitmap(pixels, ow, oh, Bitmap.Config.ARGB_8888)
        return ByteArrayOutputStream().use { out ->
            bmp.compress(Bitmap.CompressFormat.JPEG, 70, out)
            out.toByteArray()
        }
    }
}
