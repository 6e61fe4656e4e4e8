/*
 * Tests the on-device skin analyzer on synthetic JPEGs instead of camera frames. facePhoto draws
 * an oval patch of skin colour with repeatable noise and optional dark bands, saves it in the
 * cache and returns its file Uri. analyze wraps that Uri once per CaptureMode and runs
 * OnDeviceSkinAnalyzer to completion, checking that the last progress report is exactly 1. One
 * test compares a light, smooth face with a darker, noisier, spotted one; the other checks the
 * fixed metrics returned when the image can't be read.
 */
package com.example.skinscopeai.analysis

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.example.skinscopeai.model.CaptureMode
import com.example.skinscopeai.model.CapturedImage
import com.example.skinscopeai.model.DetectionBox
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SkinAnalysisTest {
    private val context = RuntimeEnvironment.getApplication()
    private val face = DetectionBox(0.2f, 0.15f, 0.6f, 0.7f)

    /**
     * A 300x400 JPEG: a face-sized oval of [skin] with pixel noise of +-[grain], on a grey
     * background; [spots] adds dark blotches.
     */
    private fun facePhoto(skin: Int, grain: Int, spots: Boolean): Uri {
        // A fixed seed means the same arguments always give the same pixels, so results repeat
        // from run to run.
        var seed = 7
        val pixels = IntArray(300 * 400) { i ->
            val x = i % 300; val y = i / 300
            // Offsets from the centre (150, 200) are divided by the radii 90 and 140, and points
            // where ox² + oy² > 1 fall outside the oval. For example, x = 250, y = 200 gives ox ≈
            // 1.11, so that pixel is background.
            val ox = (x - 150) / 90f; val oy = (y - 200) / 140f
            if (ox * ox + oy * oy > 1f) return@IntArray Color.rgb(90, 95, 105)
            // Int overflow wraps, which this generator step relies on. ushr 16 keeps the value
            // non-negative, so the remainder is 0..2*grain and n falls in -grain..grain (grain 3
            // gives -3..3).
            seed = seed * 1103515245 + 12345
            val n = ((seed ushr 16) % (2 * grain + 1)) - grain
            var r = Color.red(skin) + n; var g = Color.green(skin) + n; var b = Color.blue(skin) + n
            // This darkens one diagonal band of 12-pixel cells in every five, by 70/60/50 on
            // red/green/blue.
            if (spots && (x / 12 + y / 12) % 5 == 0) { r -= 70; g -= 60; b -= 50 }
            // coerceIn stops noise and darkening from pushing a channel outside 0..255.
            Color.rgb(r.coerceIn(0, 255), g.coerceIn(0, 255), b.coerceIn(0, 255))
        }
        val file = File.createTempFile("face", ".jpg", context.cacheDir)
        file.outputStream().use {
            Bitmap.createBitmap(pixels, 300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 92, it)
        }
        return Uri.fromFile(file)
    }

    /** As LogiScopeViewModel does: one photo stands for every capture mode. */
    private fun analyze(uri: Uri, faceBox: DetectionBox?) = runBlocking {
        // The same Uri stands for every mode, and the index serves as both id and timestamp.
        val images = CaptureMode.entries.mapIndexed { i, mode -> CapturedImage(i, mode, i.toLong(), uri) }
        var last = 0f
        // The callback keeps only the latest progress value, so the assertion checks where the
        // analyzer ended.
        OnDeviceSkinAnalyzer(context).analyze(images, faceBox) { last = it }.also { assertEquals(1f, last) }
    }

    @Test
    fun resultsFollowThePixels() {
        val light = analyze(facePhoto(Color.rgb(226, 180, 150), grain = 3, spots = false), face)
        val dark = analyze(facePhoto(Color.rgb(150, 100, 75), grain = 14, spots = true), face)

        for (r in listOf(light, dark)) {
            assertEquals(6, r.metrics.size)
            assertTrue(r.regions.isNotEmpty())
            assertNotNull(r.heatmap)
            // overallScore must equal the truncated integer mean of the six metric values.
            assertEquals(r.metrics.map { it.value }.average().toInt(), r.overallScore)
        }
        fun value(r: com.example.skinscopeai.model.SkinAnalysisResult, label: String) =
            r.metrics.first { it.label == label }.value
        // Metrics are looked up by their exact label string, and first throws if a label is
        // absent.
        assertTrue(value(light, "피부 밝기") > value(dark, "피부 밝기"))
        assertTrue(value(light, "색소 침착") > value(dark, "색소 침착"))
        assertTrue(light.overallScore > dark.overallScore)
        // Region scores must differ between the two photos, so they cannot be constant.
        assertNotEquals(light.regions.map { it.score }, dark.regions.map { it.score })
        assertTrue(dark.detections.isNotEmpty())
    }

    @Test
    fun unreadableImageFallsBackToDefaultMetrics() {
        // This file is never created, so the analyzer cannot decode any image.
        val missing = Uri.fromFile(File(context.cacheDir, "missing.jpg"))
        val r = analyze(missing, null)
        // These fixed values sum to 475, and 475 / 6 ≈ 79.2 truncates to the 79 asserted next, in
        // line with the averaging rule above.
        assertEquals(listOf(78, 74, 80, 82, 76, 85), r.metrics.map { it.value })
        assertEquals(79, r.overallScore)
        assertTrue(r.regions.isEmpty() && r.detections.isEmpty())
        assertNull(r.heatmap)
    }
}
