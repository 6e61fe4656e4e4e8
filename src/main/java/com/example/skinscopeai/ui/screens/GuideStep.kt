package com.example.skinscopeai.ui.screens

/**
 * Private to this file, so only code in it can create or read steps.
 */
private data class GuideStep(
    val emoji: String,
    val titleKey: String,
    val descKey: String
)
