/*
 * Pops the navigation back stack unconditionally on each invocation, so two invocations pop two
 * entries.
 */
package com.example.skinscopeai.ui.navigation

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

private class PopBackStackEffect(private val navController: NavHostController) {
    suspend operator fun invoke(scope: CoroutineScope) {
        navController.popBackStack()
    }
}
