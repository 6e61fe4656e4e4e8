package com.example.skinscopeai.ui

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.example.skinscopeai.MainActivity
import com.example.skinscopeai.core.AppLanguage
import com.example.skinscopeai.core.LanguageStore
import com.example.skinscopeai.core.Localization
import com.example.skinscopeai.core.RoleStore
import com.example.skinscopeai.freshProcess
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A skin-coloured oval (the face) on a dark background, as the camera sees it. */
internal fun faceScene(): Bitmap = Bitmap.createBitmap(IntArray(640 * 480) { k ->
    val dx = (k % 640 - 320) / 100f
    // dx and dy scale the offsets from the centre (320,240) by 100 and 140. So dx²+dy² ≤ 1 is an
    // oval 200 wide (x 220..420) and 280 tall.
    val dy = (k / 640 - 240) / 140f
    if (dx * dx + dy * dy <= 1f) Color.rgb(224, 172, 140) else Color.rgb(40, 44, 52)
}, 640, 480, Bitmap.Config.ARGB_8888)

/** Endpoints the app would reach on its own (update check, log upload) go to a closed local port. */
internal fun closedEndpoints() {
    System.setProperty("skinscope.update.url", "http://127.0.0.1:9/version.json")
    System.setProperty("skinscope.log.url", "http://127.0.0.1:9/log")
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSensorSession::class, ShadowSensorImage::class], qualifiers = "w400dp-h900dp")
class FaceAnalysisFlowTest {
    /**
     * Innermost in the chain, so the activity launches only after the fresh-process setup.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    // A set-up phone: language chosen, onboarding done, no role; the camera allowed and aimed at a face.
    @get:Rule val chain: RuleChain = RuleChain.outerRule(freshProcess { app, _ ->
        closedEndpoints()
        LanguageStore(app).setLanguage(AppLanguage.KO)
        RoleStore(app).setOnboardingCompleted(true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Installs the scene as the camera picture before the activity starts.
        TestCamera.install(faceScene())
    }).around(rule)

    /**
     * Releases the test camera after each run.
     */
    @After fun closeCamera() = TestCamera.close()

    private fun text(key: String) = Localization.get(key, AppLanguage.KO)

    /** Runs the app (main looper, camera threads, compose clock) until [matcher] shows, for at most 30 s. */
    private fun await(matcher: SemanticsMatcher) {
        rule.waitUntil(matcher.description, 30_000) {
            // Called on every poll so that previews on newly shown screens are attached as well.
            TestCamera.attachPreviews(rule.activity.window.decorView)
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
            rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun cameraShotGetsAFaceBoxAnalysisAndResult() {
        // The title shows once home has composed. The clickable node used next is the subtitle.
        await(hasText(text("home_tile_face")))
        rule.onNode(hasText(text("home_tile_face_sub")) and hasClickAction()).performScrollTo().performClick()

        // The live face mesh locks the guide, then the shutter sweeps and CameraX saves the shot.
        await(hasText(text("capture_locked")))
        rule.onNode(hasText(text("capture_title")) and hasClickAction()).performClick()
        await(hasText(text("image_view_analyze")))
        // The activity-scoped ViewModel, taken from the activity's store.
        val viewModel = ViewModelProvider(rule.activity)[LogiScopeViewModel::class.java]
        // single() fails unless exactly one face was found.
        val box = viewModel.uiState.value.faceDetections.single()
        // The oval spans x 220..420 of 640 (mirrored or not, it is centred).
        assertEquals(0.5f, box.left + box.width / 2, 0.03f)
        // 200 of 640 pixels is 0.3125 of the width, checked to within 0.03.
        assertEquals(200f / 640, box.width, 0.03f)

        rule.onNode(hasText(text("image_view_analyze")) and hasClickAction()).performClick()
        await(hasText(text("result_title")))
        // The result screen showing is not enough on its own: the ViewModel must also hold a
        // result.
        assertNotNull(viewModel.uiState.value.result)
    }
}
