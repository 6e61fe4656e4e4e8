package com.example.skinscopeai.ui.screens

/**
 * Module-internal; NOT_SKIN is a phase of its own, apart from ERROR.
 */
internal enum class ScanPhase { IDLE, SCANNING, RESULT, NOT_SKIN, ERROR }
