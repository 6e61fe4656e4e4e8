/*
 * Resumes the waiting face-detection call with an empty list when detection fails, so callers get
 * no boxes instead of an exception.
 */
package com.example.skinscopeai.ui

import com.example.skinscopeai.model.DetectionBox
import com.google.android.gms.tasks.OnFailureListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class FaceDetectionFailureListener(
        private val cont: CancellableContinuation<List<DetectionBox>>,
) : OnFailureListener {
        override fun onFailure(e: Exception) {
                cont.resume(emptyList())
        }
}
