package com.example.skinscopeai.camera

import androidx.annotation.OptIn
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.compose.ui.geometry.Offset
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.facemesh.FaceMeshDetection
import com.google.mlkit.vision.facemesh.FaceMeshDetector

/**
 * Runs ML Kit Face Mesh on every CameraX analyzer frame and delivers the mesh
 * points and triangles in the upright (rotated) image frame. Delivers null
 * when no face is present or detection fails.
 */
class FaceMeshAnalyzer(
    private val onResult: (FaceMeshFrame?) -> Unit,
) : ImageAnalysis.Analyzer {

    private val detector: FaceMeshDetector = FaceMeshDetection.getClient()

    /** Releases the detector once the camera binding that used this analyzer is gone. */
    fun close() = detector.close()

    @OptIn(ExperimentalGetImage::class)
    override fun analyze(imageProxy: ImageProxy) {
        // With no backing image nothing can be detected, so the proxy is closed at once to free
        // the analyzer for the next frame.
        val mediaImage = imageProxy.image
        if (mediaImage == null) {
            imageProxy.close()
            return
        }
        val rotation = imageProxy.imageInfo.rotationDegrees
        val input = InputImage.fromMediaImage(mediaImage, rotation)
        // At 90 or 270 degrees the buffer is sideways, so upright width and height swap; a 640x480
        // buffer at 90 gives 480x640.
        val swapped = rotation == 90 || rotation == 270
        val upRightW = if (swapped) imageProxy.height else imageProxy.width
        val upRightH = if (swapped) imageProxy.width else imageProxy.height

        // The proxy is closed only in the complete listener, after success or failure, so it stays
        // open while detection reads the image.
        detector.process(input)
            .addOnSuccessListener { meshes ->
                val mesh = meshes.firstOrNull()
                if (mesh == null) {
                    onResult(null)
                    return@addOnSuccessListener
                }
                // Map each point's mesh index to its slot in points so triangle
                // triples (which reference indices, not list positions) can be remapped.
                val allPoints = mesh.allPoints
                val points = ArrayList<Offset>(allPoints.size)
                val indexToSlot = HashMap<Int, Int>(allPoints.size)
                allPoints.forEachIndexed { slot, fmp ->
                    val p = fmp.position
                    points.add(Offset(p.x, p.y))
                    indexToSlot[fmp.index] = slot
                }
                val triangles = ArrayList<Triple<Int, Int, Int>>()
                for (tri in mesh.allTriangles) {
                    val tp = tri.allPoints
                    // A triangle whose vertex index is missing from allPoints is dropped, so no
                    // triple points outside the list.
                    val a = indexToSlot[tp[0].index] ?: continue
                    val b = indexToSlot[tp[1].index] ?: continue
                    val c = indexToSlot[tp[2].index] ?: continue
                    triangles.add(Triple(a, b, c))
                }
                onResult(FaceMeshFrame(points, triangles, upRightW, upRightH))
            }
            .addOnFailureListener { onResult(null) }
            .addOnCompleteListener { imageProxy.close() }
    }
}
