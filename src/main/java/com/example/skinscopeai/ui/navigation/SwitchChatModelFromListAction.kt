/*
 * Sends a model name chosen from a list straight to ChatViewModel.switchModel through a (String)
 * -> Unit value.
 */
package com.example.skinscopeai.ui.navigation

import com.example.skinscopeai.chat.ChatViewModel

private class SwitchChatModelFromListAction(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(modelName: String) { viewModel.switchModel(modelName) }
}
