/*
 * Handles the outcome of a CameraX takePicture started by runCaptureSequence. On success or
 * failure it first turns off any brightness boost and clears the scanning flag. It then either
 * passes the photo's Uri on or puts a localized failure message into errorText.
 */
package com.example.skinscopeai.ui.screens

import android.net.Uri
import android.view.Window
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import com.example.skinscopeai.core.AppLanguage
import com.example.skinscopeai.core.Localization
import java.io.File

/** Saved-callback for the CameraX shutter. */
internal class CaptureSavedCallback(
    private val onPhotoCaptured: (Uri) -> Unit,
    private val file: File,
    private val window: Window,
    private val boosted: MutableState<Boolean>,
    private val savedBrightness: MutableState<Float>,
    private val scanning: MutableState<Boolean>,
    private val lang: AppLanguage,
    private val errorText: MutableState<String>,
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        boostBrightness(window, boosted, savedBrightness, on = false)
        scanning.value = false
        // When CameraX reports no saved Uri, it falls back to a file Uri for the same file the
        // output options were built with.
        val uri = output.savedUri ?: Uri.fromFile(file)
        onPhotoCaptured(uri)
    }

    override fun onError(exception: ImageCaptureException) {
        boostBrightness(window, boosted, savedBrightness, on = false)
        scanning.value = false
        // The text is the localized capture_failed string, then a colon, then the exception
        // message.
        errorText.value = Localization.get("capture_failed", lang) + ": ${exception.message}"
    }
}
