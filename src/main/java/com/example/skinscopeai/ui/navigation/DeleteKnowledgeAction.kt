/*
 * Exposes ChatViewModel.deleteKnowledge as a () -> Unit value, usable wherever a callback is
 * expected.
 */
package com.example.skinscopeai.ui.navigation

import com.example.skinscopeai.chat.ChatViewModel

private class DeleteKnowledgeAction(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() { viewModel.deleteKnowledge() }
}
