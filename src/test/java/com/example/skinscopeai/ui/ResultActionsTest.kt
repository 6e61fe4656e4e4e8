/*
 * Drives the result screen's actions end to end on a capture phone. A photo is accepted and
 * analysed through the activity's view model, and the result tile is opened. Then sharing, saving
 * to the gallery, the PDF report, the AI report and the link to chat are exercised in one ordered
 * test. Each step leaves the UI where the next one begins, so the order of taps matters. Outputs
 * are read back through Robolectric's shadows: the started chooser intent, the content resolver's
 * recorded inserts and registered output streams, and the latest toast.
 */
package com.example.skinscopeai.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore.Downloads
import android.provider.MediaStore.Images
import android.provider.MediaStore.MediaColumns
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.example.skinscopeai.MainActivity
import com.example.skinscopeai.chat.GemmaChatEngine
import com.example.skinscopeai.core.AppLanguage
import com.example.skinscopeai.core.DeviceRole
import com.example.skinscopeai.core.LanguageStore
import com.example.skinscopeai.core.Localization
import com.example.skinscopeai.core.RoleStore
import com.example.skinscopeai.freshProcess
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** Robolectric's legacy graphics has no PDF writer (handle 0: startPage throws); other natives stay no-ops. */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    /**
     * A nonzero handle lets PdfDocument treat the document as open, which it needs before
     * startPage.
     */
    @Implementation protected fun nativeCreateDocument(): Long = 1
    companion object {
        /**
         * Returns a nonzero page handle for the same reason. The other native calls keep their
         * default no-op behaviour, so drawing and writing a page produce no bytes.
         */
        @JvmStatic @Implementation protected fun nativeStartPage(document: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int): Long = 1
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class], qualifiers = "w400dp-h1600dp") // standby's tiles clear of its tab bar
class ResultActionsTest {
    /**
     * Built here but placed inside the chain below. The outer setup therefore runs before the
     * activity is launched, and the activity reads the stores as they were set there.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    // A capture phone in standby with the chat model on the device.
    @get:Rule val chain: RuleChain = RuleChain.outerRule(freshProcess { app, _ ->
        closedEndpoints()
        LanguageStore(app).setLanguage(AppLanguage.EN)
        // A capture role with onboarding completed makes the activity open on standby, which is
        // the first thing the test waits for.
        RoleStore(app).run { setRole(DeviceRole.CAPTURE); setOnboardingCompleted(true) }
        // Writes a file into the chat engine's model directory so that the AI report and chat
        // steps find a model on the device.
        File(GemmaChatEngine(app).modelDir(), "test.litertlm").writeText("stand-in model")
    }).around(rule)

    private val app = RuntimeEnvironment.getApplication()

    /**
     * English is fixed in setup, so labels are looked up for EN to match what the screen shows.
     */
    private fun text(key: String) = Localization.get(key, AppLanguage.EN)

    /**
     * Waits up to 20 s. Each poll advances the paused main looper by 50 ms so that posted work and
     * delays make progress, then checks the condition. By default the condition is that some
     * node's text contains what, and what also names the wait if it times out.
     */
    private fun await(what: String, done: () -> Boolean = { rule.onAllNodes(hasText(what, substring = true)).fetchSemanticsNodes().isNotEmpty() }) =
        rule.waitUntil(what, 20_000) { shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS); done() }

    /**
     * Matches only clickable nodes, so a label that also appears as plain text elsewhere does not
     * make the match ambiguous.
     */
    private fun button(label: String, substring: Boolean = false) = rule.onNode(hasText(label, substring) and hasClickAction())

    /**
     * Scrolls the node into view before clicking, so buttons further down a scrolling screen can
     * still be reached.
     */
    private fun tap(label: String, substring: Boolean = false) = button(label, substring).performScrollTo().performClick()

    /**
     * Returns the content values of the most recent insert into the given collection. It throws
     * NoSuchElementException, failing the test, if nothing was inserted there.
     */
    private fun lastInsert(into: Uri) = shadowOf(app.contentResolver).insertStatements.last { it.uri == into }.contentValues

    @Test
    fun shareSaveToGalleryPdfAiReportAndChat() {
        await(text("standby_connect_console"))
        // A photo taken on this phone, analysed as the image view's button does.
        val photo = File(app.cacheDir, "face.jpg").apply { outputStream().use { faceScene().compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        // Comes from the activity's own ViewModel store, so it is the same instance the screens
        // observe.
        val vm = ViewModelProvider(rule.activity)[LogiScopeViewModel::class.java]
        vm.acceptCapturedPhoto(rule.activity, Uri.fromFile(photo))
        // analyze works on the captured images in state, so the test polls uiState until the
        // accepted photo appears before calling it.
        await("photo") { vm.uiState.value.capturedImages.isNotEmpty() }
        vm.analyze()
        await(text("standby_tile_result"))
        tap(text("standby_tile_result"))
        await(text("share_btn_open"))

        // Share: the card goes to the system chooser as a FileProvider uri.
        tap(text("share_btn_open"), substring = true)
        button(text("share_btn_share")).performClick()
        // nextStartedActivity takes the oldest intent the app started; the share button must have
        // started the chooser and nothing before it.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // EXTRA_INTENT carries the wrapped send intent. Its stream uri is typed by asking the
        // content resolver, which is how the provider reports image/png.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", app.contentResolver.getType(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!))

        // Robolectric's MediaStore numbers entries 1, 2, ...; its file streams can't close on Java 17.
        val png = ByteArrayOutputStream()
        shadowOf(app.contentResolver).run {
            // Uri 1 receives the gallery PNG so its bytes can be decoded below, and uri 2 takes
            // the PDF's bytes, which are discarded. These numbers hold only because the save
            // happens before the PDF download.
            registerOutputStream(Uri.parse("${Images.Media.EXTERNAL_CONTENT_URI}/1"), png)
            registerOutputStream(Uri.parse("${Downloads.EXTERNAL_CONTENT_URI}/2"), ByteArrayOutputStream())
        }
        // Save to gallery: the card as a PNG in Pictures/SKIN CHECK.
        button(text("share_btn_save")).performClick()
        // The toast is checked first, confirming the write completed before its insert and bytes
        // are inspected.
        assertEquals(text("share_saved"), ShadowToast.getTextOfLatestToast())
        assertEquals("Pictures/SKIN CHECK", lastInsert(Images.Media.EXTERNAL_CONTENT_URI).getAsString(MediaColumns.RELATIVE_PATH))
        // The card is written 1080 pixels wide, independent of the 400dp test screen.
        assertEquals(1080, BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size()).width)
        button(text("share_close")).performClick()

        // PDF report into Downloads.
        tap(text("result_pdf_download"))
        val pdf = lastInsert(Downloads.EXTERNAL_CONTENT_URI)
        assertEquals("application/pdf", pdf.getAsString(MediaColumns.MIME_TYPE))
        // The toast names the saved file and ends with the display name given to the insert.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(pdf.getAsString(MediaColumns.DISPLAY_NAME)))

        // AI report from the chat engine, written into the result screen; then on to the chat.
        tap("Publish Detailed Report")
        await("You asked:")
        tap(text("result_chat_prompt"))
        // Reaching the chat header confirms the result screen's chat prompt navigates to the chat.
        await(text("chat_header_title"))
    }
}
