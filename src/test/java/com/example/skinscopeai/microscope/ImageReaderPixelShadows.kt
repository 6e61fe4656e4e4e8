/*
 * Robolectric shadows that let a test read back what was drawn on an ImageReader's surface. The
 * reader shadow creates a bitmap the first time the surface is requested and installs a canvas
 * over it. Later, the image shadow finds its reader, takes that bitmap and wraps its bytes as a
 * single plane. Both shadows must be registered together, and getPlanes assumes that the surface
 * was requested first.
 */
package com.example.skinscopeai.microscope

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.Image
import android.media.ImageReader
import android.view.Surface
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric's legacy ImageReader gives its Surface a Canvas without pixels and its images no
 * planes. This backs that Canvas with a bitmap, so what a producer draws on the surface is kept.
 */
@Implements(ImageReader::class)
class ShadowPixelImageReader : ShadowImageReader() {
    @RealObject private lateinit var reader: ImageReader
    var pixels: Bitmap? = null

    @Implementation
    override fun nativeGetSurface(): Surface {
        if (pixels == null) {
            // The bitmap is sized to the reader. It is set by reflection into the parent's private
            // canvas field so that later drawing lands in it.
            pixels = Bitmap.createBitmap(reader.width, reader.height, Bitmap.Config.ARGB_8888).also { bmp ->
                ShadowImageReader::class.java.getDeclaredField("canvas").apply { isAccessible = true }.set(this, Canvas(bmp))
            }
        }
        return super.nativeGetSurface()
    }
}

/** Hands the reader's drawn pixels out as the image's one RGBA plane. */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class ShadowPixelImage : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject private lateinit var image: Image

    @Implementation
    fun getPlanes(): Array<Image.Plane> {
        // this$0 is the inner class's reference to the ImageReader that encloses it.
        val reader = ReflectionHelpers.getField<ImageReader>(image, "this$0")
        val bitmap = Shadow.extract<ShadowPixelImageReader>(reader).pixels!!
        val buffer = ByteBuffer.allocate(bitmap.byteCount)
        bitmap.copyPixelsToBuffer(buffer)
        // Rewound after the copy so that readers start at the first byte, not at the end.
        buffer.rewind()
        return arrayOf(object : Image.Plane() {
            // ARGB_8888 takes 4 bytes per pixel, so a frame 640 wide has rows of 2560 bytes.
            override fun getRowStride() = bitmap.width * 4
            override fun getPixelStride() = 4
            override fun getBuffer() = buffer
        })
    }
}
