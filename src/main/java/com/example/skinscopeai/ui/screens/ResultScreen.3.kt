package com.example.skinscopeai.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.skinscopeai.model.SkinAnalysisResult
import com.example.skinscopeai.ui.theme.TextDark
import com.example.skinscopeai.ui.theme.TextMuted
import kotlin.math.roundToInt

@Composable
fun ColumnScope.SkinRingCard(result: SkinAnalysisResult) {
    // At most five rings are drawn. Five take 5 * 24 - 11 = 109dp of the 118dp radius.
    val ringMetrics = remember(result.rows) { result.rows.take(5) }
    // A null total score is shown as 0.
    val targetScore = result.totalScore ?: 0
    // Keyed on the metrics, so a new result resets the animation and clears the selection.
    val reveal = remember(ringMetrics) { Animatable(0f) }
    var selected by remember(ringMetrics) { mutableStateOf<Int?>(null) }
    LaunchedEffect(targetScore, ringMetrics) {
        // Restarts from empty whenever the score or metrics change, even mid-animation.
        reveal.snapTo(0f)
        reveal.animateTo(
            1f,
            animationSpec = tween(durationMillis = 1000, easing = FastOutSlowInEasing),
        )
    }
    // Counts up with the reveal. derivedStateOf only triggers recomposition when the rounded
    // number changes.
    val score by remember(targetScore) {
        derivedStateOf { (reveal.value * targetScore).roundToInt() }
    }

    GlassCard {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(236.dp),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(
                modifier = Modifier
                    .size(236.dp)
                    .pointerInput(ringMetrics.size) {
                        detectTapGestures { offset ->
                            val strokeWidth = 13.dp.toPx()
                            val ringGap = 11.dp.toPx()
                            val center = Offset(size.width / 2f, size.height / 2f)
                            // Depth of the tap measured inwards from the outer edge of the outermost ring
                            val depth = minOf(size.width, size.height) / 2f - (offset - center).getDistance()
                            if (depth < 0f) return@detectTapGestures
                            // Rings repeat every stroke plus gap (13 + 11 = 24dp), measured from
                            // the outer edge. Depth 30dp gives index 1, and 30 % 24 = 6 ≤ 13 lands
                            // on the stroke. Depth 20dp gives index 0, but 20 falls in the gap and
                            // is ignored.
                            val index = (depth / (strokeWidth + ringGap)).toInt()
                            val onStroke = depth % (strokeWidth + ringGap) <= strokeWidth
                            if (!onStroke || index !in ringMetrics.indices) return@detectTapGestures
                            // Tapping the already selected ring clears the selection.
                            selected = if (selected == index) null else index
                        }
                    },
            ) {
                val strokeWidth = 13.dp.toPx()
                val ringGap = 11.dp.toPx()
                ringMetrics.forEachIndexed { index, metric ->
                    val inset = strokeWidth / 2f + (strokeWidth + ringGap) * index
                    val diameter = size.minDimension - inset * 2f
                    // Inner rings that would have no room are skipped.
                    if (diameter <= 0f) return@forEachIndexed
                    val topLeft = Offset((size.width - diameter) / 2f, (size.height - diameter) / 2f)
                    val selectedRing = selected
                    val isDimmed = selectedRing != null && selectedRing != index
                    val baseColor = ringColor(metric, index)
                    val color = baseColor.copy(alpha = if (isDimmed) 0.34f else 1f)
                    drawArc(
                        color = baseColor.copy(alpha = 0.08f),
                        startAngle = 0f,
                        sweepAngle = 360f,
                        useCenter = false,
                        topLeft = topLeft,
                        size = Size(diameter, diameter),
                        style = Stroke(width = strokeWidth),
                    )
                    drawArc(
                        color = color,
                        startAngle = -90f,
                        sweepAngle = 360f * metric.value / 100f * reveal.value,
                        useCenter = false,
                        topLeft = topLeft,
                        size = Size(diameter, diameter),
                        style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                    )
                }
            }
            // The center shows the selected metric's value, or the animated total when nothing is
            // selected.
            val selectedMetric = selected?.let { ringMetrics.getOrNull(it) }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = (selectedMetric?.value ?: score).toString(),
                    color = TextDark,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = selectedMetric?.let { "${it.label} \u00b7 ${it.statusText}" } ?: "\uc885\ud569 \uc810\uc218",
                    color = TextMuted,
                    fontSize = 11.sp,
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        ringMetrics.chunked(2).forEachIndexed { rowIndex, rowMetrics ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                rowMetrics.forEachIndexed { columnIndex, metric ->
                    val index = rowIndex * 2 + columnIndex
                    RingLegendItem(
                        metric = metric,
                        selected = selected == index,
                        dimmed = selected != null && selected != index,
                        onClick = { selected = if (selected == index) null else index },
                        modifier = Modifier.weight(1f),
                    )
                }
                // Keeps a lone item in the last row at half width
                if (rowMetrics.size == 1) {
                    Spacer(Modifier.weight(1f))
                }
            }
            Spacer(Modifier.height(6.dp))
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = "\ud2b8\ub7ec\ube14 \uac1c\uc218 ${result.detections.size} \uac1c",
            color = TextDark,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = result.summary,
            color = TextMuted,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}
