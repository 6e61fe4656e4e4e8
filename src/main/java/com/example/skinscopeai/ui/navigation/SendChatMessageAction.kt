/*
 * Passes the given message text straight to ChatViewModel.sendMessage as a (String) -> Unit value.
 */
package com.example.skinscopeai.ui.navigation

import com.example.skinscopeai.chat.ChatViewModel

private class SendChatMessageAction(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(message: String) { viewModel.sendMessage(message) }
}
