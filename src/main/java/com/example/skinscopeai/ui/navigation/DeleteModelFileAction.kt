/*
 * Adapts ChatViewModel.deleteModelFile to a one-argument callback and passes the model name
 * through unchanged.
 */
package com.example.skinscopeai.ui.navigation

import com.example.skinscopeai.chat.ChatViewModel

private class DeleteModelFileAction(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(modelName: String) { viewModel.deleteModelFile(modelName) }
}
