/*
 * Runs the skin scan screen under Robolectric, in Korean, from a gallery pick to its outcome.
 * photo writes a generated JPEG to the cache. pickFromGallery composes the screen with a fake
 * picker that returns that file, clicks the load-photo button and waits for a given text. A
 * skin-toned image with a dark spot must reach the result card and pass a HIGH-triage result to
 * the chat. A blue image with no spot must show the skin-photo notice.
 */
package com.example.skinscopeai.ui.screens

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.app.ActivityOptionsCompat
import com.example.skinscopeai.analysis.SkinCancerResult
import com.example.skinscopeai.analysis.TriageLevel
import com.example.skinscopeai.core.AppLanguage
import com.example.skinscopeai.core.LocalAppLanguage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SkinCancerScanScreenTest {
    @get:Rule val rule = createComposeRule()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Only onConsultChat fills this. JUnit makes a new instance for each test, so it starts null
     * in each.
     */
    private var consulted: SkinCancerResult? = null

    /** A gallery JPEG: a background with an optional round spot in the middle. */
    private fun photo(background: Int, spot: Int?): Uri {
        // Pixels are row-major, and dx and dy measure from the centre (240, 180). The spot is the
        // disc of radius 90 there, about 25,400 of the 172,800 pixels.
        val pixels = IntArray(480 * 360) { i ->
            val dx = i % 480 - 240; val dy = i / 480 - 180
            if (spot != null && dx * dx + dy * dy < 90 * 90) spot else background
        }
        val bmp = Bitmap.createBitmap(pixels, 480, 360, Bitmap.Config.ARGB_8888)
        val file = File.createTempFile("gallery", ".jpg", context.cacheDir)
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        return Uri.fromFile(file)
    }

    /** Opens the screen and picks [picked] through "사진 불러오기", the picker answering with it. */
    private fun pickFromGallery(picked: Uri, shows: String) {
        // A PickVisualMedia launch is answered at once with picked. Any other contract gets no
        // answer.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(
                requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?,
            ) {
                if (contract is ActivityResultContracts.PickVisualMedia) dispatchResult(requestCode, picked)
            }
        }
        // It is provided through LocalActivityResultRegistryOwner, so the screen's launchers
        // register with this registry and need no Activity behind them.
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = registry
        }
        rule.setContent {
            CompositionLocalProvider(
                LocalActivityResultRegistryOwner provides owner,
                LocalAppLanguage provides AppLanguage.KO,
            ) {
                SkinCancerScanScreen(onBack = {}, onConsultChat = { consulted = it })
            }
        }
        rule.onNodeWithText("🖼  사진 불러오기").performClick()
        // Polls for up to 20 s. onAllNodesWithText gives an empty list, rather than failing, while
        // nothing matches yet.
        rule.waitUntil(20_000) { rule.onAllNodesWithText(shows).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun galleryPhotoRunsToAVerdictCardThatTheChatCanTake() {
        pickFromGallery(photo(Color.rgb(224, 172, 140), Color.rgb(45, 30, 28)), shows = "검사 결과")
        rule.onNodeWithText("피부과 진료 권장").assertExists()
        rule.onNodeWithText("악성 병변 가능성 합계").assertExists()
        rule.onNodeWithText("💬 AI 챗봇 상담 이어가기").performScrollTo().performClick()
        // With ?., a callback that never ran leaves null, which fails the comparison with HIGH.
        assertEquals(TriageLevel.HIGH, consulted?.triage)
    }

    @Test
    fun nonSkinPhotoShowsTheGateNotice() {
        pickFromGallery(photo(Color.rgb(60, 120, 200), null), shows = "피부 사진이 필요해요")
        rule.onNodeWithText("다시 촬영").performClick()
        // The load button is back, so the retake returned the screen to its start.
        rule.onNodeWithText("🖼  사진 불러오기").assertExists()
    }
}
