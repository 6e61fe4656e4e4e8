package com.example.skinscopeai.ui

import com.example.skinscopeai.comms.DeviceLink
import com.example.skinscopeai.comms.LinkMessage
import com.example.skinscopeai.model.CaptureMode

/**
 * Tell the phone to capture an image for every [CaptureMode].
 */
suspend fun triggerRemoteCapture(link: DeviceLink) {
    // Every CaptureMode entry is requested in one message, in declaration order.
    link.send(LinkMessage.Trigger(CaptureMode.entries.toList()))
}
