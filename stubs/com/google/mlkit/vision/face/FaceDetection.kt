// Stand-in for ML Kit face detection, com.google.mlkit.vision.face (ML Kit is not served for a JVM).
// No model: one face is reported where the image's skin-coloured pixels lie (their bounding box),
// none when there are too few of them. The options change nothing.
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

/**
 * Only the bounding box is kept; ML Kit's Face also carries landmarks, classification
 * probabilities and a tracking id.
 */
class Face(val boundingBox: Rect)

class FaceDetectorOptions private constructor() {
    class Builder {
        fun setPerformanceMode(mode: Int) = this
        fun setLandmarkMode(mode: Int) = this
        fun setClassificationMode(mode: Int) = this
        fun enableTracking() = this
        fun build() = FaceDetectorOptions()
    }

    companion object {
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val LANDMARK_MODE_ALL = 2
        const val CLASSIFICATION_MODE_ALL = 2
    }
}

class FaceDetector internal constructor() : Closeable {
    /** Nothing is held: no model is loaded. */
    override fun close() {}

    fun process(image: InputImage): Task<List<Face>> = try {
        Tasks.forResult(listOfNotNull(image.skin()?.let { Face(Rect(it.bounds)) }))
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector()
}
