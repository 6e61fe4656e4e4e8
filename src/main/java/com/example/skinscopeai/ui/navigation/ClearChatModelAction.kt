/*
 * Wraps ChatViewModel.clearModel as a no-argument function value for use as a callback.
 */
package com.example.skinscopeai.ui.navigation

import com.example.skinscopeai.chat.ChatViewModel

private class ClearChatModelAction(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() { viewModel.clearModel() }
}
