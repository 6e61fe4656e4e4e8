// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (ML Kit is not served for a JVM).
// It holds the image's pixels upright (rotated by the given degrees) so the stand-in detectors
// can work on them.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.media.Image
import android.net.Uri
import java.io.IOException

class InputImage private constructor(
    val width: Int,
    val height: Int,
    pixels: IntArray,
    rotationDegrees: Int,
) {
    private val upright: IntArray
    private val uprightWidth: Int
    private val uprightHeight: Int

    init {
        // Any value is taken: -90 gives ((-1 % 4) + 4) % 4 = 3 clockwise turns and 45 gives none,
        // whereas ML Kit accepts only 0, 90, 180 and 270.
        val turns = ((rotationDegrees / 90) % 4 + 4) % 4
        var p = pixels
        var w = width
        var h = height
        repeat(turns) {
            // One clockwise quarter turn: source (x, y) goes to (h - 1 - y, x) in an h-wide image.
            val out = IntArray(p.size)
            for (y in 0 until h) for (x in 0 until w) out[x * h + (h - 1 - y)] = p[y * w + x]
            p = out
            w = h.also { h = w }
        }
        upright = p
        uprightWidth = w
        uprightHeight = h
    }

    /**
     * The skin-coloured pixels of the upright image (RGB rule: R > 95, G > 40, B > 20, R above G
     * and B by more than 15 and a spread over 15), with their bounding box. Null when they cover
     * less than 1% of the image: no face then.
     */
    internal fun skin(): Skin? {
        val mask = BooleanArray(upright.size)
        var count = 0
        var left = uprightWidth; var top = uprightHeight; var right = -1; var bottom = -1
        for (i in upright.indices) {
            val c = upright[i]
            val r = (c shr 16) and 0xff; val g = (c shr 8) and 0xff; val b = c and 0xff
            if (r > 95 && g > 40 && b > 20 && r - g > 15 && r > b &&
                maxOf(r, g, b) - minOf(r, g, b) > 15) {
                mask[i] = true
                count++
                val x = i % uprightWidth; val y = i / uprightWidth
                if (x < left) left = x
                if (x > right) right = x
                if (y < top) top = y
                if (y > bottom) bottom = y
            }
        }
        if (count == 0 || count * 100 < upright.size) return null
        return Skin(mask, uprightWidth, Rect(left, top, right + 1, bottom + 1))
    }

    internal class Skin(val mask: BooleanArray, val width: Int, val bounds: Rect) {
        fun at(x: Int, y: Int) = mask[y * width + x]
    }

    companion object {
        @Throws(IOException::class)
        fun fromFilePath(context: Context, imageUri: Uri): InputImage {
            val bitmap = context.contentResolver.openInputStream(imageUri)?.use { BitmapFactory.decodeStream(it) }
                ?: throw IOException("Cannot decode $imageUri")
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            return InputImage(bitmap.width, bitmap.height, pixels, 0)
        }

        /** A YUV_420_888 camera image (as CameraX analysis gives it), converted to RGB. */
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val (yP, uP, vP) = image.planes
            val w = image.width
            val h = image.height
            val pixels = IntArray(w * h)
            for (y in 0 until h) for (x in 0 until w) {
                val l = yP.buffer.get(y * yP.rowStride + x * yP.pixelStride).toInt() and 0xff
                val u = (uP.buffer.get((y / 2) * uP.rowStride + (x / 2) * uP.pixelStride).toInt() and 0xff) - 128
                val v = (vP.buffer.get((y / 2) * vP.rowStride + (x / 2) * vP.pixelStride).toInt() and 0xff) - 128
                val r = (l + 1.402f * v).toInt().coerceIn(0, 255)
                val g = (l - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255)
                val b = (l + 1.772f * u).toInt().coerceIn(0, 255)
                pixels[y * w + x] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
            }
            return InputImage(w, h, pixels, rotationDegrees)
        }
    }
}
