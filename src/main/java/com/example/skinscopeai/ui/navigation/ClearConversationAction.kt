/*
 * Adapts ChatViewModel.clearConversation into a plain () -> Unit callback object.
 */
package com.example.skinscopeai.ui.navigation

import com.example.skinscopeai.chat.ChatViewModel

private class ClearConversationAction(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() { viewModel.clearConversation() }
}
