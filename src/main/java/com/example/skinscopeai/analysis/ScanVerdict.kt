package com.example.skinscopeai.analysis

/**
 * Top-level scan verdict: a lesion was found, nothing was found, or the
 * evidence is inconclusive.
 */
enum class ScanVerdict { LESION, NORMAL, UNCERTAIN }
