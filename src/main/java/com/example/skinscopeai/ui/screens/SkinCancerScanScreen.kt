package com.example.skinscopeai.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.ImageCapture
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.content.ContextCompat
import com.example.skinscopeai.analysis.SkinCancerClassifier
import com.example.skinscopeai.analysis.SkinCancerResult
import com.example.skinscopeai.core.RemoteLog
import com.example.skinscopeai.ui.components.PremiumBackground

/**
 * Skin-cancer scan screen with microscope, camera and gallery input.
 */
@Composable
fun SkinCancerScanScreen(
    onBack: () -> Unit,
    onConsultChat: (SkinCancerResult) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Built once per screen instance, not on every recomposition.
    val classifier = remember { SkinCancerClassifier(context) }
    val microscopeConn = rememberMicroscope()
    val scopeSetup = microscopeConn.link
    val micro = microscopeConn.device
    val connectMicroscope = microscopeConn.connect
    // Let go of the microscope when the screen leaves.
    DisposableEffect(micro) {
        onDispose { micro.release() }
    }
    val microState = micro.state.collectAsState()
    val microFrame = micro.frame.collectAsState()
    // Start on the microscope if it is already linked; the phone camera otherwise.
    val useMicroscope = remember { mutableStateOf(micro.linked.value) }

    // Already linked → connect to the microscope right away.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once and reads only the starting choice; switching sources
        // later never connects here.
        if (useMicroscope.value) {
            RemoteLog.log("scan", "microscope already linked, using it ($scopeSetup)")
            connectMicroscope()
        }
    }

    // Read once on first composition; later changes come only from the permission launcher's
    // result.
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

    val imageCapture = remember { mutableStateOf<ImageCapture?>(null) }
    val phase = remember { mutableStateOf(ScanPhase.IDLE) }
    val classifyProgress = remember { mutableFloatStateOf(0f) }
    val scanStage = remember { mutableStateOf("") }
    val scanResult = remember { mutableStateOf<SkinCancerResult?>(null) }
    val scanError = remember { mutableStateOf<String?>(null) }

    val infinite = rememberInfiniteTransition(label = "pulse")
    // Scale swings 0.95 → 1.05 → 0.95, so one full breath takes 3000 ms.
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
    // Climbs linearly from 0 to 48 every 1600 ms, then jumps straight back to 0.
    val dashPhase = infinite.animateFloat(
        initialValue = 0f,
        targetValue = 48f,
        animationSpec = infiniteRepeatable(
            tween(1600, easing = LinearEasing),
            RepeatMode.Restart,
        ),
        label = "sweep",
    )

    // PickVisualMedia hands back a null uri when the picker is cancelled, and that null is passed
    // on as is.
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
        // micro restarts the collector.
        micro.shutter.collect {
            val frame = micro.freezeFrame()
            // Only a non-null, valid frozen frame is classified. Otherwise the error is shown and
            // the phase drops back to IDLE, so a bad press never leaves the screen stuck mid-scan.
            if (frame != null && frame.isValid()) {
                RemoteLog.log("scan", "scope_capture")
                // A shutter capture always comes from the microscope, so the source switches to it
                // even if the phone camera was showing.
                useMicroscope.value = true
                lockInAndScan(scope, classifier, frame, phase, scanError, scanResult, scanStage, classifyProgress)
            } else {
                RemoteLog.log("scan", "scope_capture rejected: no_valid_frame")
                scanError.value = "Couldn't grab a clear image — try again"
                phase.value = ScanPhase.IDLE
            }
        }
    }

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

private const val LIGHT_SETTLE_MS = 350L
