package com.example.skinscopeai.camera

import com.example.skinscopeai.model.CapturedImage
import kotlinx.coroutines.flow.StateFlow

/** Abstraction over the skin-imaging source. */
interface CameraSource {
    /**
     * Being a StateFlow, collectors receive the latest connection state as soon as they subscribe.
     */
    val connectionState: StateFlow<CameraConnectionState>
    suspend fun connect()
    suspend fun disconnect()
    /** Captures images, reporting progress through [onProgress]. */
    suspend fun capture(onProgress: (Float) -> Unit = {}): List<CapturedImage>
}
