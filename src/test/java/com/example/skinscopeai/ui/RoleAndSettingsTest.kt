/*
 * Checks what can be reached from home on a set-up phone that has no role yet. The first test
 * picks a link type and then a role on the role screen. It confirms both are kept in RoleStore and
 * that capture lands on standby while console lands on home. The second test walks through
 * settings: the model list, the knowledge section, and the microscope link choice kept in
 * MicroscopeStore. It then visits the guide and the developer centre using back navigation, and
 * ends on the install page's WebView. After each test, the view model's link is stopped.
 */
package com.example.skinscopeai.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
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
import com.example.skinscopeai.core.LinkType
import com.example.skinscopeai.core.Localization
import com.example.skinscopeai.core.MicroscopeLink
import com.example.skinscopeai.core.MicroscopeStore
import com.example.skinscopeai.core.RoleStore
import com.example.skinscopeai.freshProcess
import com.example.skinscopeai.ui.screens.DeveloperTopic
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** From home: the role choice and the settings pages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp") // tall enough that no tile sits under standby's tab bar
class RoleAndSettingsTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    // A set-up phone without a role (it starts on home) and with one chat model on it.
    @get:Rule val chain: RuleChain = RuleChain.outerRule(freshProcess { app, _ ->
        closedEndpoints()
        LanguageStore(app).setLanguage(AppLanguage.EN)
        RoleStore(app).setOnboardingCompleted(true)
        // Puts a file in the chat engine's model directory; the settings test expects to find it
        // listed by this name.
        File(GemmaChatEngine(app).modelDir(), "test.litertlm").writeText("stand-in model")
    }).around(rule)

    private val app = RuntimeEnvironment.getApplication()

    @After fun stopLink() = ViewModelProvider(rule.activity)[LogiScopeViewModel::class.java].stopLink()

    private fun text(key: String) = Localization.get(key, AppLanguage.EN)

    /**
     * Polls for up to 10 s, advancing the main looper by 50 ms per poll. Here hasText needs a
     * node's whole text to equal label, not just contain it.
     */
    private fun await(label: String) = rule.waitUntil(label, 10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
        rule.onAllNodes(hasText(label)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Clickable nodes only, scrolled into view first so tiles lower on the page can be tapped.
     */
    private fun tap(label: String) = rule.onNode(hasText(label) and hasClickAction()).performScrollTo().performClick()

    /**
     * The dispatcher is called on the UI thread. Each call pops one screen.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /**
     * Searches the view tree depth first and returns the first WebView, or null if there is none;
     * the !! below turns a missing WebView into a test failure.
     */
    private fun webViewIn(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webViewIn(g.getChildAt(it)) } }

    @Test
    fun chosenRoleAndLinkTypeAreSavedAndOpenStandbyOrHome() {
        await(text("home_tile_link"))
        tap(text("home_tile_link_sub"))
        await(text("role_select_title"))
        // The link-type labels are literal strings. The link type is picked before the role, and
        // the asserts below show both were saved.
        tap("Wi-Fi Direct")
        tap(text("role_capture_title"))
        await(text("standby_connect_console"))
        // New RoleStore instances read the persisted values, so these checks cover storage and not
        // just screen state.
        assertEquals(DeviceRole.CAPTURE, RoleStore(app).role.value)
        assertEquals(LinkType.WIFI_DIRECT, RoleStore(app).linkType.value)

        // Standby's change-role tile leads back; a console on the LAN lands on home with its link card.
        tap(text("home_tile_link_sub"))
        await(text("role_select_title"))
        tap("Wi-Fi LAN")
        tap(text("role_console_title"))
        // home_link_status belongs to the link card that home shows for a console.
        await(text("home_link_status"))
        assertEquals(DeviceRole.CONSOLE, RoleStore(app).role.value)
        assertEquals(LinkType.WIFI_LAN, RoleStore(app).linkType.value)
    }

    @Test
    fun settingsShowLinkModelsAndKnowledgeAndOpenGuideDeveloperCentreAndInstallPage() {
        await(text("home_tile_face"))
        // Settings is opened from the clickable gear emoji node.
        rule.onNode(hasText("⚙️") and hasClickAction()).performClick()

        // The model on the device is listed; the knowledge pack has its section.
        await("test.litertlm")
        rule.onNode(hasText(text("settings_kb_title"))).assertExists()
        // Either microscope link is chosen and kept; the test ends on the one it found.
        val found = MicroscopeStore(app).link.value
        // Taps the other link first and then the original, so each tap changes the stored value
        // and the store ends as it began. first throws if the enum has only one entry.
        for (link in listOf(MicroscopeLink.entries.first { it != found }, found)) {
            tap(link.label)
            assertEquals(link, MicroscopeStore(app).link.value)
        }

        tap(text("settings_guide_title"))
        await(text("guide_subtitle"))
        back()
        // The developer centre entry is matched by this literal label rather than through
        // Localization.
        tap("개발센터")
        tap(DeveloperTopic.ARCHITECTURE.title)
        // Waits for the topic's own summary text, which shows its detail page is open.
        await(DeveloperTopic.ARCHITECTURE.content.summary)
        // Two backs: the first leaves the topic and the second leaves the developer centre,
        // returning to settings.
        back()
        back()

        tap(text("settings_install_title"))
        await("SKIN CHECK")
        // The install page loads into a WebView somewhere in the window, and the WebView's shadow
        // records the last URL loaded.
        assertEquals("https://install.example/android/", shadowOf(webViewIn(rule.activity.window.decorView)!!).lastLoadedUrl)
    }
}
