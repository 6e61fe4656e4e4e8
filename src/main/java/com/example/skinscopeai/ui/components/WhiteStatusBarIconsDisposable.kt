package com.example.skinscopeai.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

/**
 * When the white-icon effect leaves composition, switch the status bar back to the light
 * appearance (dark icons).
 */
class WhiteStatusBarIconsDisposable(private val controller: WindowInsetsControllerCompat?) : DisposableEffectResult {
    /**
     * Always restores dark icons, not whatever appearance was set before. A null controller skips
     * it.
     */
    override fun dispose() { controller?.isAppearanceLightStatusBars = true }
}
