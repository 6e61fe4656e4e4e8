/*
 * Turns taps on a circular ring chart into a segment index held in shared state. Taps nearer the
 * center than 62% of the half-width clear the selection.
 */
package com.example.skinscopeai.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.skinscopeai.model.SkinMetric
import kotlin.math.atan2
import kotlin.math.sqrt

suspend fun PointerInputScope.detectSkinRingTaps(
    ringMetrics: List<SkinMetric>,
    selected: MutableState<Int?>,
) {
    detectTapGestures { offset ->
        val cx = size.width / 2f
        val cy = size.height / 2f
        val dx = offset.x - cx
        val dy = offset.y - cy
        val dist = sqrt(dx * dx + dy * dy)
        val rOuter = size.width / 2f
        if (dist < rOuter * 0.62f) {
            selected.value = null
            return@detectTapGestures
        }
        // 12시 = -90도, 시계방향 양수.
        val angle = (Math.toDegrees(atan2(dy, dx).toDouble()).toFloat() + 90f + 360f) % 360f
        // A tap straight right of center gives atan2 0, so the angle is 90.
        val idx = (angle / SEGMENT_DEG).toInt()
        // Indices beyond the metric list are ignored. Tapping the already selected segment
        // deselects it.
        if (idx in ringMetrics.indices) {
            selected.value = if (selected.value == idx) null else idx
        }
    }
}
