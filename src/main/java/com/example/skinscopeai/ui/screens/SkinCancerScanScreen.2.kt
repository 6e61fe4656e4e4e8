package com.example.skinscopeai.ui.screens

import android.graphics.Bitmap
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.example.skinscopeai.analysis.SkinCancerClassifier
import com.example.skinscopeai.analysis.SkinCancerResult
import com.example.skinscopeai.analysis.SkinGate
import com.example.skinscopeai.analysis.SkinImageGate
import com.example.skinscopeai.microscope.MicroscopeState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun SkinCancerScanScreen() {
    val context = LocalContext.current
    // remember keeps one classifier across recompositions instead of building one on every frame.
    val classifier = remember { SkinCancerClassifier(context) }
    val cameraProviderFuture = remember { ProcessCameraProvider.getInstance(context) }

    // Microscope is opt-in: a plain phone camera is the default.
    var useMicroscope by remember { mutableStateOf(false) }

    var hasPermission by remember { mutableStateOf(false) }
    var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }
    var phase by remember { mutableStateOf(ScanPhase.IDLE) }
    var progress by remember { mutableFloatStateOf(0f) }
    var stageText by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<SkinCancerResult?>(null) }
    var errorText by remember { mutableStateOf<String?>(null) }

    // USB microscope connection state and its latest frame.
    var scopeState by remember { mutableStateOf<MicroscopeState>(MicroscopeState.Unavailable) }
    var scopeFrame by remember { mutableStateOf<Bitmap?>(null) }

    val infinite = rememberInfiniteTransition(label = "scan")
    val pulseScale by infinite.animateFloat(
        initialValue = 1f, targetValue = 1.22f,
        animationSpec = infiniteRepeatable(tween(1400), RepeatMode.Reverse), label = "pulse"
    )
    val guideGlow by infinite.animateFloat(
        initialValue = 0.6f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1500), RepeatMode.Reverse), label = "glow"
    )
    // Restart mode makes the sweep run from 0 to 1 and then jump back to 0 instead of reversing.
    val sweepY by infinite.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2200), RepeatMode.Restart), label = "sweep"
    )
    // Linear easing moves the dash offset at a steady rate.
    val dashPhase by infinite.animateFloat(
        initialValue = 0f, targetValue = 60f,
        animationSpec = infiniteRepeatable(tween(1800, easing = LinearEasing), RepeatMode.Restart), label = "dash"
    )

    // Clears the result and error so a new scan starts from IDLE. Camera and microscope state are
    // left as they are.
    fun reset() {
        phase = ScanPhase.IDLE
        progress = 0f
        stageText = ""
        result = null
        errorText = null
    }

    // Leaves progress and stageText at the stage that failed.
    fun fail(message: String) {
        errorText = message
        phase = ScanPhase.ERROR
    }

    // Progress steps through 0.30, 0.55, 0.80 and 1.0. A null from load ends the scan as an error.
    suspend fun analyzePhoto(load: () -> Bitmap?, fromCamera: Boolean) {
        stageText = "사진 불러오는 중"
        progress = 0.30f
        // Both load and crop are heavy pixel work — keep them off the main thread.
        val bitmap = withContext(Dispatchers.IO) {
            val loaded = load()
            if (loaded == null) null
            else classifier.centreCrop(loaded, fromCamera).also { cropped ->
                if (cropped !== loaded) loaded.recycle()   // free the full-size source
            }
        }
        if (bitmap == null) { fail("사진을 읽지 못했습니다."); return }

        stageText = "피부 영역 확인 중"
        progress = 0.55f
        val gate = withContext(Dispatchers.Default) { SkinImageGate.inspect(bitmap) }
        // Only a NOT_SKIN verdict stops the scan here; any other gate result goes on to
        // classification. Progress stays at 0.55 and no error text is set.
        if (gate == SkinGate.NOT_SKIN) {
            phase = ScanPhase.NOT_SKIN
            return
        }

        stageText = "AI 병변 분류 중"
        progress = 0.80f
        // A classifier error is reported as a failed scan rather than thrown.
        val classification = withContext(Dispatchers.Default) {
            runCatching { classifier.classify(bitmap) }.getOrNull()
        }
        // The bar reaches 1.0 before the null check, so it also shows full on a failed
        // classification.
        progress = 1.0f
        if (classification == null) {
            fail("분류에 실패했습니다. 다시 시도해 주세요.")
            return
        }
        result = classification
        phase = ScanPhase.RESULT
    }
}
