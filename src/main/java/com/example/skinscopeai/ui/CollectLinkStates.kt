/*
 * Copies each link state into the view model's UI state until collection ends.
 */
package com.example.skinscopeai.ui

import com.example.skinscopeai.comms.DeviceLink

internal suspend fun collectLinkStates(viewModel: LogiScopeViewModel, newLink: DeviceLink) {
        newLink.state.collect(LinkStateCollector(viewModel))
}
