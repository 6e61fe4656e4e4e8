/*
 * Pops one back-stack entry when the observed UI state shows that no remote session is active.
 */
package com.example.skinscopeai.ui.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.example.skinscopeai.ui.LogiScopeUiState
import kotlinx.coroutines.CoroutineScope

private class ExitWhenRemoteInactiveEffect(
    private val navController: NavHostController,
    private val state: State<LogiScopeUiState>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The state is read only at the moment of invocation, so a later change needs another
        // invocation to take effect.
        if (!state.value.remoteSessionActive) navController.popBackStack()
    }
}
