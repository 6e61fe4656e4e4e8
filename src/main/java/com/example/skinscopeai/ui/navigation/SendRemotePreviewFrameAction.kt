/*
 * Forwards the bytes of each preview frame to LogiScopeViewModel.sendRemotePreviewFrame through a
 * (ByteArray) -> Unit callback.
 */
package com.example.skinscopeai.ui.navigation

import com.example.skinscopeai.ui.LogiScopeViewModel

private class SendRemotePreviewFrameAction(private val viewModel: LogiScopeViewModel) : (ByteArray) -> Unit {
    override fun invoke(frame: ByteArray) { viewModel.sendRemotePreviewFrame(frame) }
}
