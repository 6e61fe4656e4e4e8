/*
 * Reads the UI state once per call and navigates to the remote-capture route only when a remote
 * session is active.
 */
package com.example.skinscopeai.ui.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.example.skinscopeai.ui.LogiScopeUiState

internal suspend fun remoteSessionNavigate(
    navController: NavHostController,
    state: State<LogiScopeUiState>,
) {
    if (state.value.remoteSessionActive) {
        navController.navigate(Routes.REMOTE_CAPTURE)
    }
}
