/*
 * Runs a full skin analysis while calling onProgress with 0.05, 0.60, 0.90 and 1.0, in that order.
 * Region results from analyzeByLight and an optional TFLite pass on one reference bitmap feed the
 * summary, confidence and final SkinAnalysisResult.
 */
package com.example.skinscopeai.analysis

import android.graphics.Bitmap
import com.example.skinscopeai.model.CaptureMode
import com.example.skinscopeai.model.CapturedImage
import com.example.skinscopeai.model.DetectionBox
import com.example.skinscopeai.model.SkinAnalysisResult

/**
 * Runs the full analysis and reports progress at milestones:
 *  5% start → 60% when region analysis is done → 90% after AI inference
 *  → 100% after the result is assembled.
 */
internal fun OnDeviceSkinAnalyzer.analyzeWithProgress(
    images: List<CapturedImage>,
    faceBox: DetectionBox?,
    onProgress: (Float) -> Unit
): SkinAnalysisResult {
    onProgress(0.05f)

    val regions = FaceRegions.fromBox(faceBox)
    val lightSet = LightCaptureSet(context, images)

    // ~60%: full region pipeline done
    val analysis = analyzeByLight(lightSet, regions)
    onProgress(0.60f)

    // ~90%: AI inference
    val metrics = analysis.metrics
    // Prefers the NORMAL capture and falls back to any bitmap; with neither, inference is skipped
    // and ai stays null.
    val refBmp: Bitmap? = lightSet.bitmapFor(CaptureMode.NORMAL) ?: lightSet.anyBitmap()
    val ai = refBmp?.let { runTFLiteInference(it) }
    onProgress(0.90f)

    // The AI finding is only appended to the returned list; score and summary below use the region
    // metrics alone.
    val finalMetrics = if (ai != null) metrics + ai.toMetric() else metrics

    // 100%: assemble result
    val score = metrics.map { it.value }.average().toInt().coerceIn(1, 100)
    val summary = generateDiagnosticSummary(metrics, analysis.worst, ai)
    val usedSources = metrics.mapNotNull { it.lightSource }.distinct()
    // Added only when the lights are physically distinct and metrics cite two or more sources.
    val sourcesSuffix = if (lightSet.physicallyDistinct && usedSources.size > 1)
        " 이번 진단은 ${usedSources.joinToString("·")} 광원으로 부위를 조사해 광원별 특성을 종합했습니다."
    else ""
    val conf = analysisConfidenceScore(
        hasFaceBox = faceBox != null,
        physicallyDistinct = lightSet.physicallyDistinct,
        hasTfliteFinding = ai != null,
        detections = analysis.detections.size
    )
    val result = SkinAnalysisResult(
        overallScore = score,
        summary = summary + sourcesSuffix,
        metrics = finalMetrics,
        solutions = generateRecommendedSolutions(metrics, ai),
        detections = analysis.detections,
        confidenceScore = conf,
        confidenceText = confidenceLabel(conf),
        analysisBasis = analysisBasis(
            hasFaceBox = faceBox != null,
            physicallyDistinct = lightSet.physicallyDistinct,
            hasTfliteFinding = ai != null
        ),
        regions = analysis.regions,
        heatmap = analysis.heatmap
    )

    onProgress(1.0f)
    return result
}
