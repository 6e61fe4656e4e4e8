package com.example.skinscopeai.ui

import com.example.skinscopeai.comms.DeviceLink
import com.example.skinscopeai.comms.LinkState
import kotlinx.coroutines.flow.update

/**
 * Stop the phone link, then put the link part of the UI state back to idle.
 */
suspend fun LogiScopeViewModel.stopLink(link: DeviceLink) {
    // The link is stopped before the state reset, so the UI shows idle only after stop returns.
    link.stop()
    _uiState.update {
        it.copy(
            linkState = LinkState.IDLE,
            linkStatusText = null,
            remoteSessionActive = false,
            isRemoteStreaming = false,
            remoteShutterRequested = false
        )
    }
}
