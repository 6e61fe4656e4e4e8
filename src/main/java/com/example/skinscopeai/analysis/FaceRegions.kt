package com.example.skinscopeai.analysis

import com.example.skinscopeai.model.DetectionBox

/**
 * Maps face [RegionType]s onto a face bounding box using simple
 * proportional offsets (no landmark model required).
 */
object FaceRegions {

  // region type -> (left, top, right, bottom) as fractions of the face box
  private val layout: List<Pair<RegionType, FloatArray>> = listOf(
      RegionType.FOREHEAD to floatArrayOf(0.24f, 0.06f, 0.76f, 0.25f),
      RegionType.NOSE to floatArrayOf(0.41f, 0.34f, 0.59f, 0.64f),
      RegionType.LEFT_CHEEK to floatArrayOf(0.60f, 0.46f, 0.86f, 0.72f),
      RegionType.RIGHT_CHEEK to floatArrayOf(0.14f, 0.46f, 0.40f, 0.72f),
      RegionType.LEFT_EYE to floatArrayOf(0.56f, 0.29f, 0.81f, 0.41f),
      RegionType.RIGHT_EYE to floatArrayOf(0.19f, 0.29f, 0.44f, 0.41f),
      RegionType.CHIN to floatArrayOf(0.38f, 0.80f, 0.62f, 0.95f),
  )

  /** Fallback box used when no face box is given (roughly centered). */
  val DEFAULT_FACE_BOX = DetectionBox(left = 0.22f, top = 0.12f, width = 0.56f, height = 0.76f)

  fun fromBox(box: DetectionBox?): List<FaceRegion> {
    // A null box falls back to the default, so the result always holds all seven regions.
    val face = box ?: DEFAULT_FACE_BOX
    return layout.map { (type, f) ->
      val l = (face.left + f[0] * face.width).coerceIn(0f, 1f)
      val t = (face.top + f[1] * face.height).coerceIn(0f, 1f)
      val r = (face.left + f[2] * face.width).coerceIn(0f, 1f)
      val b = (face.top + f[3] * face.height).coerceIn(0f, 1f)
      // Size is taken after clamping and floored at zero, so a region pushed off-frame becomes
      // empty rather than negative.
      FaceRegion(type, DetectionBox(l, t, (r - l).coerceAtLeast(0f), (b - t).coerceAtLeast(0f)))
    }
  }
}
