/*
 * Exposes ChatViewModel.downloadKnowledge as a no-argument callback object.
 */
package com.example.skinscopeai.ui.navigation

import com.example.skinscopeai.chat.ChatViewModel

private class DownloadKnowledgeAction(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() { viewModel.downloadKnowledge() }
}
