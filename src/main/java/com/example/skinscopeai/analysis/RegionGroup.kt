package com.example.skinscopeai.analysis

/**
 * Coarse grouping of face regions without left/right distinction.
 */
enum class RegionGroup(val displayName: String) {
    /**
     * CHIN here is its own constant, separate from RegionType.CHIN.
     */
    T_ZONE("T존"),
    CHEEK("볼"),
    EYE("눈가"),
    CHIN("턱")
}
