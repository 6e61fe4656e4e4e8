/*
 * Starts the link in the given role, suspending until the link's start call returns.
 */
package com.example.skinscopeai.ui

import com.example.skinscopeai.comms.DeviceLink
import com.example.skinscopeai.core.DeviceRole

internal suspend fun startDeviceLink(link: DeviceLink, role: DeviceRole) {
        link.start(role)
}
