/*
 * Suspends while the link's incoming flow runs, passing every received message and the role to the
 * view model.
 */
package com.example.skinscopeai.ui

import com.example.skinscopeai.comms.DeviceLink
import com.example.skinscopeai.core.DeviceRole

internal suspend fun collectIncomingMessages(
        viewModel: LogiScopeViewModel,
        newLink: DeviceLink,
        role: DeviceRole,
) {
        newLink.incoming.collect(IncomingMessageCollector(viewModel, role))
}
