/*
 * Exercises the gallery scan path end to end on Robolectric: synthetic photos are written as
 * JPEGs, decoded through decodeUpright, centre-cropped, passed through SkinImageGate and
 * classified. The tests assert that a plain skin tone is normal, a large dark spot is high triage
 * melanoma, a blue photo is gated out, and an EXIF quarter turn is applied. Assertions check only
 * verdicts and coarse colour ranges, because JPEG compression changes the exact pixels.
 */
package com.example.skinscopeai.analysis

import android.graphics.Bitmap
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import com.example.skinscopeai.util.decodeUpright
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LesionScanTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * A 480x360 gallery photo saved as JPEG: a background with an optional round spot in the
     * middle, or a dark left half with [darkLeft].
     */
    private fun photo(background: Int, spot: Int?, radius: Float = 40f, darkLeft: Boolean = false): File {
        // Index i maps to column i % 480 and row i / 480, so dx and dy are measured from the
        // centre (240, 180). Since && binds tighter than ||, a pixel is painted when it lies
        // inside the spot's circle or in the left half with darkLeft; with no spot that colour is
        // black.
        val pixels = IntArray(480 * 360) { i ->
            val dx = i % 480 - 240f; val dy = i / 480 - 180f
            if (spot != null && dx * dx + dy * dy < radius * radius || darkLeft && dx < 0) spot ?: Color.BLACK
            else background
        }
        val bmp = Bitmap.createBitmap(pixels, 480, 360, Bitmap.Config.ARGB_8888)
        val file = File.createTempFile("lesion", ".jpg", context.cacheDir)
        // Quality 92 still alters pixels slightly, which is why the colour checks below use wide
        // margins.
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        return file
    }

    /** The gallery path of the scan screen: decode, centre crop, skin gate, classify. */
    private fun scan(classifier: SkinCancerClassifier, photo: File): SkinCancerResult? {
        // The equality check right after is the only property of centreCrop this test relies on.
        val square = classifier.centreCrop(decodeUpright(context, Uri.fromFile(photo)), fromCamera = false)
        assertEquals(square.width, square.height)
        // Null stands for a gated photo; classify is never called for it.
        if (SkinImageGate.inspect(square) == SkinGate.NOT_SKIN) return null
        return classifier.classify(square)
    }

    @Test
    fun skinPhotosGetAVerdictThatFollowsThePixels() {
        val classifier = SkinCancerClassifier.get(context)
        // A classifier that failed to load fails here, with its initError as the message.
        assertTrue(classifier.initError ?: "", classifier.isReady)
        val skin = Color.rgb(224, 172, 140)

        val plain = scan(classifier, photo(skin, null))!!
        assertEquals(ScanVerdict.NORMAL, plain.verdict)
        assertEquals(TriageLevel.NONE, plain.triage)

        // A large, very dark spot: the malignant classes together pass the referral threshold.
        val dark = scan(classifier, photo(skin, Color.rgb(45, 30, 28), radius = 90f))!!
        assertEquals(ScanVerdict.LESION, dark.verdict)
        assertEquals(TriageLevel.HIGH, dark.triage)
        assertEquals("MEL", dark.top.code)
        // Every class score is returned, not just the top one.
        assertEquals(9, dark.all.size)
    }

    @Test
    fun nonSkinPhotoIsGated() {
        // A plain blue photo must stop at the gate.
        assertNull(scan(SkinCancerClassifier.get(context), photo(Color.rgb(60, 120, 200), null)))
    }

    @Test
    fun exifOrientationIsApplied() {
        val file = photo(Color.WHITE, null, darkLeft = true)
        ExifInterface(file.path).apply {
            // saveAttributes rewrites the JPEG on disk with the new orientation tag.
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        // Turned a quarter clockwise: portrait, and the dark left half is now on top.
        val upright = decodeUpright(context, Uri.fromFile(file))
        assertEquals(360 to 480, upright.width to upright.height)
        // Upright (180, 100) reads stored row 179, column 100, which lies in the dark left half;
        // upright (180, 380) reads stored column 380, which is white.
        assertTrue(Color.red(upright.getPixel(180, 100)) < 60 && Color.red(upright.getPixel(180, 380)) > 200)
    }
}
