/*
 * Holds the five scan state holders and is itself a () -> Unit, so one instance can be passed
 * wherever a plain callback is expected. Invoking it forwards all five holders to resetScan by
 * name.
 */
package com.example.skinscopeai.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.example.skinscopeai.analysis.SkinCancerResult

/**
 * A no-argument callback that clears scan state through resetScan, so that a new scan can start.
 * The result's rescan, the not-skin retake and the error retry buttons all use it.
 */
class RescanAction(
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
