package com.example.skinscopeai.camera

import androidx.compose.ui.geometry.Offset

/**
 * Face Mesh data in the upright image frame: the mesh points, the triangles
 * as index triples into that point list, and the upright image dimensions.
 */
data class FaceMeshFrame(
    val points: List<Offset>,
    val triangles: List<Triple<Int, Int, Int>>,
    val imageWidth: Int,
    val imageHeight: Int,
)
