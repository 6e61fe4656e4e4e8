/*
 * Bundles a top prediction, the full prediction list, triage level, verdict and malignant score.
 */
package com.example.skinscopeai.analysis

/**
 * malignantPercent truncates rather than rounds, so a score of 0.537 gives 53.
 */
data class SkinCancerResult(
    val top: SkinCancerPrediction,
    val all: List<SkinCancerPrediction>,
    val triage: TriageLevel,
    val verdict: ScanVerdict,
    val malignantScore: Float,
) {
    /** Malignant score as a percentage, clamped to 0..100. */
    val malignantPercent: Int get() = (malignantScore * 100f).toInt().coerceIn(0, 100)
}
