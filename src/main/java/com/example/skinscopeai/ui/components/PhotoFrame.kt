package com.example.skinscopeai.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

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
    /** The photo itself, with the part of it ([srcOffset], [srcSize]) that fills [dstOffset], [dstSize]. */
    val image: ImageBitmap,
    val srcOffset: IntOffset,
    val srcSize: IntSize,
    val dstOffset: IntOffset,
    val dstSize: IntSize,
) {
    fun point(x: Float, y: Float): Offset =
        Offset(origin.x + x * drawn.width, origin.y + y * drawn.height)

    fun rect(box: DetectionBox): Rect {
        val topLeft = point(box.left, box.top)
        return Rect(topLeft, Size(box.width * drawn.width, box.height * drawn.height))
    }

    companion object {
        /**
         * Centre-crops [image] to fill [viewport]: the photo is scaled to cover it, and the overflow
         * on one axis is cut off evenly on both sides.
         */
        fun fill(image: ImageBitmap, viewport: Size): PhotoFrame {
            val scale = maxOf(viewport.width / image.width, viewport.height / image.height)
            val drawn = Size(image.width * scale, image.height * scale)
            val origin = Offset((viewport.width - drawn.width) / 2f, (viewport.height - drawn.height) / 2f)
            val srcOffset = IntOffset((-origin.x / scale).roundToInt(), (-origin.y / scale).roundToInt())
            val srcSize = IntSize(
                (viewport.width / scale).roundToInt().coerceIn(1, image.width - srcOffset.x),
                (viewport.height / scale).roundToInt().coerceIn(1, image.height - srcOffset.y),
            )
            val dstSize = IntSize(viewport.width.roundToInt(), viewport.height.roundToInt())
            return PhotoFrame(origin, drawn, image, srcOffset, srcSize, IntOffset.Zero, dstSize)
        }
    }
}
