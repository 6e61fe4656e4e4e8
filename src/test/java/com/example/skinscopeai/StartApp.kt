/*
 * Launches MainActivity under a Compose rule on Robolectric, with freshProcess outside it. It
 * advances the virtual main clock past the splash, then prints every visible text node, in English
 * or whatever language the fresh start shows.
 */
package com.example.skinscopeai

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app: MainActivity on Robolectric, as the launcher would, then prints the texts of the
 * screen it lands on once the splash is over. Not a test (surefire's name patterns skip it); run it
 * with `mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Outer rule first: the process reset happens before the compose rule starts the activity.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(freshProcess()).around(rule)

    @Test
    fun start() {
        // The splash hands over after about 1.5 s.
        rule.mainClock.advanceTimeBy(3_000)
        // 3 s is twice the splash hand-over; waitForIdle then lets the pending composition and
        // layout settle before semantics are read.
        rule.waitForIdle()
        val root = rule.onRoot().fetchSemanticsNode().boundsInRoot
        // The unmerged tree lists texts inside buttons and rows separately, and the overlap filter
        // drops nodes laid out outside the root's bounds.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .filter { it.boundsInRoot.overlaps(root) }
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        println("SkinScope AI started; the first screen shows:")
        texts.forEach { println("  $it") }
    }
}
