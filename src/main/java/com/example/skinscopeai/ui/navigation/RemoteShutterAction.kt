/*
 * Wraps LogiScopeViewModel.remoteShutter as a () -> Unit value for a callback.
 */
package com.example.skinscopeai.ui.navigation

import com.example.skinscopeai.ui.LogiScopeViewModel

private class RemoteShutterAction(private val viewModel: LogiScopeViewModel) : () -> Unit {
    override fun invoke() { viewModel.remoteShutter() }
}
