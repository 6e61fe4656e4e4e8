/*
 * Forwards a model name picked from a list straight to ChatViewModel.deleteModelFile, as a
 * (String) -> Unit value.
 */
package com.example.skinscopeai.ui.navigation

import com.example.skinscopeai.chat.ChatViewModel

private class DeleteModelFileFromListAction(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(modelName: String) { viewModel.deleteModelFile(modelName) }
}
