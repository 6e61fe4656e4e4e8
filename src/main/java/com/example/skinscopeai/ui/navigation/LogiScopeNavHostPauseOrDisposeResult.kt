package com.example.skinscopeai.ui.navigation

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal class LogiScopeNavHostPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * The cast throws ClassCastException when the scope is not a LifecycleOwner, and its result is
     * not kept.
     */
    override fun runPauseOrOnDisposeEffect() {
        scope as LifecycleOwner
    }
}
