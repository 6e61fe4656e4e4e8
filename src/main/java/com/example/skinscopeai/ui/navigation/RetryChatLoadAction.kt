/*
 * Adapts ChatViewModel.retryLoad into a no-argument callback object.
 */
package com.example.skinscopeai.ui.navigation

import com.example.skinscopeai.chat.ChatViewModel

private class RetryChatLoadAction(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() { viewModel.retryLoad() }
}
