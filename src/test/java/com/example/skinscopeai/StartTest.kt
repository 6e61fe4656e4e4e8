/*
 * Runs MainActivity twice under different seeded storage: a first run is walked through language
 * choice and onboarding to home, and a second start with a saved capture role must land on
 * standby. awaitText advances the virtual clock in small steps, so the splash delay and navigation
 * run without real waiting.
 */
package com.example.skinscopeai

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.skinscopeai.core.AppLanguage
import com.example.skinscopeai.core.DeviceRole
import com.example.skinscopeai.core.LanguageStore
import com.example.skinscopeai.core.RoleStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    // A second start finds what an earlier run saved.
    @get:Rule val chain: RuleChain = RuleChain.outerRule(freshProcess { app, test ->
        if (test.methodName.startsWith("secondStart")) {
            // The seed is keyed on the method name, so only secondStart tests get English and the
            // capture role with onboarding done; the others start with empty stores, like a first
            // install.
            LanguageStore(app).setLanguage(AppLanguage.EN)
            RoleStore(app).run { setRole(DeviceRole.CAPTURE); setOnboardingCompleted(true) }
        }
    }).around(rule)

    // Runs the app's clock (splash delay, navigation) until [text] shows, for at most 5 s of it.
    private fun awaitText(text: String) {
        // 50 steps of 100 ms give the 5 s bound; the loop returns as soon as a matching node
        // exists.
        repeat(50) {
            if (rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()) return
            rule.mainClock.advanceTimeBy(100)
        }
        // Reached only when the text never appeared, so the test fails here with the assertion's
        // message.
        rule.onNode(hasText(text)).assertExists()
    }

    @Test
    fun firstRunGoesThroughLanguageAndOnboardingToHome() {
        // Splash hands over to the language choice on a first run.
        awaitText("English")
        rule.onNodeWithText("English").performClick()
        // The Start button may lie below the visible area, so it is scrolled into view before the
        // click.
        rule.onNodeWithText("Start").performScrollTo().performClick()
        // Onboarding speaks the chosen language; skipping it lands on home.
        awaitText("Skip")
        rule.onNodeWithText("Skip").performClick()
        awaitText("Quick start")
        // Home is checked by a second label besides the one that ended the wait.
        rule.onNodeWithText("My skin score").assertExists()

        // Both choices are saved for the next start.
        val app = RuntimeEnvironment.getApplication()
        // New store instances on the same Application read the values the taps wrote.
        assertEquals(AppLanguage.EN, LanguageStore(app).language.value)
        assertTrue(RoleStore(app).onboardingCompleted.value)
    }

    @Test
    fun secondStartWithCaptureRoleLandsOnStandby() {
        // English labels show that the seeded language was applied, and the standby texts show
        // that the role and the onboarding flag skipped both choices.
        awaitText("Connect to Console")
        rule.onNodeWithText("Capture on this phone").assertExists()
    }
}
