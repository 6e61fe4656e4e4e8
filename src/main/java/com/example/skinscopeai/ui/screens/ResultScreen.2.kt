package com.example.skinscopeai.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.skinscopeai.model.SkinAnalysisResult
import com.example.skinscopeai.ui.components.GlassCard

@Composable
private fun SkinRingCard(result: SkinAnalysisResult) {
    // metrics in ring order; labels missing from the result are skipped
    val ringMetrics = RING_ORDER.mapNotNull { label ->
        result.metrics.firstOrNull { it.label == label }
    }

    // Keyed on result, so a new result clears the ring selection; null means no ring is selected.
    var selected by remember(result) { mutableStateOf<Int?>(null) }
    // On first composition this shows the target score at once; only later results count up from
    // the previous score, over the same 1100 ms as the ring reveal.
    val score by animateIntAsState(targetValue = result.overallScore, animationSpec = tween(1100), label = "scoreCountUp")

    val reveal = remember(result) { Animatable(0f) }
    // A new result cancels this effect and restarts it on a fresh Animatable at 0.
    LaunchedEffect(result) { reveal.animateTo(1f, tween(1100, easing = FastOutSlowInEasing)) }

    GlassCard {
        SectionHeader(title = "Skin Metrics", icon = Icons.Filled.Analytics)
        Spacer(Modifier.height(8.dp))
        // the rings draw in on first show and replay for each new result,
        // since the reveal animation is re-created per result
        RingGauges(
            metrics = ringMetrics,
            score = score,
            scoreLabel = "Overall\nSkin Health",
            selectedIndex = selected,
            onSelectedChange = { selected = it },
            reveal = reveal.value,
        )
    }
}
