package com.example.skinscopeai.core

import androidx.compose.runtime.staticCompositionLocalOf

/** Composition-local carrying the currently selected language. */
val LocalAppLanguage = staticCompositionLocalOf { AppLanguage.KO }
