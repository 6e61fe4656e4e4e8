/*
 * Runs a single-shot face capture from one of two sources: the phone camera through CameraX with a
 * live face mesh and guide overlay, or a linked microscope's stream. The screen keeps its shared
 * capture state in remembered MutableStates (scanning, microscope shooting, error text, brightness
 * boost, the bound ImageCapture) and passes them to helpers such as createCapturePreview and
 * shootMicroscope, which write them back. CameraFrame lays out the header, the preview box and the
 * controls, and boostBrightness raises window brightness and restores the saved value. Switching
 * source or lens clears the bound capture first, and the shutter is enabled only when nothing is
 * in flight and the chosen source is ready.
 */
package com.example.skinscopeai.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.skinscopeai.camera.FaceMeshAnalyzer
import com.example.skinscopeai.camera.FaceMeshFrame
import com.example.skinscopeai.core.AppLanguage
import com.example.skinscopeai.core.LocalAppLanguage
import com.example.skinscopeai.core.Localization
import com.example.skinscopeai.microscope.Microscope
import com.example.skinscopeai.microscope.MicroscopeState
import com.example.skinscopeai.regula.RegulaLightController
import com.example.skinscopeai.ui.components.PremiumBackground
import com.example.skinscopeai.ui.components.SubPageHeader
import com.example.skinscopeai.ui.components.WideButton
import com.example.skinscopeai.ui.theme.accentHighlight
import com.example.skinscopeai.ui.theme.detectionGreen
import com.example.skinscopeai.ui.theme.errorCoral
import com.example.skinscopeai.ui.theme.surfaceSoft
import com.example.skinscopeai.ui.theme.textDark
import com.example.skinscopeai.ui.theme.textMuted
import com.example.skinscopeai.util.Haptics
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 얼굴 촬영 화면: 폰 카메라(CameraX 미리보기, 얼굴 가이드와 얼굴 메시) 또는 현미경 화면에서 한 장을
 * 찍어 [onPhotoSaved] 로 넘긴다. [isCapturing] 동안에는 [captureProgress] 를 보여 주고 셔터를 막는다.
 */
@Composable
fun CaptureScreen(
    isCapturing: Boolean,
    captureProgress: Float,
    onPhotoSaved: (Uri) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val lang = LocalAppLanguage.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Precondition: the host view's context must be an Activity, otherwise this cast throws. The
    // window is remembered per view.
    val window = remember(view) { (view.context as Activity).window }

    val microscopeConn = rememberMicroscope()
    val micro = microscopeConn.device
    // Let go of the microscope when the screen leaves.
    DisposableEffect(micro) { MicroscopePauseDisposable(micro) }
    val microState by micro.state.collectAsState()
    val microFrame by micro.frame.collectAsState()
    // Start on the microscope if it is already linked; the phone camera otherwise.
    val useMicroscope = remember { mutableStateOf(micro.linked.value) }
    // The source flag above is read only once, at first composition, so later changes to
    // micro.linked don't switch it. This effect connects only when the screen starts on the
    // microscope.
    LaunchedEffect(Unit) {
        if (useMicroscope.value) microscopeConn.connect()
    }

    // Checked once at first composition; after that, only the permission launcher's result updates
    // it.
    val hasPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasPermission.value = granted
    }

    // A face is shot with the front camera by default; the switch below flips it.
    val useFrontCamera = remember { mutableStateOf(true) }
    // Null until a camera bind succeeds. It is cleared whenever the lens or the source changes,
    // which keeps the shutter disabled until the new bind lands.
    val imageCapture = remember { mutableStateOf<ImageCapture?>(null) }
    val hasTorch = remember { mutableStateOf(false) }
    // The latest face mesh from the analyzer. A non-null value means a face is locked, which
    // drives both the hint and the guide.
    val mesh = remember { mutableStateOf<FaceMeshFrame?>(null) }
    val scanning = remember { mutableStateOf(false) }
    val scopeShooting = remember { mutableStateOf(false) }
    // An empty string means no error; any non-empty text is shown in coral above the button.
    val errorText = remember { mutableStateOf("") }
    val boosted = remember { mutableStateOf(false) }
    // Holds the window's brightness from before the first boost. It starts as
    // BRIGHTNESS_OVERRIDE_NONE, so restoring without a saved value hands brightness back to the
    // system preference.
    val savedBrightness = remember { mutableStateOf(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) }
    // A local mirror of the rig's LED. It is flipped after each command and never read back from
    // the controller.
    var lightOn by remember { mutableStateOf(false) }
    val scanAnim = remember { Animatable(0f) }
    // Tracks the newest onPhotoSaved, so coroutines and the shutter collector that outlive a
    // recomposition call the current callback rather than the first one.
    val latestOnPhotoCaptured = rememberUpdatedState(onPhotoSaved)

    // Face mesh runs off the main thread; the executor is shut down with the screen.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    DisposableEffect(analysisExecutor) { CaptureExecutorDisposable(analysisExecutor) }
    DisposableEffect(window) { BoostRestoreDisposable(boosted, window, savedBrightness) }

    // The microscope's own shutter button shoots while the microscope is the source.
    LaunchedEffect(micro) {
        // The collector gets the same state holders and callback that the on-screen shutter passes
        // to shootMicroscope.
        micro.shutter.collect(
            CaptureShutterCollector(
                useMicroscope, micro, view, scope, scanning, scopeShooting, errorText,
                context, lang, latestOnPhotoCaptured,
            ),
        )
    }

    val infinite = rememberInfiniteTransition(label = "guide")
    // Passed to the guide as its dash phase. It runs linearly from 0 to 36 over 1600 ms and then
    // restarts at 0.
    val dashPhase by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 36f,
        animationSpec = infiniteRepeatable(tween(1600, easing = LinearEasing), RepeatMode.Restart),
        label = "dash",
    )
    // Rises from 0 to 1 over 1400 ms with the default easing, then falls back, so one full pulse
    // takes 2.8 s.
    val guideGlow by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1400), RepeatMode.Reverse),
        label = "glow",
    )

    // Any of the three in-flight flags disables the source chips, the camera flip and the shutter.
    val busy = isCapturing || scanning.value || scopeShooting.value
    // The order of the branches sets priority: a running scan outranks a microscope shot, which
    // outranks the caller's capture. A face lock is reported only for the phone camera. For
    // example, scanning with a locked mesh shows capture_scanning.
    val hint = when {
        scanning.value -> "capture_scanning"
        scopeShooting.value -> "capture_in_progress"
        isCapturing -> "capture_loading"
        mesh.value != null && !useMicroscope.value -> "capture_locked"
        else -> "capture_searching"
    }

    CameraFrame(
        Localization.get("capture_title", lang), onBack, Alignment.TopStart,
        preview = {
            when {
                useMicroscope.value ->
                    MicroscopeView(microState, microFrame, microscopeConn.link, microscopeConn.connect)
                hasPermission.value -> {
                    // A new PreviewView (and binding) per camera side.
                    key(useFrontCamera.value) {
                        // The enclosing key block discards the old PreviewView, analyzer and bind
                        // when the lens flips, so the factory runs again for the new side. Each
                        // side gets its own analyzer, and its results write the shared mesh state.
                        val meshAnalyzer = remember { FaceMeshAnalyzer { mesh.value = it } }
                        // Closing the analyzer when its key block leaves composition means only
                        // one analyzer is live at a time.
                        DisposableEffect(meshAnalyzer) { onDispose { meshAnalyzer.close() } }
                        AndroidView(
                            factory = { ctx ->
                                createCapturePreview(
                                    ctx, lifecycleOwner, useFrontCamera.value,
                                    meshAnalyzer, analysisExecutor,
                                    imageCapture, hasTorch, errorText, lang,
                                )
                            },
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                    // mirrored is true for the front camera. scan is null except while a scan
                    // runs, when it carries the animation's current value.
                    FaceGuideOverlay(
                        GuideKind.FACE, dashPhase, guideGlow,
                        locked = mesh.value != null,
                        mesh = mesh.value,
                        mirrored = useFrontCamera.value,
                        scan = if (scanning.value) scanAnim.value else null,
                    )
                }
                else -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text(Localization.get("capture_permission_denied", lang), color = Color.White,
                        fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    Text(Localization.get("capture_permission_guide", lang), color = Color.White,
                        fontSize = 12.sp, lineHeight = 18.sp)
                }
            }
        },
    ) {
        // The hint turns to the highlight colour whenever a shot is in flight.
        Text(Localization.get(hint, lang), color = if (busy) accentHighlight else textDark,
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        // The bar replaces the instruction text while the caller reports a capture in progress.
        if (isCapturing) {
            LinearProgressIndicator(
                progress = { captureProgress },
                modifier = Modifier.fillMaxWidth(),
                color = accentHighlight,
                trackColor = surfaceSoft,
            )
        } else {
            Text(Localization.get("capture_instruction", lang), color = textMuted,
                fontSize = 11.sp, lineHeight = 16.sp)
        }
        Spacer(Modifier.height(12.dp))
        // Switching source is blocked while busy, so a shot can't lose its source midway.
        SourceChips(
            microscopeConn.sourceLabel,
            useMicroscope.value,
            enabled = !busy,
            onPhone = {
                if (useMicroscope.value) {
                    // Leaving the microscope pauses it; the preview branch then falls through to
                    // the phone camera, whose AndroidView binds anew.
                    micro.pause()
                    useMicroscope.value = false
                }
            },
            onMicroscope = {
                if (!useMicroscope.value) {
                    useMicroscope.value = true
                    // Clearing the mesh and the capture drops the face lock and disables the
                    // shutter until the microscope is Streaming.
                    mesh.value = null
                    imageCapture.value = null
                    // Release the phone camera before connecting the microscope.
                    releasePhoneCamera(context)
                    // Connection starts only after the phone camera has been released.
                    microscopeConn.connect()
                }
            },
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Flipping lenses is offered only for the phone source with permission. It clears the
            // capture and the mesh first, so the shutter stays disabled until the new side binds.
            if (!useMicroscope.value && hasPermission.value) {
                TextButton(
                    onClick = {
                        imageCapture.value = null
                        mesh.value = null
                        useFrontCamera.value = !useFrontCamera.value
                    },
                    enabled = !busy,
                ) {
                    Text(
                        "🔄 " + Localization.get(
                            if (useFrontCamera.value) "capture_cam_to_back" else "capture_cam_to_front", lang,
                        ),
                        color = textMuted, fontSize = 12.sp,
                    )
                }
            }
            // The light rig's white LED can stay on while framing.
            if (RegulaLightController.isReady()) {
                // Shown only while the controller reports ready; the button label follows the
                // local lightOn flag.
                Text("● " + Localization.get("capture_rig_connected", lang), color = detectionGreen, fontSize = 11.sp)
                TextButton(onClick = {
                    if (lightOn) RegulaLightController.turnOffAll() else RegulaLightController.requestFullWhite()
                    lightOn = !lightOn
                }) {
                    Text(Localization.get(if (lightOn) "capture_light_on" else "capture_light_off", lang),
                        color = textMuted, fontSize = 11.sp)
                }
            }
        }
        // Any non-empty error is shown in coral, with an extra 6 dp gap before the shutter.
        if (errorText.value.isNotEmpty()) {
            Text(errorText.value, color = errorCoral, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
        }
        Spacer(Modifier.height(6.dp))
        // Readiness depends on the source: the microscope must be Streaming, and the phone needs a
        // bound ImageCapture. Without the permission the button counts as ready so it can request
        // it. For example, phone with permission granted and capture still null means not ready.
        val ready = if (useMicroscope.value) microState is MicroscopeState.Streaming
        else !hasPermission.value || imageCapture.value != null
        WideButton(
            Localization.get(
                if (!useMicroscope.value && !hasPermission.value) "capture_permission_btn" else "capture_title",
                lang,
            ),
            onClick = {
                when {
                    // The microscope shot runs through the shared helper, the same one the
                    // hardware shutter's collector is given.
                    useMicroscope.value -> shootMicroscope(
                        micro, view, scope, scanning, scopeShooting, errorText,
                        context, lang, latestOnPhotoCaptured,
                    )
                    // Without the permission, the shutter asks for CAMERA; the result updates
                    // hasPermission.
                    !hasPermission.value -> permissionLauncher.launch(Manifest.permission.CAMERA)
                    else -> imageCapture.value?.let { capture ->
                        scanning.value = true
                        // A previous error is cleared before a new attempt.
                        errorText.value = ""
                        // The millisecond timestamp gives each shot its own file.
                        val file = File(context.cacheDir, "face_${System.currentTimeMillis()}.jpg")
                        // Runs in the composition's scope, so leaving the screen cancels the
                        // sequence.
                        scope.launch {
                            runCaptureSequence(
                                scanAnim, capture, view, file, context, useFrontCamera, window,
                                boosted, savedBrightness, hasTorch,
                                { uri -> latestOnPhotoCaptured.value(uri) },
                                scanning, lang, errorText,
                            )
                        }
                    }
                }
            },
            enabled = !busy && ready,
        )
    }
}

/**
 * The frame that the capture, remote-capture and remote-preview screens share: the header, a
 * rounded black preview box taking the free height, and the controls below it.
 */
@Composable
internal fun CameraFrame(
    title: String,
    onBack: () -> Unit,
    previewAlignment: Alignment,
    preview: @Composable BoxScope.() -> Unit,
    controls: @Composable ColumnScope.() -> Unit,
) {
    // The header comes first. Below it is a column inset only at the sides and bottom, because the
    // header already took the top inset.
    PremiumBackground {
        Column(Modifier.fillMaxSize()) {
            SubPageHeader(title, onBack)
            Column(
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(
                        WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom)
                    )
            ) {
                // weight(1f) gives the box all the height the controls don't use. clip comes
                // before background, so the black fill follows the rounded corners.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(horizontal = 16.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color.Black),
                    contentAlignment = previewAlignment,
                    content = preview,
                )
                // Controls stack in a column with 20 dp side padding and 14 dp vertical padding.
                Column(Modifier.padding(horizontal = 20.dp, vertical = 14.dp), content = controls)
            }
        }
    }
}

/**
 * Sets the window to full brightness ([on]) or back to the brightness saved when it was boosted.
 * For the front camera the lit screen is the light on the face.
 */
internal fun boostBrightness(
    window: Window,
    boosted: MutableState<Boolean>,
    savedBrightness: MutableState<Float>,
    on: Boolean,
) {
    // The params are changed in place and take effect only when assigned back to window.attributes
    // below.
    val params = window.attributes
    if (on) {
        // Only the first boost saves the window's own value, so a second boost can't save the
        // boosted one.
        if (!boosted.value) savedBrightness.value = params.screenBrightness
        // BRIGHTNESS_OVERRIDE_FULL sets the window to maximum brightness while it is in front.
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
    } else {
        // Restores whatever value is saved, even if no boost happened; with the screen's initial
        // BRIGHTNESS_OVERRIDE_NONE, that hands brightness back to the system.
        params.screenBrightness = savedBrightness.value
    }
    window.attributes = params
    // Recorded last, so the check above sees the state from before this call. Example: on, on
    // saves only once; off then restores that value and clears the flag.
    boosted.value = on
}

/**
 * Saves the microscope's current frame and hands its URI on. A press while a camera scan or an
 * earlier microscope shot is running is ignored.
 */
internal fun shootMicroscope(
    microscope: Microscope,
    view: View,
    scope: CoroutineScope,
    scanning: MutableState<Boolean>,
    scopeShooting: MutableState<Boolean>,
    errorText: MutableState<String>,
    context: Context,
    lang: AppLanguage,
    latestOnPhotoCaptured: State<(Uri) -> Unit>,
) {
    // Ignores the press while a camera scan or an earlier microscope shot runs. The flag is set
    // before the coroutine starts, so a quick second press returns here.
    if (scanning.value || scopeShooting.value) return
    scopeShooting.value = true
    errorText.value = ""
    Haptics.tick(view)
    scope.launch {
        // A null URI counts as failure and shows capture_failed.
        val uri = saveMicroscopeFrame(context, microscope)
        // Cleared before the callback runs, so the screen is no longer busy when the caller reacts
        // to the URI.
        scopeShooting.value = false
        if (uri != null) latestOnPhotoCaptured.value(uri)
        else errorText.value = Localization.get("capture_failed", lang)
    }
}

/**
 * A PreviewView whose camera (front or back) is bound, once the provider is ready, with preview,
 * still capture and [analyzer] on [executor]. [imageCapture] is set only after a successful bind.
 */
internal fun createCapturePreview(
    ctx: Context,
    lifecycleOwner: LifecycleOwner,
    front: Boolean,
    analyzer: ImageAnalysis.Analyzer,
    executor: ExecutorService,
    imageCapture: MutableState<ImageCapture?>,
    hasTorch: MutableState<Boolean>,
    errorText: MutableState<String>,
    lang: AppLanguage,
): PreviewView {
    val view = PreviewView(ctx).apply {
        // Use the TextureView-backed implementation.
        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
    }
    // The provider comes from a future. Binding waits in a listener on the main executor, so the
    // view is returned unbound and the camera attaches later.
    val future = ProcessCameraProvider.getInstance(ctx)
    future.addListener(
        {
            // Any exception from get, the builders or the bind is caught, and its message is
            // appended to the localized capture_start_failed text. imageCapture then stays unset,
            // which keeps the shutter disabled.
            runCatching {
                val provider = future.get()
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
                val capture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                    .build()
                // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so the
                // mesh follows the newest frame instead of a growing queue.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .also { it.setAnalyzer(executor, analyzer) }
                // Clears any earlier use cases, such as the other lens's bind, before this side
                // binds.
                provider.unbindAll()
                val camera = provider.bindToLifecycle(
                    lifecycleOwner,
                    if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA,
                    preview, capture, analysis,
                )
                // The flash flag is read from the camera just bound.
                hasTorch.value = camera.cameraInfo.hasFlashUnit()
                // Published last, so a non-null capture means the bind succeeded.
                imageCapture.value = capture
            }.onFailure {
                errorText.value = Localization.get("capture_start_failed", lang) + ": ${it.message}"
            }
        },
        ContextCompat.getMainExecutor(ctx),
    )
    return view
}
