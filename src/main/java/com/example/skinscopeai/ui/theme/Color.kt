/*
 * Defines the app palette as top-level Compose colours in groups for brand, accent, surface and
 * text, status, and per-metric chart colours. Theme.kt maps some of them into the Material scheme,
 * and screens import others directly.
 */
package com.example.skinscopeai.ui.theme

import androidx.compose.ui.graphics.Color

// ── 브랜드 ─────────────────────────────────────────
val brandEspresso = Color(0xFF3B2A23)
val brandClay = Color(0xFFB9876B)
val brandHoney = Color(0xFFE0A955)
val brandIvory = Color(0xFFFBF6EF)
val brandMuted = Color(0xFF8A7A70)
val brandNude = Color(0xFFEAD7C7)
val brandRose = Color(0xFFD9898F)
val brandTerracotta = Color(0xFFC0654A)

// ── 강조 ───────────────────────────────────────────
val accentPrimary = Color(0xFF8C5A3C)
/**
 * Used as the theme's tertiary colour and by the remote screens for the scanning status and the
 * progress bar.
 */
val accentHighlight = Color(0xFFE07A5F)
val accentPurple = Color(0xFF7E6BC4)
val accentRose = Color(0xFFE8728A)

// ── 배경 / 표면 / 글자 ─────────────────────────────
val appBackground = Color(0xFFF7F1EA)
val cardSurface = Color(0xFFFFFFFF)
val surfaceSoft = Color(0xFFF3ECE4)
val outlineSoft = Color(0xFFE2D6CB)
val textDark = Color(0xFF2B211C)
/**
 * Serves as onSurfaceVariant in the theme and as the secondary text colour on the remote screens.
 */
val textMuted = Color(0xFF7D6F66)

// ── 상태 ───────────────────────────────────────────
val detectionGreen = Color(0xFF3FA672)
/**
 * Both the theme's error colour and the colour of the capture screen's error line.
 */
val errorCoral = Color(0xFFE25C4F)
val warningHoney = Color(0xFFE3A23B)
val highPowerAmber = Color(0xFFF2A516)

// ── 지표 ───────────────────────────────────────────
val metricWrinkle = Color(0xFF8E7CC3)
val metricMoisture = Color(0xFF4FA3D9)
val metricPigment = Color(0xFFB07A4F)
val metricPore = Color(0xFF6FA58B)
val metricRedness = Color(0xFFE0646A)
val metricBrightness = Color(0xFFF0B94D)
