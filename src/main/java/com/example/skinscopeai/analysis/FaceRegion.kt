package com.example.skinscopeai.analysis

import com.example.skinscopeai.model.DetectionBox

/** A face sub-region with its bounding box in the same normalized frame. */
data class FaceRegion(
    val type: RegionType,
    val rect: DetectionBox,
)
