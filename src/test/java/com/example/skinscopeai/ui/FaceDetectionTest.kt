/*
 * Checks that face detection on a saved photo returns one box, in fractions of the image size,
 * that matches a skin-coloured rectangle. The photo is written as a JPEG to the cache. Detection
 * starts undispatched, then the main looper is idled so the detector's listeners run before the
 * box is awaited.
 */
package com.example.skinscopeai.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FaceDetectionTest {

    @Test
    fun aFaceColouredAreaGivesABoxWhereItIs() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // A 200x100 blue-grey photo with a skin-coloured area at x 50..99, y 20..79.
        val pixels = IntArray(200 * 100) { i ->
            val x = i % 200
            val y = i / 200
            if (x in 50..99 && y in 20..79) Color.rgb(224, 172, 138) else Color.rgb(60, 90, 140)
        }
        val photo = File(app.cacheDir, "face.jpg")
        photo.outputStream().use { Bitmap.createBitmap(pixels, 200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, it) }

        val detecting = async(start = CoroutineStart.UNDISPATCHED) { LogiScopeViewModel(app).detectFaces(app, Uri.fromFile(photo)) }
        // The detector's listeners run on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        val box = detecting.await().single()

        // Expected fractions: left 50/200 = 0.25, top 20/100 = 0.2, width 50/200 = 0.25 and height
        // 60/100 = 0.6.
        assertEquals(0.25f, box.left, 0.02f)
        assertEquals(0.2f, box.top, 0.02f)
        assertEquals(0.25f, box.width, 0.02f)
        assertEquals(0.6f, box.height, 0.02f)
    }
}
