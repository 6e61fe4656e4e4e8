/*
 * Sends a shutter command listing every capture mode, in declaration order, as the light modes to
 * use.
 */
package com.example.skinscopeai.ui

import com.example.skinscopeai.comms.DeviceLink
import com.example.skinscopeai.comms.LinkMessage
import com.example.skinscopeai.model.CaptureMode

internal suspend fun sendShutter(link: DeviceLink) {
        link.send(LinkMessage.Shutter(lightModes = CaptureMode.entries.toList()))
}
