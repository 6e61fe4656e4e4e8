package com.example.skinscopeai.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.example.skinscopeai.model.SkinMetric
import com.example.skinscopeai.ui.theme.brandEspresso
import com.example.skinscopeai.ui.theme.brandNude
import com.example.skinscopeai.ui.theme.surfaceSoft
import kotlin.math.cos
import kotlin.math.sin

// One 55° segment per metric, filled by its value and the reveal progress;
// segments other than the selected one are dimmed.
private fun DrawScope.drawSkinRing(
    ringMetrics: List<SkinMetric>,
    reveal: Animatable<Float, *>,
    selected: MutableState<Int?>,
) {
    val strokeWidth = 16.dp.toPx()
    // The stroke is centred on the arc path, so subtracting its width keeps it inside the canvas.
    // For example, a 200 px canvas with a 16 px stroke gives radius 92.
    val radius = (size.minDimension - strokeWidth) / 2f
    val center = this.center
    val topLeft = Offset(center.x - radius, center.y - radius)
    val arcSize = Size(radius * 2f, radius * 2f)
    val sweepPer = 55f
    ringMetrics.forEachIndexed { index, metric ->
        val startAngle = -90f + index * 60f + 2.5f
        val isSelected = selected.value == index
        // With no selection, every segment stays at full opacity.
        val dimmed = selected.value != null && !isSelected
        drawArc(
            color = brandNude.copy(alpha = 0.45f),
            startAngle = startAngle,
            sweepAngle = sweepPer,
            useCenter = false,
            topLeft = topLeft,
            size = arcSize,
            style = Stroke(width = strokeWidth, cap = StrokeCap.Butt),
        )
        drawArc(
            color = metric.accent.copy(alpha = if (dimmed) 0.28f else 1f),
            startAngle = startAngle,
            sweepAngle = (sweepPer * (metric.value / 100f)) * reveal.value,
            useCenter = false,
            topLeft = topLeft,
            size = arcSize,
            style = Stroke(width = strokeWidth, cap = StrokeCap.Butt),
        )
    }

    // Open inner arc in the center.
    val uRadius = radius * 0.7f
    val uStroke = 5.dp.toPx()
    // Spans 50°–310°, leaving a 100° opening centred on 3 o'clock.
    val uStart = 50f
    val uSweep = 260f
    drawArc(
        color = brandEspresso,
        startAngle = uStart,
        sweepAngle = uSweep,
        useCenter = false,
        topLeft = Offset(center.x - uRadius, center.y - uRadius),
        size = Size(uRadius * 2f, uRadius * 2f),
        style = Stroke(width = uStroke, cap = StrokeCap.Round),
    )
    // Small rounded ends
    listOf(uStart, uStart + uSweep).forEach { angle ->
        val rad = Math.toRadians(angle.toDouble())
        val cx = center.x + cos(rad).toFloat() * uRadius
        val cy = center.y + sin(rad).toFloat() * uRadius
        // Dots of radius 1.15 × stroke are wider than the round cap, so the ends read as knobs.
        drawCircle(color = brandEspresso, radius = uStroke * 1.15f, center = Offset(cx, cy))
    }
}

private fun MutableState<Int?>.toggleSelection(index: Int) {
    val current = value
    // Tapping the selected index clears it; any other index replaces it.
    value = if (current == null || current != index) index else null
}

@Composable
private fun RingLegendItem(
    metric: SkinMetric,
    selected: Boolean,
    dimmed: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(12.dp)
    val background = if (selected) surfaceSoft else Color.Transparent
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        color = background,
        content = { ringLegendContent(dimmed, metric) },
    )
}
