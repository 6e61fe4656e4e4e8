package com.example.skinscopeai.ui.screens

import androidx.compose.ui.graphics.Color

/** A single lighting-mode entry: Korean label, code, task line and tint. */
private data class LightMode(
    val ko: String,
    val code: String,
    val task: String,
    val tint: Color,
)
