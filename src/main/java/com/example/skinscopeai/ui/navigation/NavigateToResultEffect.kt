/*
 * Once the UI state holds a non-null result, navigates to the "result" route and clears the
 * preview screen from the back stack.
 */
package com.example.skinscopeai.ui.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.example.skinscopeai.ui.LogiScopeUiState
import kotlinx.coroutines.CoroutineScope

private class NavigateToResultEffect(
    private val navController: NavHostController,
    private val state: State<LogiScopeUiState>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (state.value.result != null) {
            navController.navigate("result") {
                // With inclusive = true, remotePreview itself is removed as well, so the stack
                // home, remotePreview becomes home, result, and Back skips the preview.
                popUpTo("remotePreview") { inclusive = true }
            }
        }
    }
}
