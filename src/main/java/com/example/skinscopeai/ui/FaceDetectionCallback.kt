/*
 * Resumes a suspended face-detection call with face bounding boxes scaled to fractions of the
 * image size.
 */
package com.example.skinscopeai.ui

import com.example.skinscopeai.model.DetectionBox
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class FaceDetectionCallback(
        private val image: InputImage,
        private val cont: CancellableContinuation<List<DetectionBox>>,
) : (List<Face>) -> Unit {
        override fun invoke(faces: List<Face>) {
                // Dividing by at least 1 avoids division by zero for an empty image; e.g. a box
                // with left 100 in a 400-pixel-wide image gives left 0.25.
                val w = image.width.toFloat().coerceAtLeast(1f)
                val h = image.height.toFloat().coerceAtLeast(1f)
                val boxes =
                        faces.map { face ->
                                val r = face.boundingBox
                                // Each value is clamped on its own, so left plus width can still
                                // exceed 1.
                                DetectionBox(
                                        left = (r.left / w).coerceIn(0f, 1f),
                                        top = (r.top / h).coerceIn(0f, 1f),
                                        width = (r.width() / w).coerceIn(0f, 1f),
                                        height = (r.height() / h).coerceIn(0f, 1f),
                                )
                        }
                cont.resume(boxes)
        }
}
