/*
 * Reads an image from a content URI in two passes: one decodes the pixels, one reads the EXIF
 * orientation. It then rebuilds the pixel array so the bitmap is upright for all eight
 * orientations.
 */
package com.example.skinscopeai.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import java.io.IOException

/**
 * Decodes [uri] into a software ARGB_8888 bitmap turned upright by its EXIF orientation, so
 * getPixels can read it. Throws when the image cannot be opened or decoded.
 */
fun decodeUpright(context: Context, uri: Uri): Bitmap {
    val resolver = context.contentResolver
    val options = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
    // An openInputStream that returns null or a decodeStream that returns null both end in the
    // IOException.
    val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        ?: throw IOException("Cannot decode image: $uri")
    // A stream without EXIF (or a non-JPEG) reads as ORIENTATION_NORMAL.
    val orientation = runCatching {
        // The stream is opened again because decoding consumed the first one; any failure while
        // reading tags falls back to normal orientation.
        resolver.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }
    }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
    val w = decoded.width
    val h = decoded.height
    // Index of the stored pixel that lands at upright (x, y). Pixels are moved by hand rather than
    // through a Matrix so every host gives the same result.
    val source: (Int, Int) -> Int = when (orientation) {
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> { x, y -> y * w + (w - 1 - x) }
        ExifInterface.ORIENTATION_ROTATE_180 -> { x, y -> (h - 1 - y) * w + (w - 1 - x) }
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> { x, y -> (h - 1 - y) * w + x }
        ExifInterface.ORIENTATION_TRANSPOSE -> { x, y -> x * w + y }
        // For a 480x360 stored image, output is 360x480, and upright (0,0) reads stored row 359,
        // column 0, so the stored bottom-left becomes the top-left, a clockwise quarter turn.
        ExifInterface.ORIENTATION_ROTATE_90 -> { x, y -> (h - 1 - x) * w + y }
        ExifInterface.ORIENTATION_TRANSVERSE -> { x, y -> (h - 1 - x) * w + (w - 1 - y) }
        ExifInterface.ORIENTATION_ROTATE_270 -> { x, y -> x * w + (w - 1 - y) }
        else -> return decoded
    }
    // TRANSPOSE and the orientations after it swap width and height.
    val sideways = orientation >= ExifInterface.ORIENTATION_TRANSPOSE
    // The sideways test relies on the EXIF values 5 to 8 being the four orientations that swap
    // axes.
    val outW = if (sideways) h else w
    val outH = if (sideways) w else h
    val pixels = IntArray(w * h).also { decoded.getPixels(it, 0, w, 0, 0, w, h) }
    // The upright array is filled in row-major order, with index i mapped to x = i % outW and y =
    // i / outW.
    val upright = IntArray(outW * outH) { pixels[source(it % outW, it / outW)] }
    // Only the turned path recycles; normal, undefined or unknown orientations return the decoded
    // bitmap itself.
    decoded.recycle()
    return Bitmap.createBitmap(upright, outW, outH, Bitmap.Config.ARGB_8888)
}
