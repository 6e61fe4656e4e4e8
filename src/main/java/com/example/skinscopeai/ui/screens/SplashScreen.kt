/*
 * Shows a full-screen ivory splash with a centered icon and a bottom tagline, then reports
 * completion through a callback after a fixed timed sequence. One coroutine drives the tagline's
 * alpha Animatable from 0 to 1, and the Text reads its value, so the fade shows as recomposition.
 * Leaving the screen is up to the caller's onFinished.
 */
package com.example.skinscopeai.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.skinscopeai.R
import com.example.skinscopeai.ui.theme.brandIvory
import com.example.skinscopeai.ui.theme.brandMuted
import kotlinx.coroutines.delay

/**
 * Short branded splash — centered icon on ivory with a footer tagline at the bottom center:
 * fades the tagline in, holds briefly, then calls [onFinished].
 */
@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // Footer tagline fades in after a brief delay.
    val tagAlpha = remember { Animatable(0f) }
    // Keyed on Unit, so the sequence runs once when the splash enters composition; if it leaves
    // composition early, the coroutine is cancelled and onFinished is not called.
    LaunchedEffect(Unit) {
        delay(150)
        // animateTo suspends until the fade ends, so the hold below starts only at full opacity.
        tagAlpha.animateTo(1f, tween(500))
        delay(800)
        // Reached about 150 + 500 + 800 = 1450 ms after the splash first appears.
        onFinished()
    }

    // The icon uses the Box's center alignment, while the tagline overrides it with its own
    // BottomCenter alignment.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(brandIvory),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.splash_icon),
            contentDescription = "SKIN CHECK",
            modifier =
                Modifier
                    .size(288.dp),
        )

        // Tagline pinned above the navigation bar
        Text(
            text = "On-device skin analysis",
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(bottom = 28.dp)
                    .alpha(tagAlpha.value),
            color = brandMuted,
            fontSize = 12.sp,
            letterSpacing = 0.4.sp,
        )
    }
}
