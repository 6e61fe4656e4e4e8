/*
 * Fakes an analysis by sending progress in ten 100 ms steps, then returns the fixed sample result
 * without reading its inputs.
 */
package com.example.skinscopeai.analysis

import com.example.skinscopeai.data.SampleData
import com.example.skinscopeai.model.CapturedImage
import com.example.skinscopeai.model.DetectionBox
import com.example.skinscopeai.model.SkinAnalysisResult
import kotlinx.coroutines.delay

/** Placeholder engine that ignores the input and returns the canned sample result. */
class MockSkinAnalyzer : SkinAnalyzer {

  override suspend fun analyze(
      images: List<CapturedImage>,
      faceBox: DetectionBox?,
      onProgress: (Float) -> Unit,
  ): SkinAnalysisResult {
    val steps = 10
    repeat(steps) { step ->
      delay(100)
      // Step 0 reports 0.1 and step 9 reports 1.0.
      onProgress((step + 1) / steps.toFloat())
    }
    return SampleData.sampleAnalysisResult
  }
}
