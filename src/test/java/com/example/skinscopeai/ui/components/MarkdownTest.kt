/*
 * Checks markdownToAnnotated on one input that mixes a heading, bold, italics, inline and fenced
 * code, a list item, a quote, a table and a rule. It compares the stripped text as a whole and the
 * styles on chosen words.
 */
package com.example.skinscopeai.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MarkdownTest {
    /**
     * Collects the styles of every span covering the first occurrence of word. It fails if word is
     * absent, so a missing word is not mistaken for an unstyled one.
     */
    private fun AnnotatedString.stylesOf(word: String): List<SpanStyle> {
        val at = text.indexOf(word)
        assertTrue("'$word' in '$text'", at >= 0)
        return spanStyles.filter { it.start <= at && it.end >= at + word.length }.map { it.item }
    }

    @Test fun marksBecomeStylesAndAreStripped() {
        val out = markdownToAnnotated(
            "## Care plan\n**Sunscreen** and *daily* use of `SPF*50`\n- moisturise **twice\n> see a doctor\n" +
                "| **Step** | Time |\n|---|:---:|\n| 30 | 2 |\n---\n```\n**raw**\n```"
        )
        // An unclosed ** is dropped as plain text, a * inside backticks and ** inside a fence
        // survive, the alignment row disappears, and table cells are joined with a middle dot.
        assertEquals("Care plan\nSunscreen and daily use of SPF*50\n• moisturise twice\n│ see a doctor\nStep · Time\n30 · 2\n────────\n**raw**", out.text)
        assertTrue(out.stylesOf("Care plan").any { it.fontWeight == FontWeight.Bold })
        assertTrue(out.stylesOf("Sunscreen").any { it.fontWeight == FontWeight.Bold })
        assertTrue(out.stylesOf("daily").any { it.fontStyle == FontStyle.Italic })
        assertTrue(out.stylesOf("SPF*50").any { it.fontFamily == FontFamily.Monospace })
        // Fenced content keeps its marks but is still shown in monospace.
        assertTrue(out.stylesOf("**raw**").any { it.fontFamily == FontFamily.Monospace })
        assertTrue(out.stylesOf("Step").any { it.fontWeight == FontWeight.Bold })
        // The unclosed bold leaves the list item's text without any style.
        assertTrue(out.stylesOf("moisturise").isEmpty())
    }
}
