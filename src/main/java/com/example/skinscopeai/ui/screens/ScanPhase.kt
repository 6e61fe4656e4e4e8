package com.example.skinscopeai.ui.screens

/**
 * NOT_SKIN is a phase of its own, apart from ERROR.
 */
enum class ScanPhase { IDLE, SCANNING, RESULT, NOT_SKIN, ERROR }
