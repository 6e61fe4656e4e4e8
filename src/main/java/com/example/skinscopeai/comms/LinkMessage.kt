/*
 * Defines every message the two phones exchange: a handshake and role hello, camera open and stop
 * commands, preview frames, shutter and trigger requests carrying light modes, progress status,
 * result metadata with an image count, image payloads and acknowledgements.
 */
package com.example.skinscopeai.comms

import com.example.skinscopeai.core.DeviceRole
import com.example.skinscopeai.model.CaptureMode
import com.example.skinscopeai.model.SkinAnalysisResult

/** 두 폰 사이를 오가는 메시지. [LinkCodec]이 [Frame]으로 바꿔 보냅니다. */
sealed class LinkMessage {
    data class Handshake(val protocol: String, val version: Int) : LinkMessage()
    data class Hello(val role: DeviceRole) : LinkMessage()
    data object OpenCamera : LinkMessage()
    data object StopCamera : LinkMessage()
    /**
     * A plain class rather than a data class, so equals and hashCode compare references, not the
     * bytes in the array; ImagePayload below is the same.
     */
    class PreviewFrame(val bytes: ByteArray) : LinkMessage()
    data class Shutter(val lightModes: List<CaptureMode>) : LinkMessage()
    data class Trigger(val lightModes: List<CaptureMode>) : LinkMessage()
    data class Status(val text: String, val progress: Float) : LinkMessage()
    data class ResultMeta(val result: SkinAnalysisResult, val imageCount: Int) : LinkMessage()
    class ImagePayload(val index: Int, val mode: CaptureMode, val bytes: ByteArray) : LinkMessage()
    data class Ack(val ref: String) : LinkMessage()
}
