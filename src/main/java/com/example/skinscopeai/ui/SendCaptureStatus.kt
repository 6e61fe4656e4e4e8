/*
 * Sends a capture-in-progress status message over the link.
 */
package com.example.skinscopeai.ui

import com.example.skinscopeai.comms.DeviceLink
import com.example.skinscopeai.comms.LinkMessage

internal suspend fun sendCaptureStatus(link: DeviceLink, progress: Float) {
        // Progress is halved before sending, so input 1.0 reports 0.5 and 0.4 reports 0.2.
        link.send(
                LinkMessage.Status(
                        text =
                                "멀티스펙트럼 촬영 중…",
                        progress = progress * 0.5f,
                ),
        )
}
