package com.example.skinscopeai.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lambda-memoization class for Components.
 *
 * Holds the singleton composable lambdas so they are reused between compositions.
 */
@Suppress("unused")
internal object `ComposableSingletons$ComponentsKt` {
  /**
   * Padding of 9 dp sideways and 6 dp vertically surrounds the 13 sp glyph.
   */
  internal val `lambda$-2004391923`: @Composable () -> Unit = {
      Text(
          "⚙️",
          fontSize = 13.sp,
          modifier = Modifier.padding(horizontal = 9.dp, vertical = 6.dp)
      )
  }

  /**
   * Empty body: this lambda draws nothing in its column.
   */
  internal val `lambda$1252340722`: @Composable ColumnScope.() -> Unit = {
  }

  /**
   * The fixed 40 dp box keeps the chevron centred, whatever size it draws.
   */
  internal val `lambda$-1716976689`: @Composable () -> Unit = {
      Box(contentAlignment = Alignment.Center, modifier = Modifier.size(40.dp)) {
        BackChevron(Color.White)
      }
  }
}
