/*
 * Runs the whole app on a set-up phone with no chat model. The test opens chat from home, points
 * the download field at a local server, downloads a small model file and sends one question. The
 * rule chain starts the served folder first, then a fresh process that closes outside endpoints
 * and sets English and finished onboarding, and only then the activity. Every step waits for
 * on-screen text rather than sleeping for a fixed time.
 */
package com.example.skinscopeai.ui

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.skinscopeai.MainActivity
import com.example.skinscopeai.chat.GemmaChatEngine
import com.example.skinscopeai.core.AppLanguage
import com.example.skinscopeai.core.LanguageStore
import com.example.skinscopeai.core.Localization
import com.example.skinscopeai.core.RoleStore
import com.example.skinscopeai.freshProcess
import java.io.File
import java.util.concurrent.TimeUnit
import localserver.LocalServer
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A set-up phone with no chat model: the chat screen downloads one and answers with it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp") // tall enough that no tile sits under home's tab bar
class ChatDownloadTest {
    /**
     * Not a rule of its own: it runs innermost in the chain below.
     */
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Outermost in the chain, so the folder exists before the server and the app start, and it is
     * removed last.
     */
    private val served = TemporaryFolder()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(served).around(freshProcess { app, _ ->
        closedEndpoints()
        LanguageStore(app).setLanguage(AppLanguage.EN)
        RoleStore(app).setOnboardingCompleted(true)
    }).around(rule)

    /**
     * Labels come from Localization, so the test follows the English strings.
     */
    private fun text(key: String) = Localization.get(key, AppLanguage.EN)

    private fun await(label: String) = rule.waitUntil(label, 15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
        // A short real sleep lets background work, such as the download, move forward between
        // idles.
        Thread.sleep(5)
        rule.onAllNodes(hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aModelDownloadedFromTheChatLoadsAndAnswersWithoutLeaving() {
        // 300,000 bytes in a repeating byte pattern, served as the model file.
        File(served.root, "small.litertlm").writeBytes(ByteArray(300_000) { it.toByte() })
        LocalServer(served.root).use { server ->
            await(text("home_tile_chat_sub"))
            rule.onNode(hasText(text("home_tile_chat_sub")) and hasClickAction()).performScrollTo().performClick()
            await(text("chat_title_download"))
            // The field starts out holding the default model URL, and it is found by that text.
            rule.onNode(hasText(GemmaChatEngine.DEFAULT_MODEL_URL)).performTextReplacement("${server.url}/small.litertlm")
            rule.onNode(hasText(text("chat_btn_download")) and hasClickAction()).performScrollTo().performClick()

            await(text("chat_placeholder"))
            rule.onNode(hasSetTextAction() and hasText(text("chat_placeholder"))).performTextReplacement("Is sunscreen needed daily")
            rule.onNode(hasText("➤") and hasClickAction()).performClick()
            // The answer repeats the question after "You asked:".
            await("You asked: Is sunscreen needed daily")
            // Back home before the test ends: a focused field left a frame request pending that held up
            // the Compose effects of a later test's activity.
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            await(text("home_tile_chat_sub"))
        }
    }
}
