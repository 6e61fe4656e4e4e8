package com.example.skinscopeai.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.skinscopeai.model.DetectionBox
import com.example.skinscopeai.model.HeatLayer
import com.example.skinscopeai.model.SkinHeatmap
import com.example.skinscopeai.model.SkinMetric
import com.example.skinscopeai.ui.components.GlassCard
import com.example.skinscopeai.ui.components.PhotoFrame
import com.example.skinscopeai.ui.theme.surfaceSoft
import com.example.skinscopeai.ui.theme.textDark
import com.example.skinscopeai.ui.theme.textMuted

/** Draws the selected heat layer as soft radial washes, one per heatmap cell. */
private fun DrawScope.drawHeatOverlay(
    heatmap: SkinHeatmap?,
    layerKind: HeatLayer,
    hue: Color,
    fade: Animatable<Float, AnimationVector1D>,
    frame: PhotoFrame,
) {
    // With no heatmap, nothing is drawn.
    if (heatmap == null) return
    val layer = heatmap.layer(layerKind)
    val cellW = heatmap.box.width / heatmap.cols
    val cellH = heatmap.box.height / heatmap.rows
    // Only the size of this rect is used, so the cell is placed at the origin to map its width and
    // height into frame pixels.
    val cellRect = frame.rect(DetectionBox(0f, 0f, cellW, cellH))
    // Each wash reaches 1.1 times the larger side of a cell, so neighbouring washes overlap and
    // blend. A 40×30 px cell gives a 44 px radius.
    val radius = maxOf(
        cellRect.right - cellRect.left,
        cellRect.bottom - cellRect.top,
    ) * 1.1f
    for (r in 0 until heatmap.rows) {
        for (c in 0 until heatmap.cols) {
            // The layer is a flat row-major list, so the cell at row r and column c sits at r *
            // cols + c. With 4 columns, cell (2, 1) is index 9.
            val v = layer[r * heatmap.cols + c]
            // skip cells too faint to show
            if (v < 0.08f) continue
            // The +0.5 puts each wash at the cell centre, not its top-left corner.
            val p = frame.point(
                heatmap.box.left + (c + 0.5f) * cellW,
                heatmap.box.top + (r + 0.5f) * cellH,
            )
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(
                        hue.copy(alpha = (v * 0.55f) * fade.value),
                        Color.Transparent,
                    ),
                    center = p,
                    radius = radius,
                ),
                radius = radius,
                center = p,
            )
        }
    }
}

// --- 下方：指标条目列表 ---

@Composable
private fun MetricRow(metric: SkinMetric) {
    // The 0–100 value is scaled to the 0–1 range the bar expects. It eases over 900 ms when the
    // value changes.
    val progress by animateFloatAsState(
        targetValue = metric.value / 100f,
        animationSpec = tween(durationMillis = 900),
        label = "metricProgress",
    )
    GlassCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(7.dp)
                        .background(metric.accent, CircleShape),
                )
                Spacer(Modifier.size(8.dp))
                // 指标名称
                Text(metric.label, fontSize = 13.sp, color = textDark, fontWeight = FontWeight.Medium)
            }
            // 数值 + 状态标签
            Text(
                "${metric.value} (${metric.statusText})",
                fontSize = 12.sp,
                color = textDark,
                fontWeight = FontWeight.SemiBold,
            )
        }

        Spacer(Modifier.height(9.dp))

        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier.fillMaxWidth(),
            color = metric.accent,
            trackColor = surfaceSoft,
        )

        // 光源提示（仅当有值时显示）
        metric.lightSource?.let { src ->
            Spacer(Modifier.height(6.dp))
            Text("光 $src", fontSize = 10.sp, color = textMuted)
        }
    }
}
