/*
 * Renders ResultScreen on its own, in English, with a real analysis of a generated photo. It then
 * checks the ring chart and its legend interaction, followed by the care tips. The photo is
 * written as a JPEG, wrapped as a CapturedImage and passed through OnDeviceSkinAnalyzer, so the
 * asserted values come from the analyzer's output rather than fixed numbers.
 */
package com.example.skinscopeai.ui.screens

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.example.skinscopeai.analysis.OnDeviceSkinAnalyzer
import com.example.skinscopeai.chat.ModelStatus
import com.example.skinscopeai.core.AppLanguage
import com.example.skinscopeai.core.LocalAppLanguage
import com.example.skinscopeai.model.CaptureMode
import com.example.skinscopeai.model.CapturedImage
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResultScreenTest {
    @get:Rule val rule = createComposeRule()
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun showsTheAnalyzedPhotosRingScoreAndCareTips() {
        // A skin-toned portrait photo with a few darker spots, saved as a capture would be.
        val spots = listOf(120 to 180, 240 to 200, 180 to 320)
        // Pixels of a 360x480 image in row-major order. A pixel whose squared distance to a spot
        // centre is under 196 is darker; for example, (125, 185) is 25 + 25 = 50 from (120, 180),
        // so it is dark.
        val pixels = IntArray(360 * 480) { i ->
            val x = i % 360; val y = i / 360
            if (spots.any { (sx, sy) -> (x - sx) * (x - sx) + (y - sy) * (y - sy) < 14 * 14 }) Color.rgb(150, 95, 70)
            else Color.rgb(224, 172, 140)
        }
        val bmp = Bitmap.createBitmap(pixels, 360, 480, Bitmap.Config.ARGB_8888)
        val file = File.createTempFile("face", ".jpg", context.cacheDir)
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        val image = CapturedImage(0, CaptureMode.NORMAL, 11, Uri.fromFile(file))
        // runBlocking waits for the suspend analysis before composing, so result stays fixed for
        // the rest of the test.
        val result = runBlocking { OnDeviceSkinAnalyzer(context).analyze(listOf(image)) }

        rule.setContent {
            CompositionLocalProvider(LocalAppLanguage provides AppLanguage.EN) {
                ResultScreen(
                    result = result,
                    images = listOf(image),
                    reportModelStatus = ModelStatus.MISSING,
                    onBack = {},
                    onChat = {},
                )
            }
        }

        // The ring: its six metrics in the legend, each with its value, and the score in the centre.
        val ring = result.metrics.filter { it.label in RING_ORDER }
        // Every name in RING_ORDER must match a metric, so the ring has exactly that many entries.
        assertEquals(RING_ORDER.size, ring.size)
        // A legend row is one clickable node holding both label and value, so both texts must
        // match the same node.
        ring.forEach { m -> rule.onNode(hasClickAction() and hasText(m.label) and hasText("${m.value}")).assertExists() }
        // The score is found by sitting beside the centre caption, so a legend value equal to the
        // score does not match.
        rule.onNode(hasText("${result.overallScore}") and hasAnySibling(hasText("Overall\nSkin Health"))).assertExists()
        // Tapping a legend row puts that metric in the centre; tapping it again brings the score back.
        val first = ring.first()
        rule.onNode(hasClickAction() and hasText(first.label)).performClick()
        // After selection the "label · status" caption appears exactly once, and after the second
        // tap it is gone.
        rule.onAllNodesWithText("${first.label} · ${first.statusText}").assertCountEquals(1)
        rule.onNode(hasClickAction() and hasText(first.label)).performClick()
        rule.onAllNodesWithText("${first.label} · ${first.statusText}").assertCountEquals(0)

        // Care tips.
        assertTrue(result.solutions.isNotEmpty())
        // onFirst because a tip title may appear more than once on the screen.
        result.solutions.forEach { rule.onAllNodesWithText(it.title).onFirst().assertExists() }
    }
}
