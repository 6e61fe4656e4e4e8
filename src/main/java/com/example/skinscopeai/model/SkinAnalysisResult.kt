package com.example.skinscopeai.model

/**
 * Only the first five fields are required; others default to zero confidence, a fixed label, empty
 * basis, no regions and no heatmap.
 */
data class SkinAnalysisResult(
    val overallScore: Int,
    val summary: String,
    val metrics: List<SkinMetric>,
    val solutions: List<CareSolution>,
    val detections: List<DetectionBox>,
    // how reliable this specific reading is
    val confidenceScore: Int = 0,
    val confidenceText: String = "참고용 분석",
    // description of what the result is based on
    val analysisBasis: String = "",
    // per-region readings
    val regions: List<RegionReading> = emptyList(),
    // per-layer condition map over the skin region; null when not available
    val heatmap: SkinHeatmap? = null
)
