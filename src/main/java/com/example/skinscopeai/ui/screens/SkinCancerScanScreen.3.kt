package com.example.skinscopeai.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.example.skinscopeai.analysis.SkinCancerClassifier
import com.example.skinscopeai.analysis.SkinCancerResult
import com.example.skinscopeai.microscope.Microscope
import com.example.skinscopeai.regula.RegulaLightController
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns false after putting the screen into the failed state. Callers must stop without setting
 * SCANNING.
 */
private fun skinCancerScanScreenEnsureClassifier(
    classifier: SkinCancerClassifier,
    errorTextDelegate: MutableState<String>,
    phaseDelegate: MutableState<ScanPhase>
): Boolean {
    if (classifier.isReady()) return true
    // Prefers the classifier's own init error and falls back to a fixed message naming the model
    // file.
    skinCancerScanScreenFail(
        errorTextDelegate,
        phaseDelegate,
        classifier.initError ?: "분류 모델을 불러오지 못했습니다 (lesion_classifier.tflite).",
    )
    return false
}

/** Result handler of the gallery picker: analyzes the picked image once the classifier is ready. */
private fun skinCancerScanScreenOnGalleryResult(
    scope: CoroutineScope,
    classifier: SkinCancerClassifier,
    errorTextDelegate: MutableState<String>,
    phaseDelegate: MutableState<ScanPhase>,
    context: Context,
    stageTextDelegate: MutableState<String>,
    progressDelegate: MutableFloatState,
    resultDelegate: MutableState<SkinCancerResult?>,
    uri: Uri?
) {
    // A null uri means the picker returned nothing, and the screen is left untouched.
    if (uri != null && skinCancerScanScreenEnsureClassifier(classifier, errorTextDelegate, phaseDelegate)) {
        phaseDelegate.value = ScanPhase.SCANNING
        scope.launch {
            skinCancerScanScreenGalleryAnalyze(
                context = context,
                uri = uri,
                stageTextDelegate = stageTextDelegate,
                progressDelegate = progressDelegate,
                classifier = classifier,
                errorTextDelegate = errorTextDelegate,
                phaseDelegate = phaseDelegate,
                resultDelegate = resultDelegate,
            )
        }
    }
}

internal fun skinCancerScanScreenStartMicroscopeScan(
    scope: CoroutineScope,
    classifier: SkinCancerClassifier,
    errorTextDelegate: MutableState<String>,
    phaseDelegate: MutableState<ScanPhase>,
    progressDelegate: MutableFloatState,
    stageTextDelegate: MutableState<String>,
    microscope: Microscope,
    resultDelegate: MutableState<SkinCancerResult?>
) {
    if (!skinCancerScanScreenEnsureClassifier(classifier, errorTextDelegate, phaseDelegate)) return
    phaseDelegate.value = ScanPhase.SCANNING
    progressDelegate.floatValue = 0.10f
    stageTextDelegate.value = "현미경 이미지 캡처 중"
    scope.launch {
        skinCancerScanScreenAnalyzePhoto(
            stageTextDelegate = stageTextDelegate,
            progressDelegate = progressDelegate,
            classifier = classifier,
            errorTextDelegate = errorTextDelegate,
            phaseDelegate = phaseDelegate,
            resultDelegate = resultDelegate,
            grabBitmap = { microscope.capture() },
            infoMicroscope = true,
        )
    }
}

private fun skinCancerScanScreenStartScan(
    scope: CoroutineScope,
    useMicroscopeDelegate: MutableState<Boolean>,
    classifier: SkinCancerClassifier,
    errorTextDelegate: MutableState<String>,
    phaseDelegate: MutableState<ScanPhase>,
    progressDelegate: MutableFloatState,
    stageTextDelegate: MutableState<String>,
    microscope: Microscope,
    resultDelegate: MutableState<SkinCancerResult?>,
    imageCaptureDelegate: MutableState<ImageCapture?>,
    context: Context
) {
    val wasmcp = useMicroscopeDelegate.value
    // The microscope path runs its own classifier check, so it must return here to avoid a second
    // capture through the camera.
    if (wasmcp) {
        skinCancerScanScreenStartMicroscopeScan(
            scope = scope,
            classifier = classifier,
            errorTextDelegate = errorTextDelegate,
            phaseDelegate = phaseDelegate,
            progressDelegate = progressDelegate,
            stageTextDelegate = stageTextDelegate,
            microscope = microscope,
            resultDelegate = resultDelegate,
        )
        return
    }
    // With no bound ImageCapture the tap is ignored: the phase stays as it was and no error text
    // is set.
    val capture = imageCaptureDelegate.value ?: return
    // The classifier is checked before the phase changes, so a failed check shows its error
    // without flashing the scanning state.
    if (!skinCancerScanScreenEnsureClassifier(classifier, errorTextDelegate, phaseDelegate)) return
    phaseDelegate.value = ScanPhase.SCANNING
    progressDelegate.floatValue = 0.10f
    stageTextDelegate.value = "촬영 중"
    // Read once before launching, so a controller that becomes ready mid-scan is not used for this
    // shot.
    val useFullLight = RegulaLightController.isReady()
    scope.launch {
        if (useFullLight) {
            RegulaLightController.requestFullWhite()
            // Gives the light time to switch to full white before the shutter fires. It runs only
            // if the controller reported ready when the scan was tapped.
            delay(350)
        }
        // The millisecond timestamp gives each shot its own file in the cache directory; nothing
        // here deletes it afterwards.
        val file = File(context.cacheDir, "skin_cancer_${System.currentTimeMillis()}.jpg")
        val output = ImageCapture.OutputFileOptions.Builder(file).build()
        capture.takePicture(
            output,
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    // The callback runs on the main executor and cannot suspend, so analysis is
                    // relaunched in the screen scope.
                    scope.launch {
                        skinCancerScanScreenAnalyzePhoto(
                            stageTextDelegate = stageTextDelegate,
                            progressDelegate = progressDelegate,
                            classifier = classifier,
                            errorTextDelegate = errorTextDelegate,
                            phaseDelegate = phaseDelegate,
                            resultDelegate = resultDelegate,
                            grabBitmap = { BitmapFactory.decodeFile(file.absolutePath) },
                            infoMicroscope = false,
                        )
                    }
                }

                override fun onError(exception: ImageCaptureException) {
                    // Some capture exceptions carry no message, so the exception's string form is
                    // shown instead.
                    skinCancerScanScreenFail(
                        errorTextDelegate,
                        phaseDelegate,
                        exception.message ?: exception.toString(),
                    )
                }
            }
        )
    }
}

internal suspend fun skinCancerScanScreenGalleryAnalyze(
    context: Context,
    uri: Uri,
    stageTextDelegate: MutableState<String>,
    progressDelegate: MutableFloatState,
    classifier: SkinCancerClassifier,
    errorTextDelegate: MutableState<String>,
    phaseDelegate: MutableState<ScanPhase>,
    resultDelegate: MutableState<SkinCancerResult?>
) {
    // The result is null if the stream cannot be opened or the data does not decode as an image.
    // Both cases land in the failure branch below.
    val bitmap = withContext(Dispatchers.IO) {
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    }
    if (bitmap == null) {
        skinCancerScanScreenFail(errorTextDelegate, phaseDelegate, "선택한 사진을 읽을 수 없습니다.")
        return
    }
    // Progress starts at 0.40 rather than the capture paths' 0.10 because loading the image is
    // already done.
    progressDelegate.floatValue = 0.40f
    stageTextDelegate.value = "갤러리 사진 분석 중"
    skinCancerScanScreenAnalyzePhoto(
        stageTextDelegate = stageTextDelegate,
        progressDelegate = progressDelegate,
        classifier = classifier,
        errorTextDelegate = errorTextDelegate,
        phaseDelegate = phaseDelegate,
        resultDelegate = resultDelegate,
        grabBitmap = { bitmap },
        infoMicroscope = false,
    )
}
