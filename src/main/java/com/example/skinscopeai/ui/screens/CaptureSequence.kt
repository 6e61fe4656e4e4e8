/*
 * Runs one camera shot. It boosts screen brightness for the front camera, then plays a 1.6-second
 * linear scan sweep from 0 to 1. After that it sets auto flash for a back camera that has a torch,
 * ticks haptics and asks CameraX to save the picture to the file. The result arrives later on the
 * main executor through CaptureSavedCallback, which restores brightness and clears scanning.
 */
package com.example.skinscopeai.ui.screens

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.Window
import androidx.camera.core.ImageCapture
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.example.skinscopeai.core.AppLanguage
import com.example.skinscopeai.util.Haptics
import java.io.File

internal suspend fun runCaptureSequence(
    scanAnim: Animatable<Float, AnimationVector1D>,
    capture: ImageCapture,
    view: View,
    file: File,
    context: Context,
    useFrontCamera: MutableState<Boolean>,
    window: Window,
    boosted: MutableState<Boolean>,
    savedBrightness: MutableState<Float>,
    hasTorch: MutableState<Boolean>,
    onPhotoCaptured: (Uri) -> Unit,
    scanning: MutableState<Boolean>,
    lang: AppLanguage,
    errorText: MutableState<String>,
) {
    if (useFrontCamera.value) {
        boostBrightness(window, boosted, savedBrightness, on = true)
    }
    // Snapping to 0 restarts the sweep from the beginning, even if a previous run left it at 1.
    scanAnim.snapTo(0f)
    // This call suspends until the sweep ends, so the shot is taken only after the full 1600 ms.
    // If the coroutine is cancelled first, no picture is taken.
    scanAnim.animateTo(
        1f,
        tween(durationMillis = 1600, easing = LinearEasing),
    )
    if (!useFrontCamera.value && hasTorch.value) {
        capture.setFlashMode(ImageCapture.FLASH_MODE_AUTO)
    }
    Haptics.tick(view)
    // takePicture returns at once, and scanning stays true until the callback clears it.
    capture.takePicture(
        ImageCapture.OutputFileOptions.Builder(file).build(),
        ContextCompat.getMainExecutor(context),
        CaptureSavedCallback(
            onPhotoCaptured, file, window, boosted, savedBrightness,
            scanning, lang, errorText,
        ),
    )
}
