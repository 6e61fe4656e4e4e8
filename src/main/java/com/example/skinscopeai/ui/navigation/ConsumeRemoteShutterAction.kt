/*
 * Lets a caller trigger LogiScopeViewModel.consumeRemoteShutter through a no-argument function
 * value.
 */
package com.example.skinscopeai.ui.navigation

import com.example.skinscopeai.ui.LogiScopeViewModel

private class ConsumeRemoteShutterAction(private val viewModel: LogiScopeViewModel) : () -> Unit {
    override fun invoke() { viewModel.consumeRemoteShutter() }
}
