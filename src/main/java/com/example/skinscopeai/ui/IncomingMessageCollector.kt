/*
 * Flow collector that forwards each incoming link message, tagged with the role fixed at
 * construction, to the view model's handler.
 */
package com.example.skinscopeai.ui

import com.example.skinscopeai.comms.LinkMessage
import com.example.skinscopeai.core.DeviceRole
import kotlinx.coroutines.flow.FlowCollector

internal class IncomingMessageCollector(
        private val viewModel: LogiScopeViewModel,
        private val role: DeviceRole,
) : FlowCollector<LinkMessage> {
        override suspend fun emit(value: LinkMessage) {
                viewModel.handleIncoming(role, value)
        }
}
