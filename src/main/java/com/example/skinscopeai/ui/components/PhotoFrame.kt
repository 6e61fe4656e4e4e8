package com.example.skinscopeai.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size

import com.example.skinscopeai.model.DetectionBox

/**
 * Where one still scan photo actually sits inside the viewfinder.
 *
 * [origin] is the top-left corner of the drawn photo and [drawn] its drawn size. Detections arrive
 * as fractions of the photo, so [point] and [rect] map them onto the drawn photo.
 */
class PhotoFrame private constructor(
    private val origin: Offset,
    private val drawn: Size,
) {
    fun point(x: Float, y: Float): Offset =
        Offset(origin.x + x * drawn.width, origin.y + y * drawn.height)

    fun rect(box: DetectionBox): Rect {
        val topLeft = point(box.left, box.top)
        return Rect(topLeft, Size(box.width * drawn.width, box.height * drawn.height))
    }
}
