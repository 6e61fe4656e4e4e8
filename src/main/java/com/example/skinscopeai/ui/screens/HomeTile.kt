package com.example.skinscopeai.ui.screens

import androidx.compose.ui.graphics.Color
import com.example.skinscopeai.ui.theme.textDark

/**
 * Only title and icon are required; onClick may be null. Equality also compares the onClick
 * function object, not just the displayed text.
 */
data class HomeTile(
    val title: String,               // título principal
    val icon: Int,                   // drawable
    val onClick: (() -> Unit)?,
    val sub: String? = null,         // subtítulo p.ej. "Última"
    val value: String? = null,       // valor (p.ej. "12")
    val unit: String? = null,        // unidad (p.ej. "%" o "min")
    val accent: Color = textDark     // color de acento
)
