/*
 * Gives a resume/pause lifecycle effect its required pause-or-dispose result, so that the effect
 * can end without undoing any resumed work.
 */
package com.example.skinscopeai.ui.navigation

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal class LogiScopeNavHostPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    /** Nothing runs on pause or dispose. */
    override fun runPauseOrOnDisposeEffect() {
    }
}
