package com.example.skinscopeai.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

/** Shuts down the capture executor on dispose. */
internal class CaptureExecutorDisposable(
    private val executor: ExecutorService,
) : DisposableEffectResult {
    /**
     * shutdown lets queued tasks finish but rejects any new ones.
     */
    override fun dispose() {
        executor.shutdown()
    }
}
