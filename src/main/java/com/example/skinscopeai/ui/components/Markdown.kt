package com.example.skinscopeai.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle

/**
 * The assistant writes Markdown, but a Compose [Text] renders characters literally. So
 * [markdownToAnnotated] converts the common subset (bold, italic, strikethrough, code, headings,
 * bullets, block quotes, rules, pipe tables) into a styled [AnnotatedString] that any Text can draw.
 *
 * It's kept pure, with no Compose runtime beyond the string types.
 */

/**
 * Convert a Markdown string into styled text.
 *
 * Anything unrecognised is passed through as plain text rather than dropped.
 */
fun markdownToAnnotated(markdown: String): AnnotatedString = buildAnnotatedString {
    var inFence = false
    var first = true
    markdown.replace("\r\n", "\n").split('\n').forEach { rawLine ->
        val line = rawLine.trimEnd()

        // Fence lines toggle code mode and are not printed; table divider lines are dropped
        // outside code.
        if (line.matches(FENCE)) {
            inFence = !inFence
            return@forEach
        }
        if (!inFence && line.matches(TABLE_DIVIDER)) return@forEach

        if (!first) append('\n')
        first = false

        // Monospace content survives the rest of the conversion intact: characters inside a
        // code block are not formatting markers.
        if (inFence) {
            withStyle(CODE) { append(line) }
            return@forEach
        }

        val heading = HEADING.matchEntire(line)
        val bullet = BULLET.matchEntire(line)
        val quote = QUOTE.matchEntire(line)
        when {
            heading != null ->
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { appendInline(heading.groupValues[1]) }
            // A horizontal rule has no single-glyph equivalent in a proportional font, so draw
            // one — leaving it out entirely would read as a missing section.
            line.matches(RULE) ->
                append("────────")
            // Table rows survive whole so the columns stay attached to their header, without the
            // delimiter bars cluttering the answer.
            line.trimStart().startsWith("|") ->
                appendInline(line.trim().trim('|').split('|').joinToString(" · ") { it.trim() })
            bullet != null -> {
                // Two spaces of indent per nesting level.
                append("  ".repeat(bullet.groupValues[1].length / 2))
                append("• ")
                appendInline(bullet.groupValues[2])
            }
            quote != null -> {
                append("│ ")
                appendInline(quote.groupValues[1])
            }
            else -> appendInline(line)
        }
    }
}

/** Plain text with the Markdown stripped, for the places that cannot show styling at all. */
fun markdownToPlain(markdown: String): String = markdownToAnnotated(markdown).text

private val FENCE = Regex("""^\s*(```|~~~).*$""")
private val HEADING = Regex("""^\s{0,3}#{1,6}\s+(.*?)\s*#*$""")
private val RULE = Regex("""^\s{0,3}([-*_])(\s*\1){2,}\s*$""")
private val TABLE_DIVIDER = Regex("""^\s*\|?(\s*:?-+:?\s*\|)+\s*(:?-+:?\s*)?$""")
private val BULLET = Regex("""^(\s*)[-*+]\s+(.*)$""")
private val QUOTE = Regex("""^\s*>\s?(.*)$""")
private val CODE = SpanStyle(fontFamily = FontFamily.Monospace)

/**
 * Inline pass, applied to the inside of headings as well as to body lines.
 *
 * Each matched span pushes its style and then recurses into its content, except code spans,
 * whose content is appended verbatim.
 */
private fun AnnotatedString.Builder.appendInline(text: String) {
    val source = HTML_TAG.replace(BR.replace(text, "\n"), "").replace("&nbsp;", " ").replace("***", "**")
    var cursor = 0
    INLINE.findAll(source).forEach { match ->
        appendPlain(source.substring(cursor, match.range.first))
        val g = match.groups
        when {
            g[2] != null -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                appendInline(g[2]!!.value)
            }
            g[3] != null -> withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) {
                appendInline(g[3]!!.value)
            }
            g[4] != null -> withStyle(CODE) { append(g[4]!!.value) }
            g[5] != null -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                appendInline(g[5]!!.value)
            }
            g[6] != null -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                appendInline(g[6]!!.value)
            }
            g[7] != null -> appendInline(g[7]!!.value)
        }
        cursor = match.range.last + 1
    }
    appendPlain(source.substring(cursor))
}

/**
 * Appends text that matched no inline span, after removing [DANGLING] markers and unescaping
 * [ESCAPE] sequences.
 */
private fun AnnotatedString.Builder.appendPlain(text: String) {
    if (text.isEmpty()) return
    val stripped = DANGLING.replace(text, "")
    append(ESCAPE.replace(stripped, "$1"))
}

/** Inline HTML tags; they are not Markdown and would otherwise render verbatim. */
private val HTML_TAG =
    Regex("""(?i)</?(b|strong|i|em|u|span|p|div|sup|sub|small)\b[^>]*>""")

private val DANGLING =
    Regex("""(?<!\\)(\*{2,}|_{2,}|~{2,}|`+)""")

private val BR = Regex("""(?i)<br\s*/?>""")

private val ESCAPE = Regex("""\\([\\`*_{}\[\]()#+\-.!|~>])""")

private val INLINE =
    Regex("""(\*\*|__)(.+?)\1|~~(.+?)~~|`([^`]+)`|\*([^*\s](?:[^*]*[^*\s])?)\*|(?<!\w)_([^_\s](?:[^_]*[^_\s])?)_(?!\w)|\[([^\]]+)]\([^)\s]*\)""")
