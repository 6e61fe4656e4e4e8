package com.example.skinscopeai.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.example.skinscopeai.analysis.SkinCancerClassifier
import com.example.skinscopeai.analysis.SkinCancerResult
import com.example.skinscopeai.util.decodeUpright

/** 갤러리 사진을 디코딩해 분석합니다. */
suspend fun analyzeGalleryPhoto(
    context: Context,
    uri: Uri,
    stageText: MutableState<String>,
    progress: MutableFloatState,
    classifier: SkinCancerClassifier,
    errorText: MutableState<String?>,
    phase: MutableState<ScanPhase>,
    result: MutableState<SkinCancerResult?>
) {
    // Decoding is passed as a lambda, so analyzePhoto decides when it runs. fromCamera is false
    // here, unlike the saved-capture path: a gallery photo was not framed in the guide circle.
    analyzePhoto(
        stageText = stageText,
        progress = progress,
        classifier = classifier,
        errorText = errorText,
        phase = phase,
        result = result,
        decode = { decodeUpright(context, uri) },
        fromCamera = false
    )
}
