/*
 * Undoes a screen-brightness boost when its DisposableEffect is disposed, using the boosted flag
 * and saved brightness that boostBrightness shares with the capture code.
 */
package com.example.skinscopeai.ui.screens

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Disposable returned by the boost-restore DisposableEffect. */
internal class BoostRestoreDisposable(
    private val boosted: MutableState<Boolean>,
    private val window: Window,
    private val savedBrightness: MutableState<Float>,
) : DisposableEffectResult {
    override fun dispose() {
        // Restores only while a boost is still on, so it does not repeat a restore the capture
        // callback already made.
        if (boosted.value) {
            boostBrightness(window, boosted, savedBrightness, on = false)
        }
    }
}
