/*
 * Forwards a model name to ChatViewModel.switchModel as a one-argument callback.
 */
package com.example.skinscopeai.ui.navigation

import com.example.skinscopeai.chat.ChatViewModel

private class SwitchChatModelAction(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(modelName: String) { viewModel.switchModel(modelName) }
}
