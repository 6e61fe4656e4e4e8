package com.example.skinscopeai.model

import androidx.compose.ui.graphics.Color

/**
 * Data-class equality compares every field, including accent colour and lightSource.
 */
data class SkinMetric(
    val label: String,
    val value: Int,
    val statusText: String,
    val accent: Color,
    // when set, this metric is tied to a specific light source
    val lightSource: String? = null
)
