/*
 * Receives each shutter signal from a Unit flow. Only while the microscope toggle is on, it hands
 * the shot to shootMicroscope together with the shared scanning, shooting and error state. Signals
 * that arrive while the toggle is off are ignored by this collector.
 */
package com.example.skinscopeai.ui.screens

import android.content.Context
import android.net.Uri
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.skinscopeai.core.AppLanguage
import com.example.skinscopeai.microscope.Microscope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Collects shutter signals and shoots the microscope when it is in use. */
internal class CaptureShutterCollector(
    private val useMicroscope: MutableState<Boolean>,
    private val microscope: Microscope,
    private val view: View,
    private val scope: CoroutineScope,
    private val scanning: MutableState<Boolean>,
    private val scopeShooting: MutableState<Boolean>,
    private val errorText: MutableState<String>,
    private val context: Context,
    private val lang: AppLanguage,
    private val latestOnPhotoCaptured: State<(Uri) -> Unit>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // useMicroscope is read at each emission rather than at construction, so flipping the
        // toggle takes effect on the next signal.
        if (useMicroscope.value) {
            shootMicroscope(
                microscope, view, scope, scanning, scopeShooting, errorText,
                context, lang, latestOnPhotoCaptured,
            )
        }
    }
}
