package com.example.skinscopeai.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.skinscopeai.analysis.SkinCancerClassifier
import com.example.skinscopeai.analysis.SkinCancerResult
import com.example.skinscopeai.core.MicroscopeLink
import com.example.skinscopeai.microscope.Microscope
import com.example.skinscopeai.microscope.MicroscopeState
import com.example.skinscopeai.ui.components.PremiumBackground
import com.example.skinscopeai.ui.components.SubPageHeader
import com.example.skinscopeai.ui.components.WideButton
import com.example.skinscopeai.ui.theme.accentHighlight
import com.example.skinscopeai.ui.theme.errorCoral
import com.example.skinscopeai.ui.theme.surfaceSoft
import com.example.skinscopeai.ui.theme.textDark
import com.example.skinscopeai.ui.theme.textMuted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

@Composable
fun SkinCancerScanScreen(
    onBack: () -> Unit,
    onConsultChat: (SkinCancerResult) -> Unit,
    microscopeLink: MicroscopeLink,
    connectMicroscope: () -> Unit,
    scopeHandle: MicroscopeHandle
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // The classifier and microscope are created once and survive recomposition.
    val classifier = remember { SkinCancerClassifier.get(context) }
    val microscope = remember { Microscope() }

    // This is a snapshot taken at first composition. After that, only the permission launcher's
    // result changes it.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
        )
    }
    // This holds the bound capture use case. It is null until the provider listener binds the back
    // camera.
    var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }
    var phase by remember { mutableStateOf(ScanPhase.IDLE) }
    var result by remember { mutableStateOf<SkinCancerResult?>(null) }
    var errorText by remember { mutableStateOf<String?>(null) }
    var progress by remember { mutableFloatStateOf(0f) }
    var stageText by remember { mutableStateOf("") }
    // The initial source is the microscope unless the handle's label starts with the phone-camera
    // prefix.
    var useMicroscope by remember { mutableStateOf(!scopeHandle.sourceLabel.startsWith("폰 카메라")) }
    val scopeState by scopeHandle.state.collectAsState()
    val scopeFrame by scopeHandle.frame.collectAsState()

    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            // A picked image first returns the screen to the capture view and clears any previous
            // error. The phase stays IDLE while decoding, so a decode failure goes straight to
            // ERROR without showing the scanning UI.
            phase = ScanPhase.IDLE
            errorText = null
            scope.launch {
                try {
                    // Decoding runs on the IO dispatcher so large gallery images do not block the
                    // main thread.
                    val bitmap = withContext(Dispatchers.IO) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                            val src = ImageDecoder.createSource(context.contentResolver, uri)
                            ImageDecoder.decodeBitmap(src) { decoder, _, _ ->
                                decoder.isMutableRequired = true
                                // The software allocator keeps the pixels in ordinary memory so
                                // the classifier can read them; a hardware bitmap would not allow
                                // that. Together with the mutable flag, this matches the pre-P
                                // branch's mutable ARGB_8888 result.
                                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                            }
                        } else {
                            // Before API 28, getBitmap may return an immutable bitmap in any
                            // config, so it is copied into a mutable ARGB_8888 bitmap to give the
                            // classifier the same input as the ImageDecoder path.
                            @Suppress("DEPRECATION")
                            MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
                                .copy(Bitmap.Config.ARGB_8888, true)
                        }
                    }
                    // SCANNING is set only after a bitmap exists, so the progress bar starts at
                    // zero for each new analysis.
                    phase = ScanPhase.SCANNING
                    progress = 0f
                    stageText = "피부 병변 분석 중..."
                    val r = classifier.classify(bitmap, onProgress = { p -> progress = p })
                    result = r
                    phase = when {
                        // Rejected as non-skin input: show the gate notice instead of a result.
                        (r.rejected && !r.gated) -> ScanPhase.NOT_SKIN
                        else -> ScanPhase.RESULT
                    }
                } catch (e: Exception) {
                    // Exceptions without a message still show a readable error body.
                    errorText = e.message ?: "이미지를 불러오지 못했어요."
                    phase = ScanPhase.ERROR
                }
            }
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> hasPermission = granted }

    // One infinite transition drives the dash offset, the guide glow and the sweep line, so all
    // three stay in step.
    val scanPulse = rememberInfiniteTransition(label = "scanPulse")
    // The dash offset runs linearly from 0 to 40 every 1400 ms and then jumps back, which makes
    // the dashes appear to crawl.
    val dashPhase by scanPulse.animateFloat(
        0f, 40f, infiniteRepeatable(tween(1400, easing = LinearEasing)), "dash"
    )
    // Slow breathing glow of the guide, 0.42 to 0.90 and back.
    val guideGlow by scanPulse.animateFloat(
        0.42f, 0.90f,
        infiniteRepeatable(
            animation = tween(1000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
            initialStartOffset = StartOffset(0)
        ), "glow"
    )
    // Scan line position as a fraction of the preview height, top to bottom.
    val sweepY by scanPulse.animateFloat(
        0f, 1f, infiniteRepeatable(tween(1600, easing = LinearEasing), RepeatMode.Restart), "sweep"
    )

    // Back to the capture screen with all scan state cleared.
    fun resetScan() {
        phase = ScanPhase.IDLE
        progress = 0f
        stageText = ""
        result = null
        errorText = null
    }

    PremiumBackground {
        Column(Modifier.fillMaxSize()) {
            SubPageHeader("피부 병변 스캔", onBack)
            Column(
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(
                        WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom)
                    )
            ) {
                when (phase) {
                    ScanPhase.RESULT -> {
                        // If the result is somehow null in RESULT, nothing is drawn for this
                        // phase.
                        result?.let { r ->
                            ScanResultContent(r, { onConsultChat(r) }, ::resetScan, onBack)
                        }
                    }
                    ScanPhase.NOT_SKIN -> {
                        GateNotice(
                            "피부 사진이 필요해요",
                            "피부가 인식되지 않았습니다.\n병변 부위의 피부가 가이드 원 안에 꽉 차도록 다시 촬영하거나, 병변이 사진 가운데에 크게 보이는 사진을 선택해 주세요.",
                            ::resetScan
                        )
                    }
                    ScanPhase.ERROR -> {
                        // A null errorText shows an empty body rather than failing.
                        GateNotice("분석 오류", errorText ?: "", ::resetScan, "다시 시도")
                    }
                    ScanPhase.IDLE, ScanPhase.SCANNING -> {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .padding(horizontal = 16.dp)
                                .clip(RoundedCornerShape(20.dp))
                                .background(Color.Black)
                        ) {
                            if (useMicroscope) {
                                // The microscope view is used whether or not camera permission is
                                // granted, because it does not use the phone camera.
                                MicroscopeView(scopeState, scopeFrame, microscopeLink, connectMicroscope)
                            } else if (hasPermission) {
                                AndroidView(
                                    factory = { ctx ->
                                        val previewView = PreviewView(ctx)
                                        val providerFuture = ProcessCameraProvider.getInstance(ctx)
                                        providerFuture.addListener({
                                            try {
                                                val provider = providerFuture.get()
                                                val preview = Preview.Builder().build().also {
                                                    it.setSurfaceProvider(previewView.surfaceProvider)
                                                }
                                                val capture = ImageCapture.Builder().build()
                                                // Unbinding first means a re-created PreviewView
                                                // does not leave an earlier preview/capture pair
                                                // bound. bindToLifecycle then opens and closes the
                                                // camera along with lifecycleOwner.
                                                provider.unbindAll()
                                                provider.bindToLifecycle(
                                                    lifecycleOwner,
                                                    CameraSelector.DEFAULT_BACK_CAMERA,
                                                    preview,
                                                    capture
                                                )
                                                imageCapture = capture
                                            } catch (e: Exception) {
                                                // A binding failure only records the message; the
                                                // phase is left unchanged.
                                                errorText = e.message
                                            }
                                        }, ContextCompat.getMainExecutor(ctx))
                                        previewView
                                    },
                                    modifier = Modifier.fillMaxSize()
                                )
                            }
                            // The guide overlay and sweep line are drawn only when a source can
                            // show an image. Without camera permission on the phone source, the
                            // notice appears instead.
                            if (!useMicroscope && !hasPermission) {
                                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    Text("카메라 권한이 필요합니다", color = errorCoral, fontSize = 13.sp)
                                }
                            } else {
                                FaceGuideOverlay(GuideKind.LESION, dashPhase, guideGlow, phase == ScanPhase.SCANNING)
                                if (phase == ScanPhase.SCANNING) {
                                    Canvas(Modifier.fillMaxSize()) {
                                        // sweepY is a fraction of the height. For example, 0.5 on
                                        // an 800 px preview puts the line at y = 400.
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
                                // Switching to the phone stops the microscope stream. Choosing the
                                // microscope calls connectMicroscope only for a USB link.
                                SourceChips(
                                    scopeHandle.sourceLabel,
                                    useMicroscope,
                                    onPhone = {
                                        microscope.stop()
                                        useMicroscope = false
                                    },
                                    onMicroscope = {
                                        useMicroscope = true
                                        if (microscopeLink == MicroscopeLink.USB) connectMicroscope()
                                    }
                                )
                                Spacer(Modifier.height(12.dp))
                                Text("병변을 가이드 원 안에 맞추고 촬영하세요", color = textDark, fontSize = 13.sp)
                                Spacer(Modifier.height(4.dp))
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
                            WideButton(
                                "촬영해서 검사",
                                {
                                    // When the phone camera is selected without permission, the
                                    // button asks for permission instead of capturing. It is
                                    // enabled only outside SCANNING, and only when the microscope
                                    // is streaming if the microscope is the source.
                                    if (!useMicroscope && !hasPermission) {
                                        permissionLauncher.launch(Manifest.permission.CAMERA)
                                    } else {
                                        errorText = null
                                        scope.launch {
                                            try {
                                                val bitmap: Bitmap = if (useMicroscope) {
                                                    // If the microscope has no frame, the tap is dropped
                                                    // and the phase stays as it was; no error is shown.
                                                    microscope.captureFrame() ?: return@launch
                                                } else {
                                                    // The capture use case stays null until CameraX
                                                    // binding has finished, so a tap before then does
                                                    // nothing.
                                                    val capture = imageCapture ?: return@launch
                                                    suspendCancellableCoroutine { cont ->
                                                        capture.takePicture(
                                                            ContextCompat.getMainExecutor(context),
                                                            object : ImageCapture.OnImageCapturedCallback() {
                                                                override fun onCaptureSuccess(image: ImageProxy) {
                                                                    // The bitmap is built before close() because closing
                                                                    // releases the image buffer. The proxy has to be
                                                                    // closed so CameraX can deliver later captures.
                                                                    val captured = image.toBitmap()
                                                                    image.close()
                                                                    cont.resume(captured)
                                                                }

                                                                override fun onError(exception: ImageCaptureException) {
                                                                    // A capture failure resumes the coroutine with an
                                                                    // exception, which lands in the catch below and
                                                                    // shows the ERROR notice.
                                                                    cont.resumeWithException(exception)
                                                                }
                                                            }
                                                        )
                                                    }
                                                }
                                                phase = ScanPhase.SCANNING
                                                progress = 0f
                                                stageText = "피부 병변 분석 중..."
                                                val r = classifier.classify(bitmap, onProgress = { p -> progress = p })
                                                result = r
                                                // This is the same gate rule as the gallery path:
                                                // only a rejection that is not gated shows the
                                                // non-skin notice. Every other outcome, including a
                                                // gated rejection, shows the result.
                                                phase = if (r.rejected && !r.gated) ScanPhase.NOT_SKIN else ScanPhase.RESULT
                                            } catch (e: Exception) {
                                                errorText = e.message ?: "이미지를 불러오지 못했어요."
                                                phase = ScanPhase.ERROR
                                            }
                                        }
                                    }
                                },
                                phase != ScanPhase.SCANNING &&
                                        (!useMicroscope || scopeState is MicroscopeState.Streaming)
                            )
                            Spacer(Modifier.height(10.dp))
                            OutlinedAction(
                                "🖼  사진 불러오기",
                                {
                                    // Picking is ignored during an analysis so a second classify
                                    // cannot start on top of the first.
                                    if (phase != ScanPhase.SCANNING) galleryLauncher.launch("image/*")
                                },
                                Modifier.fillMaxWidth()
                            )
                        }
                    }
                }
            }
        }
    }
}
