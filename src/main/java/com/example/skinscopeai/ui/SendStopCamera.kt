/*
 * Sends the stop-camera message over the link; the message carries no data.
 */
package com.example.skinscopeai.ui

import com.example.skinscopeai.comms.DeviceLink
import com.example.skinscopeai.comms.LinkMessage

internal suspend fun sendStopCamera(link: DeviceLink) {
        link.send(LinkMessage.StopCamera)
}
