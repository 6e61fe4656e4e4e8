/*
 * Builds one Material 3 light colour scheme from the palette and wraps content in MaterialTheme,
 * so components without explicit colours pick up the brand colours.
 */
package com.example.skinscopeai.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

// Light only: the screens paint their own ivory backgrounds and brand colours.
private val SkinScopeColors = lightColorScheme(
    primary = accentPrimary,
    onPrimary = brandIvory,
    secondary = brandClay,
    tertiary = accentHighlight,
    background = appBackground,
    onBackground = textDark,
    surface = cardSurface,
    onSurface = textDark,
    surfaceVariant = surfaceSoft,
    onSurfaceVariant = textMuted,
    outline = outlineSoft,
    error = errorCoral,
)

@Composable
fun SkinScopeAITheme(content: @Composable () -> Unit) {
    // Only the colour scheme is set; typography and shapes stay at the Material 3 defaults.
    MaterialTheme(colorScheme = SkinScopeColors, content = content)
}
