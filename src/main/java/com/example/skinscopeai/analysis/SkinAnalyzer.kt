package com.example.skinscopeai.analysis

import com.example.skinscopeai.model.CapturedImage
import com.example.skinscopeai.model.DetectionBox
import com.example.skinscopeai.model.SkinAnalysisResult

/**
 * faceBox defaults to null and onProgress defaults to a no-op, so callers may omit both.
 */
interface SkinAnalyzer {
    /**
     * @param faceBox The face bounding box from face detection, or null if none is available.
     */
    suspend fun analyze(
        images: List<CapturedImage>,
        faceBox: DetectionBox? = null,
        onProgress: (Float) -> Unit = {}
    ): SkinAnalysisResult
}
