package com.example.skinscopeai.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.example.skinscopeai.analysis.SkinCancerResult

/**
 * A no-argument callback that clears scan state through resetScan. It behaves the same as
 * RescanAction and NotSkinRetakeAction.
 */
class ErrorRetryAction(
    private val phase: MutableState<ScanPhase>,
    private val progress: MutableFloatState,
    private val stageText: MutableState<String>,
    private val result: MutableState<SkinCancerResult?>,
    private val errorText: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        resetScan(
            phase = phase,
            progress = progress,
            stageText = stageText,
            result = result,
            errorText = errorText
        )
    }
}
