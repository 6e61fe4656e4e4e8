/*
 * Hosts the app's Compose UI: it starts remote logging, lays the content out edge to edge under
 * transparent bars, and then shows the navigation graph. The language held by the view model is
 * provided through LocalAppLanguage above the theme, so a language change recomposes everything
 * below it.
 */
package com.example.skinscopeai

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import com.example.skinscopeai.core.LocalAppLanguage
import com.example.skinscopeai.core.RemoteLog
import com.example.skinscopeai.ui.LogiScopeViewModel
import com.example.skinscopeai.ui.navigation.LogiScopeNavHost
import com.example.skinscopeai.ui.theme.SkinScopeAITheme

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Runs before setContent, so it happens ahead of any composition.
    RemoteLog.init(this)
    // Light styles draw dark system-bar icons over the transparent bars.
    enableEdgeToEdge(
      statusBarStyle = SystemBarStyle.light(
          Color.TRANSPARENT, Color.TRANSPARENT
      ),
      navigationBarStyle = SystemBarStyle.light(
          Color.TRANSPARENT, Color.TRANSPARENT
      ),
    )
    setContent {
      // Scoped to this activity, so one instance survives recomposition and configuration changes
      // and is shared with the nav host.
      val viewModel: LogiScopeViewModel = viewModel()
      // Collection pauses while the activity is below STARTED.
      val language by viewModel.languageStore.language.collectAsStateWithLifecycle()

      CompositionLocalProvider(LocalAppLanguage provides language) {
        SkinScopeAITheme {
          val navController = rememberNavController()
          LogiScopeNavHost(navController = navController, viewModel = viewModel)
        }
      }
    }
  }
}
