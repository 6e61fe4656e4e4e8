/*
 * Handles the result of a CameraX photo save into the given file. On success it launches analysis
 * of the saved JPEG in the supplied scope. On failure it reports the error through failScan. In
 * both cases the Regula lights are turned off first when lightOn is true.
 */
package com.example.skinscopeai.ui.screens

import android.content.Context

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.example.skinscopeai.analysis.SkinCancerClassifier
import com.example.skinscopeai.analysis.SkinCancerResult
import com.example.skinscopeai.regula.RegulaLightController

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SavedPhotoCallback(
    private val lightOn: Boolean,
    private val scope: CoroutineScope,
    private val file: File,
    private val context: Context,
    private val stageText: MutableState<String>,
    private val progress: MutableFloatState,
    private val classifier: SkinCancerClassifier,
    private val errorText: MutableState<String?>,
    private val phase: MutableState<ScanPhase>,
    private val result: MutableState<SkinCancerResult?>
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(
        output: ImageCapture.OutputFileResults
    ) {
        if (lightOn) {
            RegulaLightController.turnOffAll()
        }
        // onImageSaved is not a suspend function, so the suspending analysis runs in a coroutine
        // on the supplied scope, started only after CameraX reports the file written.
        scope.launch {
            analyzeSavedPhoto(
                file = file,
                context = context,
                stageText = stageText,
                progress = progress,
                classifier = classifier,
                errorText = errorText,
                phase = phase,
                result = result
            )
        }
    }

    override fun onError(exception: ImageCaptureException) {
        if (lightOn) {
            RegulaLightController.turnOffAll()
        }
        // If the exception has no message, a fixed fallback text is shown instead.
        failScan(
            errorText,
            phase,
            exception.message ?: "촬영에 실패했습니다."
        )
    }
}
