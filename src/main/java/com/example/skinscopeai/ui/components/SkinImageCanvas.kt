/*
 * Draws one captured photo on a rounded canvas, outlines its detection boxes and then gives the
 * caller a drawing hook. The bitmap is decoded off the main thread into state keyed on the image's
 * URI. Each draw pass maps the bitmap through PhotoFrame.fill, so the image, the boxes and onDraw
 * all share one coordinate mapping.
 */
package com.example.skinscopeai.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.skinscopeai.model.CapturedImage
import com.example.skinscopeai.model.DetectionBox
import com.example.skinscopeai.ui.theme.accentHighlight
import com.example.skinscopeai.ui.theme.surfaceSoft
import com.example.skinscopeai.util.decodeUpright
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One captured photo filling the viewfinder (centre-cropped), its [detections] outlined on top,
 * then whatever [onDraw] adds through the photo's [PhotoFrame]. An image without a photo (or one
 * that fails to decode) leaves the soft empty frame.
 */
@Composable
fun SkinImageCanvas(
    image: CapturedImage,
    modifier: Modifier = Modifier,
    detections: List<DetectionBox> = emptyList(),
    onDraw: DrawScope.(PhotoFrame) -> Unit = {},
) {
    val context = LocalContext.current
    // The state starts as null and the producer restarts when image.uri changes; while no bitmap
    // is present, only the soft background is drawn.
    val photo by produceState<ImageBitmap?>(null, image.uri) {
        // A null URI ends the producer without setting a value, so the photo stays null.
        val uri = image.uri ?: return@produceState
        // A decode exception is caught by runCatching and turned into null rather than thrown,
        // which leaves the empty frame.
        value = withContext(Dispatchers.IO) {
            runCatching { decodeUpright(context, uri) }.getOrNull()?.asImageBitmap()
        }
    }
    Canvas(modifier.clip(RoundedCornerShape(18.dp)).background(surfaceSoft)) {
        val bitmap = photo ?: return@Canvas
        // Given the current canvas size, so the crop is recomputed whenever the canvas is resized.
        val frame = PhotoFrame.fill(bitmap, size)
        drawImage(bitmap, frame.srcOffset, frame.srcSize, frame.dstOffset, frame.dstSize)
        detections.forEach { box ->
            val r = frame.rect(box)
            // Each box is mapped through the same frame as the image, so the outline lands on the
            // photo's pixels after cropping.
            drawRect(accentHighlight, r.topLeft, r.size, style = Stroke(width = 2.dp.toPx()))
        }
        onDraw(frame)
    }
}
