/*
 * Writes each emitted link state into the view model's UI state.
 */
package com.example.skinscopeai.ui

import com.example.skinscopeai.comms.LinkState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class LinkStateCollector(
        private val viewModel: LogiScopeViewModel,
) : FlowCollector<LinkState> {
        override suspend fun emit(value: LinkState) {
                // update retries on concurrent writes, so other UI state fields changed meanwhile
                // are kept.
                viewModel._uiState.update { it.copy(linkState = value) }
        }
}
