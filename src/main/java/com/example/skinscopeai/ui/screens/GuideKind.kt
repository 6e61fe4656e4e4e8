/*
 * Enumerates exactly two guide kinds, FACE and LESION, carrying no extra data.
 */
package com.example.skinscopeai.ui.screens

enum class GuideKind { FACE, LESION }
