/*
 * Runs a skin-lesion scan: a picture comes from a connected microscope, the phone's back camera
 * through CameraX, or the gallery picker, then passes a skin check and a lesion classifier, and
 * the screen shows a verdict, a non-skin notice or an error. The top composable owns a handful of
 * remembered state holders (phase, progress, stage text, result, error text). It passes them down
 * to plain functions that write to them, while ScanScreenContent switches its layout on the phase.
 * A scan button tap flows through onScanClick to startMicroscopeScan or startScan, and a gallery
 * pick flows through onGalleryImagePicked; both end in an analysis step. analyzePhoto loads and
 * crops on IO, gates and classifies on Default, and finishes in RESULT, NOT_SKIN or ERROR. The
 * capture starters and the picker handler call ensureClassifier before setting SCANNING, and
 * resetScan returns everything to IDLE.
 */
package com.example.skinscopeai.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.skinscopeai.analysis.ScanVerdict
import com.example.skinscopeai.analysis.SkinCancerClassifier
import com.example.skinscopeai.analysis.SkinCancerResult
import com.example.skinscopeai.analysis.SkinGate
import com.example.skinscopeai.analysis.SkinImageGate
import com.example.skinscopeai.analysis.TriageLevel
import com.example.skinscopeai.core.MicroscopeLink
import com.example.skinscopeai.core.RemoteLog
import com.example.skinscopeai.microscope.Microscope
import com.example.skinscopeai.microscope.MicroscopeState
import com.example.skinscopeai.regula.RegulaLightController
import com.example.skinscopeai.ui.components.GlassCard
import com.example.skinscopeai.ui.components.PremiumBackground
import com.example.skinscopeai.ui.components.SubPageHeader
import com.example.skinscopeai.ui.components.WideButton
import com.example.skinscopeai.ui.theme.accentHighlight
import com.example.skinscopeai.ui.theme.detectionGreen
import com.example.skinscopeai.ui.theme.errorCoral
import com.example.skinscopeai.ui.theme.outlineSoft
import com.example.skinscopeai.ui.theme.surfaceSoft
import com.example.skinscopeai.ui.theme.textDark
import com.example.skinscopeai.ui.theme.textMuted
import com.example.skinscopeai.ui.theme.warningHoney
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Skin-cancer scan screen with microscope, camera and gallery input.
 */
@Composable
fun SkinCancerScanScreen(
    onBack: () -> Unit,
    onConsultChat: (SkinCancerResult) -> Unit,
) {
    val context = LocalContext.current
    // Passed down to bindCamera so the CameraX use cases are bound to this screen's lifecycle.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Coroutines launched in this scope are cancelled when the screen leaves composition, which
    // also ends any analysis still in flight.
    val scope = rememberCoroutineScope()
    // One classifier per process, so the model loads once; remember skips the lookup on recomposition.
    val classifier = remember { SkinCancerClassifier.get(context) }
    // The handle carries the link type, the device and a connect action, and they are unpacked
    // here for use below.
    val microscopeConn = rememberMicroscope()
    val scopeSetup = microscopeConn.link
    val micro = microscopeConn.device
    val connectMicroscope = microscopeConn.connect
    // Let go of the microscope when the screen leaves.
    DisposableEffect(micro) { MicroscopePauseDisposable(micro) }
    // Both flows are collected as Compose state, so the microscope view recomposes on each new
    // connection state or frame.
    val microState = micro.state.collectAsState()
    val microFrame = micro.frame.collectAsState()
    // Start on the microscope if it is already linked; the phone camera otherwise.
    val useMicroscope = remember { mutableStateOf(micro.linked.value) }

    // Already linked → connect to the microscope right away.
    LaunchedEffect(Unit) {
        // This reads the value fixed at first composition; choosing the microscope later connects
        // through onMicroscopeSelected instead.
        if (useMicroscope.value) {
            RemoteLog.log("scan", "microscope already linked, using it ($scopeSetup)")
            connectMicroscope()
        }
    }

    // Checked once at first composition; after that only the permission launcher's result updates
    // it.
    val hasCameraPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted -> hasCameraPermission.value = granted },
    )

    // Stays null until bindCamera succeeds, and startScan returns without capturing while it is
    // null.
    val imageCapture = remember { mutableStateOf<ImageCapture?>(null) }
    // Decides which view ScanScreenContent shows; the plain functions below move it between IDLE,
    // SCANNING, RESULT, NOT_SKIN and ERROR.
    val phase = remember { mutableStateOf(ScanPhase.IDLE) }
    // A 0..1 fraction shown by the progress bar during SCANNING; each pipeline step sets a fixed
    // value rather than adding to it.
    val classifyProgress = remember { mutableFloatStateOf(0f) }
    val scanStage = remember { mutableStateOf("") }
    // Written only when analyzePhoto reaches RESULT; resetScan clears it together with the error
    // text.
    val scanResult = remember { mutableStateOf<SkinCancerResult?>(null) }
    val scanError = remember { mutableStateOf<String?>(null) }

    // The animations below run for as long as the screen is composed, whatever the phase.
    val infinite = rememberInfiniteTransition(label = "pulse")
    val pulse = infinite.animateFloat(
        initialValue = 0.95f,
        targetValue = 1.05f,
        animationSpec = infiniteRepeatable(tween(1500), RepeatMode.Reverse),
        label = "pulseScale",
    )
    // Slow glow on the guide circle.
    val glow = infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1600), RepeatMode.Reverse),
        label = "tint",
    )
    // Scan-line position inside the guide, and a slow dash crawl for the guide ring.
    val scanLineY = infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            tween(2200, easing = LinearEasing),
            RepeatMode.Restart,
        ),
        label = "sweepY",
    )
    // Linear with RepeatMode.Restart, so each 1.6 s cycle climbs from 0 to 48 at an even rate and
    // then snaps back to 0.
    val dashPhase = infinite.animateFloat(
        initialValue = 0f,
        targetValue = 48f,
        animationSpec = infiniteRepeatable(
            tween(1600, easing = LinearEasing),
            RepeatMode.Restart,
        ),
        label = "sweep",
    )

    // The picker returns null when the user cancels, and onGalleryImagePicked ignores that case.
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri ->
            onGalleryImagePicked(scope, classifier, scanError, phase, context,
                scanStage, classifyProgress, scanResult, uri)
        },
    )

    // The microscope's own shutter starts a capture from its live frame.
    LaunchedEffect(micro) {
        // Each shutter press is handled in turn while this screen holds the same device; a new
        // micro restarts the collector. A press counts only while the microscope is the source,
        // it is streaming and no scan runs.
        micro.shutter.collect(
            MicroscopeStreamCollector(micro, useMicroscope, phase, scope, classifier, scanError,
                classifyProgress, scanStage, scanResult),
        )
    }

    // Every state holder lives above and is passed down, so the content and the helper functions
    // read and write the same instances.
    PremiumBackground {
        // Microscope / scan UI
        ScanScreenContent(onBack, phase, scanResult, onConsultChat,
            classifyProgress, scanStage, scanError,
            scopeSetup, connectMicroscope, lifecycleOwner, scanLineY, useMicroscope,
            microState, microFrame, hasCameraPermission, imageCapture, dashPhase,
            glow, microscopeConn, micro, context, classifier, scope,
            permissionLauncher, galleryLauncher)
    }
}

/**
 * Wait between asking for full white light and starting the phone capture in startScan.
 */
private const val LIGHT_SETTLE_MS = 350L

/**
 * The scan screen below the header: the live source with the lesion guide while idle or scanning,
 * then the verdict, the non-skin notice or the error.
 */
@Composable
private fun ScanScreenContent(
    onBack: () -> Unit,
    phaseState: MutableState<ScanPhase>,
    resultState: MutableState<SkinCancerResult?>,
    onConsultChat: (SkinCancerResult) -> Unit,
    progressState: MutableFloatState,
    stageTextState: MutableState<String>,
    errorTextState: MutableState<String?>,
    microscopeLink: MicroscopeLink,
    connectMicroscope: () -> Unit,
    lifecycleOwner: LifecycleOwner,
    sweepYState: State<Float>,
    useMicroscopeState: MutableState<Boolean>,
    scopeStateState: State<MicroscopeState>,
    scopeFrameState: State<Bitmap?>,
    hasPermissionState: MutableState<Boolean>,
    imageCaptureState: MutableState<ImageCapture?>,
    dashPhaseState: State<Float>,
    guideGlowState: State<Float>,
    scopeHandle: MicroscopeHandle,
    microscope: Microscope,
    context: Context,
    classifier: SkinCancerClassifier,
    scope: CoroutineScope,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    galleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) {
    // Each delegate reads its state when accessed, so writes made by the helper functions
    // recompose this content.
    val phase by phaseState
    val result by resultState
    val errorText by errorTextState
    val progress by progressState
    val stageText by stageTextState
    val useMicroscope by useMicroscopeState
    val hasPermission by hasPermissionState
    val scopeState by scopeStateState
    val scopeFrame by scopeFrameState
    val dashPhase by dashPhaseState
    val guideGlow by guideGlowState
    val sweepY by sweepYState

    Column(Modifier.fillMaxSize()) {
        SubPageHeader("피부 병변 스캔", onBack)
        // Only the horizontal and bottom safe-drawing insets are applied to the body below the
        // header.
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(
                    WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom)
                )
        ) {
            // RESULT, NOT_SKIN and ERROR replace the capture area entirely; only IDLE and SCANNING
            // keep the live source on screen.
            when (phase) {
                ScanPhase.RESULT -> {
                    // If the phase is RESULT but result is null, this branch draws nothing.
                    result?.let { r ->
                        ScanResultContent(
                            r, { onConsultChat(r) },
                            RescanAction(phaseState, progressState, stageTextState, resultState, errorTextState), onBack,
                        )
                    }
                }
                // Reached when SkinImageGate.inspect returns NOT_SKIN in analyzePhoto; no result
                // is stored in that case.
                ScanPhase.NOT_SKIN -> {
                    GateNotice(
                        "피부 사진이 필요해요",
                        "피부가 인식되지 않았습니다.\n병변 부위의 피부가 가이드 원 안에 꽉 차도록 다시 촬영하거나, 병변이 사진 가운데에 크게 보이는 사진을 선택해 주세요.",
                        RescanAction(phaseState, progressState, stageTextState, resultState, errorTextState)
                    )
                }
                ScanPhase.ERROR -> {
                    // Falls back to an empty message when errorText is null, and passes its own
                    // retry label instead of the default one.
                    GateNotice(
                        "분석 오류", errorText ?: "",
                        RescanAction(phaseState, progressState, stageTextState, resultState, errorTextState), "다시 시도",
                    )
                }
                // During SCANNING the same live source stays visible under the sweep line while
                // the analysis runs.
                ScanPhase.IDLE, ScanPhase.SCANNING -> {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .padding(horizontal = 16.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(Color.Black)
                    ) {
                        // The source choice is checked first: with the microscope selected, the
                        // camera preview is not composed, even when permission is granted.
                        if (useMicroscope) {
                            MicroscopeView(scopeState, scopeFrame, microscopeLink, connectMicroscope)
                        } else if (hasPermission) {
                            // The factory builds the view once and binds CameraX asynchronously;
                            // imageCaptureState is filled in only when binding completes.
                            AndroidView(
                                factory = { ctx -> createPreviewView(lifecycleOwner, imageCaptureState, errorTextState, ctx) },
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                        // On the phone source without permission, only the notice is shown and no
                        // guide is drawn.
                        if (!useMicroscope && !hasPermission) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text("카메라 권한이 필요합니다", color = errorCoral, fontSize = 13.sp)
                            }
                        } else {
                            FaceGuideOverlay(GuideKind.LESION, dashPhase, guideGlow, phase == ScanPhase.SCANNING)
                            if (phase == ScanPhase.SCANNING) {
                                Canvas(Modifier.fillMaxSize()) {
                                    // sweepY is a 0..1 fraction of the box height, so in an 800 px
                                    // tall box a value of 0.25 puts the line at y = 200.
                                    val y = sweepY * size.height
                                    drawLine(
                                        accentHighlight.copy(alpha = 0.75f),
                                        Offset(0f, y),
                                        Offset(size.width, y),
                                        strokeWidth = 2.4f
                                    )
                                }
                            }
                        }
                    }
                    // Below the preview, this shows the stage text and progress while scanning,
                    // and the source chips and guidance otherwise.
                    Column(Modifier.padding(horizontal = 20.dp, vertical = 14.dp)) {
                        if (phase == ScanPhase.SCANNING) {
                            Text(
                                stageText,
                                color = accentHighlight,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Spacer(Modifier.height(8.dp))
                            LinearProgressIndicator(
                                progress = { progress },
                                modifier = Modifier.fillMaxWidth(),
                                color = accentHighlight,
                                trackColor = surfaceSoft
                            )
                        } else {
                            // Switching to the phone pauses the microscope stream. Choosing the
                            // microscope releases the phone camera and connects it.
                            SourceChips(
                                scopeHandle.sourceLabel,
                                useMicroscope,
                                onPhone = { onMicroscopeUnselected(microscope, useMicroscopeState) },
                                onMicroscope = {
                                    onMicroscopeSelected(microscopeLink, context, connectMicroscope, useMicroscopeState)
                                }
                            )
                            Spacer(Modifier.height(12.dp))
                            Text("병변을 가이드 원 안에 맞추고 촬영하세요", color = textDark, fontSize = 13.sp)
                            Spacer(Modifier.height(4.dp))
                            // The guidance text is chosen by checking the USB microscope first,
                            // then any other microscope link, then the phone camera.
                            Text(
                                if (useMicroscope && microscopeLink == MicroscopeLink.USB)
                                    "현미경을 피부에 가볍게 대고 초점을 맞춘 뒤 촬영하세요(현미경의 촬영 버튼도 됩니다). USB-C 단자에 직접 또는 OTG 젠더로 연결하세요. 연결 방식은 설정에서 바꿀 수 있습니다."
                                else if (useMicroscope)
                                    "현미경을 피부에 가볍게 대고 초점을 맞춘 뒤 촬영하세요(현미경의 촬영 버튼도 됩니다). 현미경 Wi-Fi는 이 앱만 사용하므로 다른 앱의 인터넷은 그대로 유지됩니다."
                                else
                                    "10~15cm 거리에서 초점이 맞게, 그림자 없이 밝은 곳에서 찍어 주세요. 흑색종·기저세포암·편평세포암 등 8종 병변과 정상 피부를 구분합니다.",
                                color = textMuted,
                                fontSize = 11.sp,
                                lineHeight = 16.sp
                            )
                        }
                        Spacer(Modifier.height(14.dp))
                        // Enabled when no scan is running and, on the microscope, only in the
                        // Streaming state. On the phone source it stays enabled even without
                        // permission, so a tap can ask for it.
                        WideButton(
                            "촬영해서 검사",
                            {
                                onScanClick(
                                    permissionLauncher, useMicroscopeState, scope, classifier, errorTextState,
                                    phaseState, progressState, stageTextState, microscope, resultState,
                                    hasPermissionState, imageCaptureState, context,
                                )
                            },
                            phase != ScanPhase.SCANNING &&
                                    (!useMicroscope || scopeState is MicroscopeState.Streaming)
                        )
                        Spacer(Modifier.height(10.dp))
                        // Stays enabled during SCANNING; onGalleryClick itself ignores taps then.
                        OutlinedAction(
                            "🖼  사진 불러오기",
                            {
                                onGalleryClick(galleryLauncher, phaseState)
                            },
                            Modifier.fillMaxWidth()
                        )
                    }
                }
            }
        }
    }
}

/**
 * Checked before any scan enters SCANNING. Returns true when the model is ready. Otherwise it
 * moves to ERROR with classifier.initError, or with a fixed message naming the model file when
 * that is null, and returns false.
 */
private fun ensureClassifier(
    classifier: SkinCancerClassifier,
    errorText: MutableState<String?>,
    phase: MutableState<ScanPhase>
): Boolean {
    if (classifier.isReady) return true
    failScan(
        errorText,
        phase,
        classifier.initError ?: "분류 모델을 불러오지 못했습니다 (lesion_classifier.tflite).",
    )
    return false
}

/** Result handler of the gallery picker: analyzes the picked image once the classifier is ready. */
private fun onGalleryImagePicked(
    scope: CoroutineScope,
    classifier: SkinCancerClassifier,
    errorText: MutableState<String?>,
    phase: MutableState<ScanPhase>,
    context: Context,
    stageText: MutableState<String>,
    progress: MutableFloatState,
    result: MutableState<SkinCancerResult?>,
    uri: Uri?
) {
    // A null uri returns with no change at all; an unready classifier ends in ERROR through
    // ensureClassifier.
    if (uri != null && ensureClassifier(classifier, errorText, phase)) {
        // Set before launching, so the screen switches to the scanning view before the photo is
        // read.
        phase.value = ScanPhase.SCANNING
        scope.launch {
            analyzeGalleryPhoto(
                context = context,
                uri = uri,
                stageText = stageText,
                progress = progress,
                classifier = classifier,
                errorText = errorText,
                phase = phase,
                result = result,
            )
        }
    }
}

/**
 * Expects a streaming microscope; the scan button is enabled for the microscope only in that
 * state.
 */
internal fun startMicroscopeScan(
    scope: CoroutineScope,
    classifier: SkinCancerClassifier,
    errorText: MutableState<String?>,
    phase: MutableState<ScanPhase>,
    progress: MutableFloatState,
    stageText: MutableState<String>,
    microscope: Microscope,
    result: MutableState<SkinCancerResult?>
) {
    if (!ensureClassifier(classifier, errorText, phase)) return
    phase.value = ScanPhase.SCANNING
    // Starts at 0.10, and analyzePhoto then steps to 0.30 as soon as it starts loading.
    progress.floatValue = 0.10f
    stageText.value = "현미경 이미지 캡처 중"
    scope.launch {
        // capture() is called inside analyzePhoto's IO block, so the frame grab runs off the main
        // thread.
        analyzePhoto(
            stageText = stageText,
            progress = progress,
            classifier = classifier,
            errorText = errorText,
            phase = phase,
            result = result,
            decode = { microscope.capture() },
            // Cropped like a camera shot: the live view showed the guide circle.
            fromCamera = true,
        )
    }
}

/**
 * Capture entry for both sources: the microscope branch hands off to startMicroscopeScan, and the
 * phone branch shoots a file through CameraX.
 */
private fun startScan(
    scope: CoroutineScope,
    useMicroscope: MutableState<Boolean>,
    classifier: SkinCancerClassifier,
    errorText: MutableState<String?>,
    phase: MutableState<ScanPhase>,
    progress: MutableFloatState,
    stageText: MutableState<String>,
    microscope: Microscope,
    result: MutableState<SkinCancerResult?>,
    imageCapture: MutableState<ImageCapture?>,
    context: Context
) {
    if (useMicroscope.value) {
        startMicroscopeScan(
            scope = scope,
            classifier = classifier,
            errorText = errorText,
            phase = phase,
            progress = progress,
            stageText = stageText,
            microscope = microscope,
            result = result,
        )
        return
    }
    // Returns with the phase untouched while the camera is not yet bound, so a tap in that window
    // does nothing.
    val capture = imageCapture.value ?: return
    if (!ensureClassifier(classifier, errorText, phase)) return
    phase.value = ScanPhase.SCANNING
    progress.floatValue = 0.10f
    stageText.value = "촬영 중"
    // Read once before launching, so the coroutine and SavedPhotoCallback agree on whether the
    // light was turned on.
    val useFullLight = RegulaLightController.isReady()
    scope.launch {
        // Gives the light 350 ms to reach full white before the shutter fires; without a ready
        // controller, the capture starts at once.
        if (useFullLight) {
            RegulaLightController.requestFullWhite()
            delay(LIGHT_SETTLE_MS)
        }
        // The millisecond timestamp gives each shot its own file in the cache directory.
        val file = File(context.cacheDir, "skin_cancer_${System.currentTimeMillis()}.jpg")
        val output = ImageCapture.OutputFileOptions.Builder(file).build()
        // The callback turns the light off again, then analyzes the saved shot and deletes it.
        capture.takePicture(
            output,
            ContextCompat.getMainExecutor(context),
            SavedPhotoCallback(useFullLight, scope, file, context, stageText, progress, classifier, errorText, phase, result),
        )
    }
}

/**
 * Reads a content uri on the IO dispatcher and hands the bitmap to analyzePhoto with fromCamera =
 * false. It neither calls ensureClassifier nor sets SCANNING, so its caller has to.
 */
internal suspend fun galleryAnalyze(
    context: Context,
    uri: Uri,
    stageText: MutableState<String>,
    progress: MutableFloatState,
    classifier: SkinCancerClassifier,
    errorText: MutableState<String?>,
    phase: MutableState<ScanPhase>,
    result: MutableState<SkinCancerResult?>
) {
    val bitmap = withContext(Dispatchers.IO) {
        // openInputStream may return null, and decodeStream returns null for data it cannot
        // decode; both lead to the failure below.
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    }
    if (bitmap == null) {
        failScan(errorText, phase, "선택한 사진을 읽을 수 없습니다.")
        return
    }
    progress.floatValue = 0.40f
    stageText.value = "갤러리 사진 분석 중"
    // decode only returns the bitmap decoded above; analyzePhoto still crops it and recycles this
    // full-size copy if the crop is a new bitmap.
    analyzePhoto(
        stageText = stageText,
        progress = progress,
        classifier = classifier,
        errorText = errorText,
        phase = phase,
        result = result,
        decode = { bitmap },
        fromCamera = false,
    )
}

/**
 * Returns the preview view at once and binds the camera later, when the provider future completes.
 */
private fun BoxScope.createPreviewView(
    lifecycleOwner: LifecycleOwner,
    imageCapture: MutableState<ImageCapture?>,
    errorText: MutableState<String?>,
    ctx: Context,
): PreviewView {
    val view = PreviewView(ctx).apply {
        // Use the TextureView-backed implementation.
        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
    }
    // The listener runs on the main executor because CameraX binding has to happen on the main
    // thread.
    ProcessCameraProvider.getInstance(ctx).also { future ->
        future.addListener(
            {
                bindCamera(
                    providerFuture = future,
                    lifecycleOwner = lifecycleOwner,
                    previewView = view,
                    imageCapture = imageCapture,
                    errorText = errorText,
                )
            },
            ContextCompat.getMainExecutor(ctx),
        )
    }
    return view
}

/** Binds the CameraX preview + capture use cases to the current lifecycle. */
private fun BoxScope.bindCamera(
    providerFuture: ListenableFuture<ProcessCameraProvider>,
    lifecycleOwner: LifecycleOwner,
    previewView: PreviewView,
    imageCapture: MutableState<ImageCapture?>,
    errorText: MutableState<String?>,
) {
    // Any failure, from getting the provider through binding, is stored in errorText without
    // changing the phase.
    runCatching {
        // The future has already completed when the listener runs, so get() returns at once; a
        // failed future throws here and lands in onFailure.
        val provider = providerFuture.get()
        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }
        val capture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .build()
        // Clears earlier bindings, so a recreated preview can bind the back camera again.
        provider.unbindAll()
        provider.bindToLifecycle(
            lifecycleOwner,
            CameraSelector.DEFAULT_BACK_CAMERA,
            preview,
            capture,
        )
        // Published only after a successful bind; on failure the holder keeps whatever value it
        // had before.
        imageCapture.value = capture
    }.onFailure { errorText.value = it.message }
}

/**
 * Does nothing unless the microscope is the current source, so repeated taps on the phone chip
 * pause it only once.
 */
private fun onMicroscopeUnselected(
    microscope: Microscope,
    useMicroscope: MutableState<Boolean>,
) {
    if (useMicroscope.value) {
        microscope.pause()
        useMicroscope.value = false
    }
}

/**
 * Does nothing when the microscope is already selected, so a repeated tap does not reconnect.
 */
private fun onMicroscopeSelected(
    microscopeLink: MicroscopeLink,
    context: Context,
    connectMicroscope: () -> Unit,
    useMicroscope: MutableState<Boolean>,
) {
    if (!useMicroscope.value) {
        RemoteLog.log("scan", "microscope selected ($microscopeLink)")
        useMicroscope.value = true
        // Release the phone camera before connecting the microscope.
        releasePhoneCamera(context)
        connectMicroscope()
    }
}

/**
 * Routes a tap on the scan button. Microscope scans skip the camera permission check. The phone
 * source asks for permission first, and startScan runs only once permission is held.
 */
private fun onScanClick(
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    useMicroscope: MutableState<Boolean>,
    scope: CoroutineScope,
    classifier: SkinCancerClassifier,
    errorText: MutableState<String?>,
    phase: MutableState<ScanPhase>,
    progress: MutableFloatState,
    stageText: MutableState<String>,
    microscope: Microscope,
    result: MutableState<SkinCancerResult?>,
    hasPermission: MutableState<Boolean>,
    imageCapture: MutableState<ImageCapture?>,
    context: Context,
) {
    when {
        useMicroscope.value ->
            startMicroscopeScan(
                scope, classifier, errorText, phase, progress, stageText, microscope, result,
            )
        // The request's result only updates hasPermission and starts no capture, so the user taps
        // again to shoot.
        !hasPermission.value -> permissionLauncher.launch(Manifest.permission.CAMERA)
        else -> startScan(
            scope, useMicroscope, classifier, errorText, phase, progress, stageText,
            microscope, result, imageCapture, context,
        )
    }
}

private fun onGalleryClick(
    galleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    phase: MutableState<ScanPhase>,
) {
    // Ignored while a scan runs, so a second analysis cannot start on top of the first.
    if (phase.value != ScanPhase.SCANNING) {
        galleryLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}

/**
 * Restores all five holders to their first-composition values, which returns the screen to IDLE
 * with no result and no error.
 */
internal fun resetScan(
    phase: MutableState<ScanPhase>,
    progress: MutableFloatState,
    stageText: MutableState<String>,
    result: MutableState<SkinCancerResult?>,
    errorText: MutableState<String?>,
) {
    phase.value = ScanPhase.IDLE
    progress.floatValue = 0f
    stageText.value = ""
    result.value = null
    errorText.value = null
}

/**
 * The ERROR view shows this message through errorText; the result holder is not touched.
 */
internal fun failScan(errorText: MutableState<String?>, phase: MutableState<ScanPhase>, message: String) {
    errorText.value = message
    phase.value = ScanPhase.ERROR
}

// Progress steps through 0.30, 0.55, 0.80 and 1.0. A null (or a failure) from decode ends the scan
// as an error. Camera and microscope shots keep the guide circle's crop; other photos are cropped
// to their whole shorter side.
internal suspend fun analyzePhoto(
    stageText: MutableState<String>,
    progress: MutableFloatState,
    classifier: SkinCancerClassifier,
    errorText: MutableState<String?>,
    phase: MutableState<ScanPhase>,
    result: MutableState<SkinCancerResult?>,
    decode: () -> Bitmap?,
    fromCamera: Boolean,
) {
    stageText.value = "사진 불러오는 중"
    progress.floatValue = 0.30f
    // Both load and crop are heavy pixel work — keep them off the main thread.
    val bitmap = withContext(Dispatchers.IO) {
        val loaded = runCatching(decode).getOrNull()
        // The identity check keeps the bitmap when centreCrop hands back the same instance. Only a
        // distinct crop lets the source be recycled, because recycling the returned bitmap would
        // leave nothing valid for the gate and the classifier.
        if (loaded == null) null
        else classifier.centreCrop(loaded, fromCamera).also { cropped ->
            if (cropped !== loaded) loaded.recycle()   // free the full-size source
        }
    }
    if (bitmap == null) { failScan(errorText, phase, "사진을 읽지 못했습니다."); return }

    stageText.value = "피부 영역 확인 중"
    progress.floatValue = 0.55f
    // The gate runs on the Default dispatcher as CPU work, and any outcome other than NOT_SKIN
    // goes on to classification.
    val gate = withContext(Dispatchers.Default) { SkinImageGate.inspect(bitmap) }
    if (gate == SkinGate.NOT_SKIN) {
        // Ends without touching result; progress stays at 0.55, but the bar is shown only during
        // SCANNING.
        phase.value = ScanPhase.NOT_SKIN
        return
    }

    stageText.value = "AI 병변 분류 중"
    progress.floatValue = 0.80f
    // A classifier error is reported as a failed scan rather than thrown.
    val classification = withContext(Dispatchers.Default) {
        runCatching { classifier.classify(bitmap) }.getOrNull()
    }
    // Set before the outcome is checked, so a failed classification also leaves progress at 1.0.
    progress.floatValue = 1.0f
    if (classification == null) {
        failScan(errorText, phase, "분류에 실패했습니다. 다시 시도해 주세요.")
        return
    }
    // Stored before the phase switch; the RESULT branch draws nothing while result is null.
    result.value = classification
    phase.value = ScanPhase.RESULT
}

@Composable
private fun ScanResultContent(
    result: SkinCancerResult,
    onConsult: () -> Unit,
    onRescan: () -> Unit,
    onClose: () -> Unit,
) {
    // Triage picks the label text and one colour, which is reused for the label, the confidence
    // figure and its bar.
    val (triageLabel, triageColor) = when (result.triage) {
        TriageLevel.HIGH -> "피부과 진료 권장" to errorCoral
        TriageLevel.MEDIUM -> "일반 진료 권장" to warningHoney
        TriageLevel.LOW -> "자가 관찰 권장" to detectionGreen
        TriageLevel.NONE -> "이상 소견 없음" to detectionGreen
    }

    // Only a LESION verdict names the top class; NORMAL and UNCERTAIN show fixed headlines.
    val headline = when (result.verdict) {
        ScanVerdict.LESION -> result.top.label
        ScanVerdict.NORMAL -> "정상 피부로 보여요"
        ScanVerdict.UNCERTAIN -> "판단이 어려워요"
    }

    // This is null only for a LESION verdict below HIGH triage, and the card below then adds no
    // explanation text.
    val explanation: String? = when (result.verdict) {
        ScanVerdict.LESION -> if (result.triage == TriageLevel.HIGH)
            "악성 병변(흑색종·기저세포암·편평세포암) 가능성이 기준 이상으로 나왔습니다. 1순위 분류와 관계없이 피부과 전문의 확인을 권장합니다."
        else null
        ScanVerdict.NORMAL ->
            "가이드 원 안에서 병변이 확인되지 않았습니다. 확인하려던 부위가 있다면 원 중앙에 오도록 다시 촬영해 주세요."
        ScanVerdict.UNCERTAIN ->
            "어느 분류도 충분히 확실하지 않습니다. 초점·조명을 바꿔 다시 촬영해 보시고, 모양이나 색이 변하는 병변이라면 전문의 상담을 받으세요."
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "검사 결과",
            color = textDark,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(16.dp))

        GlassCard {
            Text(
                text = triageLabel,
                color = triageColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.8.sp,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = headline,
                color = textDark,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )

            // Confidence is shown only for LESION, the one verdict whose headline is the top
            // class.
            if (result.verdict == ScanVerdict.LESION) {
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "모델 확신도",
                        color = textMuted,
                        fontSize = 11.sp,
                    )
                    Spacer(Modifier.size(8.dp))
                    Text(
                        text = "${result.top.percent}%",
                        color = triageColor,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Spacer(Modifier.height(10.dp))
                // The lambda is remembered per result, so the indicator gets the same instance
                // across recompositions until the result changes.
                val confidence = remember(result) { { result.top.confidence } }
                LinearProgressIndicator(
                    progress = confidence,
                    modifier = Modifier.fillMaxWidth(),
                    color = triageColor,
                    trackColor = surfaceSoft,
                )
            }

            if (explanation != null) {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = explanation,
                    color = textMuted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
            }

            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // This summary row is shown for every verdict and reads malignantPercent straight
                // from the result.
                Text(
                    text = "악성 병변 가능성 합계",
                    color = textMuted,
                    fontSize = 11.sp,
                )
                Text(
                    text = "${result.malignantPercent}%",
                    color = textMuted,
                    fontSize = 11.sp,
                )
            }
        }

        // For a lesion verdict the top class is already shown above, so it is left out here.
        val others = result.all
            .filter { it != result.top || result.verdict != ScanVerdict.LESION }
            .take(4)
        // For example, a NORMAL verdict with six classes lists the first four entries of
        // result.all, top included. A LESION verdict lists the first four entries that differ from
        // top. The card is skipped when nothing remains.
        if (others.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            GlassCard {
                Text(
                    text = "분류별 가능성",
                    color = textDark,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(10.dp))
                for (prediction in others) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            text = prediction.label,
                            color = textMuted,
                            fontSize = 12.sp,
                        )
                        Text(
                            text = "${prediction.percent}%",
                            color = textMuted,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        Text(
            text = "이 결과는 AI 기반 참고 자료이며 의료 진단을 대체하지 않습니다. 정확한 진단을 위해서는 전문의 상담이 필요합니다.",
            color = textMuted,
            fontSize = 11.sp,
            lineHeight = 17.sp,
        )

        Spacer(Modifier.height(16.dp))
        // onConsult is the closure built in ScanScreenContent, so it hands this same result to
        // onConsultChat.
        WideButton(
            text = "💬 AI 챗봇 상담 이어가기",
            onClick = onConsult,
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Both buttons split the row width equally through weight(1f).
            OutlinedAction("다시 검사", onRescan, Modifier.weight(1f))
            OutlinedAction("닫기", onClose, Modifier.weight(1f))
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Full-screen notice used for NOT_SKIN and ERROR, with one retry button whose label has a default
 * that ERROR overrides.
 */
@Composable
private fun GateNotice(
    title: String,
    message: String,
    onRetry: () -> Unit,
    retryLabel: String = "다시 촬영",
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = textDark, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Text(message, color = textMuted, fontSize = 13.sp, lineHeight = 20.sp)
        Spacer(Modifier.height(22.dp))
        WideButton(retryLabel, onRetry)
    }
}

/**
 * Secondary button drawn as an outlined surface; the caller's modifier sets its width, such as
 * fillMaxWidth or weight(1f).
 */
@Composable
private fun OutlinedAction(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = surfaceSoft,
        border = BorderStroke(1.dp, outlineSoft),
    ) {
        // Only vertical padding is added; the label is centred across whatever width the surface
        // gets.
        Box(Modifier.padding(vertical = 15.dp), contentAlignment = Alignment.Center) {
            Text(label, color = textDark, fontSize = 13.sp)
        }
    }
}
