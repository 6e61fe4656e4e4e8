/*
 * Wraps ChatViewModel.ensureLoaded so that a caller can trigger it as () -> Unit.
 */
package com.example.skinscopeai.ui.navigation

import com.example.skinscopeai.chat.ChatViewModel

private class EnsureChatLoadedAction(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() { viewModel.ensureLoaded() }
}
