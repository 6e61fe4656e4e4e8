/*
 * Calls microscope.pause() each time its DisposableEffect is disposed, which happens on leaving
 * composition and before re-running for changed keys.
 */
package com.example.skinscopeai.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.example.skinscopeai.microscope.Microscope

/** Disposable returned by the microscope pause DisposableEffect. */
internal class MicroscopePauseDisposable(
    private val microscope: Microscope,
) : DisposableEffectResult {
    override fun dispose() {
        microscope.pause()
    }
}
