/*
 * Runs the shared photo analysis on a JPEG that CameraX saved to a file. It decodes the image
 * upright through a file Uri and flags the photo as a camera capture.
 */
package com.example.skinscopeai.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.example.skinscopeai.analysis.SkinCancerClassifier
import com.example.skinscopeai.analysis.SkinCancerResult
import com.example.skinscopeai.util.decodeUpright

import java.io.File

/** CameraX JPEG 파일을 디코딩해 분석한 뒤 임시 파일을 삭제합니다. */
suspend fun analyzeSavedPhoto(
    file: File,
    context: Context,
    stageText: MutableState<String>,
    progress: MutableFloatState,
    classifier: SkinCancerClassifier,
    errorText: MutableState<String?>,
    phase: MutableState<ScanPhase>,
    result: MutableState<SkinCancerResult?>
) {
    analyzePhoto(
        stageText = stageText,
        progress = progress,
        classifier = classifier,
        errorText = errorText,
        phase = phase,
        result = result,
        decode = {
            decodeUpright(context, Uri.fromFile(file))
        },
        fromCamera = true
    ).also {
        // also runs only when analyzePhoto returns normally. If it throws, the temporary file is
        // not deleted.
        file.delete()
    }
}
