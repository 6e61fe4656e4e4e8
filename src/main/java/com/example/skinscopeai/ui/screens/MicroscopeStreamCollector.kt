/*
 * Turns each Unit emission from a flow into an attempt to start a microscope scan, passing the
 * shared Compose states and scope on to startMicroscopeScan. The emitted value carries no data, so
 * only the current state values decide whether a scan starts.
 */
package com.example.skinscopeai.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.example.skinscopeai.analysis.SkinCancerClassifier
import com.example.skinscopeai.analysis.SkinCancerResult
import com.example.skinscopeai.microscope.Microscope
import com.example.skinscopeai.microscope.MicroscopeState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class MicroscopeStreamCollector(
    private val microscope: Microscope,
    private val useMicroscope: MutableState<Boolean>,
    private val phase: MutableState<ScanPhase>,
    private val scope: CoroutineScope,
    private val classifier: SkinCancerClassifier,
    private val errorText: MutableState<String?>,
    private val progress: MutableFloatState,
    private val stageText: MutableState<String>,
    private val result: MutableState<SkinCancerResult?>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // All three checks must hold: the microscope toggle is on, the phase is IDLE, and the
        // device reports Streaming. Otherwise the emission is ignored, so emissions that arrive
        // while the phase is not IDLE start nothing.
        if (useMicroscope.value &&
            phase.value == ScanPhase.IDLE &&
            microscope.state.value is MicroscopeState.Streaming
        ) {
            startMicroscopeScan(
                scope = scope,
                microscope = microscope,
                classifier = classifier,
                phase = phase,
                progress = progress,
                stageText = stageText,
                result = result,
                errorText = errorText
            )
        }
    }
}
