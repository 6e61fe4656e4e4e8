package com.example.skinscopeai.analysis

/** One class's score from the skin-lesion classifier. */
data class SkinCancerPrediction(
    val code: String,
    val label: String,  // Korean display name
    val confidence: Float,
) {
    /**
     * Truncates rather than rounds: 0.999 shows as 99.
     */
    val percent: Int get() = (confidence * 100f).toInt().coerceIn(0, 100)
}
