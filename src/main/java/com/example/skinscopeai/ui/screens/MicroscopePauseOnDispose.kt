package com.example.skinscopeai.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.example.skinscopeai.microscope.Microscope

/**
 * Returned from a DisposableEffect, so leaving composition pauses the microscope.
 */
class MicroscopePauseOnDispose(
    private val microscope: Microscope
) : DisposableEffectResult {
    override fun dispose() {
        microscope.pause()
    }
}
