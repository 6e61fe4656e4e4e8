/*
 * Wraps the given JPEG bytes in a preview-frame message and sends it over the link.
 */
package com.example.skinscopeai.ui

import com.example.skinscopeai.comms.DeviceLink
import com.example.skinscopeai.comms.LinkMessage

internal suspend fun sendPreviewFrame(link: DeviceLink, jpeg: ByteArray) {
        link.send(
                LinkMessage.PreviewFrame(
                        bytes = jpeg,
                ),
        )
}
