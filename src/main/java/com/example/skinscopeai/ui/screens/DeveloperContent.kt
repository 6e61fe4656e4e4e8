package com.example.skinscopeai.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Summary, plain-language text, diagram steps and sections, with an accent color.
 */
data class DeveloperContent(
    val summary: String,
    val plainLanguage: String,
    val diagramSteps: List<String>,
    val sections: List<DeveloperSection>,
    val accent: Color,
)
