/*
 * Runs a console ViewModel and a capture ViewModel in one activity. twoLinkedPhones links them
 * from their own screens. The console connects only after the capture side has logged that its
 * server is listening, because the console sweeps just once. The tests check three things: the
 * preview and the remote shutter cross the link and the result comes back; the link forms again
 * after the capture side leaves; and a multi-light trigger returns a result with one image per
 * capture mode.
 */
package com.example.skinscopeai.ui

import android.Manifest
import android.graphics.Color
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.example.skinscopeai.comms.LinkState
import com.example.skinscopeai.comms.WifiLanLink
import com.example.skinscopeai.core.AppLanguage
import com.example.skinscopeai.core.DeviceRole
import com.example.skinscopeai.core.LanguageStore
import com.example.skinscopeai.core.Localization
import com.example.skinscopeai.core.RoleStore
import com.example.skinscopeai.freshProcess
import com.example.skinscopeai.model.CaptureMode
import com.example.skinscopeai.ui.navigation.LogiScopeNavHost
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * Two phones side by side in one window, each with its own ViewModel and nav host, linked over the
 * LAN link on loopback (the console's sweep is pointed at 127.0.0.1 by the build).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSensorSession::class, ShadowSensorImage::class], qualifiers = "w800dp-h900dp")
class RemoteSessionTest {
    /**
     * A plain ComponentActivity: the test sets the content itself instead of launching
     * MainActivity.
     */
    private val rule = createAndroidComposeRule<ComponentActivity>()

    // Both phones set up; the capture phone's camera is allowed and aimed at a face.
    @get:Rule val chain: RuleChain = RuleChain.outerRule(freshProcess { app, _ ->
        closedEndpoints()
        LanguageStore(app).setLanguage(AppLanguage.KO)
        RoleStore(app).run { setRole(DeviceRole.CAPTURE); setOnboardingCompleted(true) }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        TestCamera.install(faceScene())
    }).around(rule)

    /**
     * Both ViewModels are built on this one application.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var captureVm: LogiScopeViewModel
    private lateinit var consoleVm: LogiScopeViewModel
    /**
     * Kept so that the test can read the console's current route.
     */
    private lateinit var consoleNav: NavHostController

    /**
     * Stops both links, then closes the test camera.
     */
    @After fun tearDown() {
        captureVm.stopLink()
        consoleVm.stopLink()
        TestCamera.close()
    }

    private fun text(key: String) = Localization.get(key, AppLanguage.KO)

    /**
     * The timeout defaults to 30 s, and callers pass a longer one for slow steps.
     */
    private fun await(matcher: SemanticsMatcher, timeoutMs: Long = 30_000) {
        rule.waitUntil(matcher.description, timeoutMs) {
            TestCamera.attachPreviews(rule.activity.window.decorView)
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
            rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /**
     * Like await, but for a plain condition on state or routes, and without attaching previews.
     */
    private fun until(what: String, done: () -> Boolean) = rule.waitUntil(what, 30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
        done()
    }

    /** The console sweeps once, so it connects only after the capture phone listens (for the [n]th time). */
    private fun captureListening(n: Int = 1) = until("capture listening") {
        // Counts every "server listening" line logged so far in this test. That is why a second
        // listen needs n = 2.
        ShadowLog.getLogsForTag(WifiLanLink.TAG).count { it.msg.startsWith("server listening") } >= n
    }

    /**
     * Scrolls first so that a label below the visible area can still be clicked.
     */
    private fun click(key: String) = rule.onNode(hasText(text(key)) and hasClickAction()).performScrollTo().performClick()

    /** The console (left) and the capture phone (right) side by side, each connected from its own screen. */
    private fun twoLinkedPhones() {
        // The role store is read when a ViewModel starts: the first one is the capture phone.
        captureVm = LogiScopeViewModel(app)
        // Switched to console after construction. By then the capture ViewModel has already read
        // the stored capture role.
        consoleVm = LogiScopeViewModel(app).apply { setRole(DeviceRole.CONSOLE) }
        rule.setContent {
            Row {
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    // Assigned on every composition so that the test can read routes.
                    consoleNav = rememberNavController()
                    LogiScopeNavHost(consoleNav, consoleVm)
                }
                Box(Modifier.weight(1f).fillMaxHeight()) { LogiScopeNavHost(rememberNavController(), captureVm) }
            }
        }

        // Each phone connects from its own screen: standby on the capture phone, home on the console.
        await(hasText(text("standby_connect_console")))
        // Clicked on the capture phone's standby screen, which starts its server.
        click("standby_connect_console")
        captureListening()
        await(hasText(text("home_btn_connect")))
        // Only now does the console sweep, after the capture side is listening.
        click("home_btn_connect")
        await(hasText(text("home_btn_remote_start")))
    }

    @Test
    fun previewReachesConsoleShutterReachesCaptureAndResultComesBack() {
        twoLinkedPhones()
        click("home_btn_remote_start")

        // The capture phone opens its camera and streams; the console shows the live frame.
        await(hasContentDescription(text("capture_title")))
        // The frame that the console received from the capture phone's camera.
        val frame = consoleVm.uiState.value.remotePreview!!
        val centre = frame.getPixel(frame.width / 2, frame.height / 2)
        // The skin tone 224,172,140 has red above green above blue, which the background 40,44,52
        // does not.
        assertTrue("face colour in the middle", Color.red(centre) > Color.green(centre) && Color.green(centre) > Color.blue(centre))

        // The console's shutter makes the capture phone shoot and analyse; the result comes back.
        rule.onNode(hasText(text("image_view_analyze")) and hasClickAction()).performClick()
        // 60 s, because the capture phone shoots and analyses before the result can appear.
        await(hasText(text("result_title")), 60_000)
        rule.waitUntil("console on result", 30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            // Waits on the console's own route, because the result title may show first on the
            // capture phone's half.
            consoleNav.currentDestination?.route == "result"
        }
        assertNotNull(consoleVm.uiState.value.result)
        // Equal overall scores tie the console's result to the capture phone's result.
        assertEquals(captureVm.uiState.value.result?.overallScore, consoleVm.uiState.value.result?.overallScore)
        // The remote shutter flag must be cleared after the shot.
        assertFalse(captureVm.uiState.value.remoteShutterRequested)

        // The result header's back arrow lands on home, where a second shot works.
        rule.onNode(hasClickAction() and hasAnySibling(hasText(text("result_title")))).performClick()
        until("console home") { consoleNav.currentDestination?.route == "home" }
        click("home_btn_remote_start")
        await(hasContentDescription(text("capture_title")))
        rule.onNode(hasText(text("image_view_analyze")) and hasClickAction()).performClick()
        // Needs both the result route and a non-null result before it passes.
        until("second result") { consoleNav.currentDestination?.route == "result" && consoleVm.uiState.value.result != null }
    }

    @Test
    fun connectAfterTheCapturePhoneDroppedLinksAgain() {
        twoLinkedPhones()
        // The capture phone leaves the link, as its role change does; the console's link drops.
        captureVm.stopLink()
        // The console sees the link drop and goes back to IDLE.
        until("console dropped") { consoleVm.uiState.value.linkState == LinkState.IDLE }
        click("standby_connect_console")
        // n = 2 because the first "server listening" line is still in the log.
        captureListening(2)
        click("home_btn_connect")
        // The console's home button must reach CONNECTED again.
        until("linked again") { consoleVm.uiState.value.linkState == LinkState.CONNECTED }
    }

    @Test
    fun multiLightTriggerShootsWithTheCameraSourceAndSendsResultAndImagesBack() {
        // Links are started directly on the ViewModels, with no UI composed.
        captureVm = LogiScopeViewModel(app)
        consoleVm = LogiScopeViewModel(app).apply { setRole(DeviceRole.CONSOLE) }
        // The capture side starts first and is confirmed listening, because the console sweeps
        // only once.
        captureVm.startLink()
        captureListening()
        consoleVm.startLink()
        until("linked") { consoleVm.uiState.value.linkState == LinkState.CONNECTED }

        // The console asks for every light; the capture phone shoots each with its camera source,
        // analyses them, and the result and one image per light come back.
        consoleVm.triggerRemoteCapture()
        // Waits until the console holds a result and has stopped capturing.
        until("result and images") { consoleVm.uiState.value.run { result != null && !isCapturing } }
        // One image per capture mode, in enum order, on both phones.
        assertEquals(CaptureMode.entries, captureVm.uiState.value.capturedImages.map { it.mode })
        assertEquals(CaptureMode.entries, consoleVm.uiState.value.capturedImages.map { it.mode })
        assertEquals(captureVm.uiState.value.result?.overallScore, consoleVm.uiState.value.result?.overallScore)
    }
}
