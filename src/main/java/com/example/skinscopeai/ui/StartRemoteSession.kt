package com.example.skinscopeai.ui

import com.example.skinscopeai.comms.DeviceLink
import com.example.skinscopeai.comms.LinkMessage

/**
 * Ask the phone to open its camera by sending [LinkMessage.OpenCamera] over the link.
 */
suspend fun startRemoteSession(link: DeviceLink) {
    // Only sends the request. This function leaves the UI state untouched.
    link.send(LinkMessage.OpenCamera)
}
