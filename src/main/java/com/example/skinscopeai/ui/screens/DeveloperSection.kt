/*
 * Immutable value grouping a title, its text lines and a Compose accent color.
 */
package com.example.skinscopeai.ui.screens

import androidx.compose.ui.graphics.Color

data class DeveloperSection(
    val title: String,
    val lines: List<String>,
    val accent: Color
)
