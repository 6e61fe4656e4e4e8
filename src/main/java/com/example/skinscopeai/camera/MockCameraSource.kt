/*
 * Simulates a camera without hardware. connect passes the shared connection state through
 * CONNECTING to CONNECTED after a short pause, and disconnect resets it at once. capture works
 * through the fixed sample frames one at a time, pausing for each, and reports the fraction done
 * after every frame. It does not check the connection state.
 */
package com.example.skinscopeai.camera

import com.example.skinscopeai.data.SampleData
import com.example.skinscopeai.model.CapturedImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Simulated camera that serves the frames from [SampleData.captureSet].
 */
class MockCameraSource : CameraSource {

    private val _connectionState = MutableStateFlow(CameraConnectionState.DISCONNECTED)
    /**
     * Read-only view so that only connect and disconnect change the state.
     */
    override val connectionState: StateFlow<CameraConnectionState> = _connectionState.asStateFlow()

    override suspend fun connect() {
        _connectionState.value = CameraConnectionState.CONNECTING
        delay(600) // simulate the connection handshake
        _connectionState.value = CameraConnectionState.CONNECTED
    }

    override suspend fun disconnect() {
        _connectionState.value = CameraConnectionState.DISCONNECTED
    }

    override suspend fun capture(onProgress: (Float) -> Unit): List<CapturedImage> {
        val frames = SampleData.captureSet
        frames.forEachIndexed { index, _ ->
            delay(450) // simulate each frame transfer
            // With four frames the callback gets 0.25, 0.5, 0.75 and then 1.0; an empty set gives
            // no progress calls and returns an empty list.
            onProgress((index + 1).toFloat() / frames.size)
        }
        return frames
    }
}
