/*
 * Renders a scrollable help page: a fixed header with a back callback, a subtitle, then one card
 * for each entry of the private guideSteps list, in list order. Each card shows the entry's emoji,
 * a step label numbered from its position, and a title and description looked up by key in the
 * current language. Because numbers come from list position, adding or reordering entries
 * renumbers the cards with no other change.
 */
package com.example.skinscopeai.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.skinscopeai.core.LocalAppLanguage
import com.example.skinscopeai.core.Localization
import com.example.skinscopeai.ui.components.GlassCard
import com.example.skinscopeai.ui.components.PremiumBackground
import com.example.skinscopeai.ui.components.SubPageHeader
import com.example.skinscopeai.ui.theme.accentHighlight
import com.example.skinscopeai.ui.theme.textDark
import com.example.skinscopeai.ui.theme.textMuted

/**
 * "How to Use" — a step-by-step usage guide. Every label is resolved through
 * Localization with the current LocalAppLanguage at composition time, so the
 * page follows the app's language setting.
 */
@Composable
fun UsageGuideScreen(onBack: () -> Unit) {
    // Read once, so every Localization.get call below uses the same language during this
    // composition.
    val lang = LocalAppLanguage.current
    PremiumBackground {
        Column(Modifier.fillMaxSize()) {
            // The header sits outside the scrolling Column, so it stays in place while the steps
            // scroll beneath it.
            SubPageHeader(title = Localization.get("guide_title", lang), onBack = onBack)
            // Insets pad only the horizontal and bottom edges, since this column starts below the
            // header. They are applied before verticalScroll, so they stay outside the scrolled
            // content, while the 22dp padding applied after it is inside the content.
            Column(
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom))
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 22.dp),
            ) {
                Spacer(Modifier.height(6.dp))
                Text(Localization.get("guide_subtitle", lang), color = textMuted, fontSize = 13.sp)
                Spacer(Modifier.height(20.dp))

                // idx is zero-based, so the first entry shows "STEP 1" and the ninth shows "STEP
                // 9"; the "STEP" word itself is a fixed string not passed through Localization.
                guideSteps.forEachIndexed { idx, step ->
                    GlassCard(Modifier.padding(bottom = 10.dp)) {
                        Row {
                            Text(step.emoji, fontSize = 20.sp)
                            Spacer(Modifier.size(12.dp))
                            // weight(1f) gives the text column all the width left after the emoji
                            // and spacer, so long descriptions wrap within the card.
                            Column(Modifier.weight(1f)) {
                                Text(
                                    "STEP ${idx + 1}",
                                    color = accentHighlight,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    letterSpacing = 1.2.sp,
                                )
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    Localization.get(step.titleKey, lang),
                                    color = textDark,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Spacer(Modifier.height(6.dp))
                                Text(
                                    Localization.get(step.descKey, lang),
                                    color = textMuted,
                                    fontSize = 12.sp,
                                    lineHeight = 19.sp,
                                )
                            }
                        }
                    }
                }
                // Extra space after the last card so it does not end flush with the scroll bottom.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Holds localization keys rather than text, so displayed strings follow the language without
 * rebuilding the list.
 */
private data class GuideStep(val emoji: String, val titleKey: String, val descKey: String)

/**
 * Created once at file level; its order fixes both card order and step numbers.
 */
private val guideSteps = listOf(
    GuideStep("📡", "guide_step1_title", "guide_step1_desc"),
    GuideStep("🗣️", "guide_step2_title", "guide_step2_desc"),
    GuideStep("🔌", "guide_step3_title", "guide_step3_desc"),
    GuideStep("📶", "guide_step4_title", "guide_step4_desc"),
    GuideStep("📸", "guide_step5_title", "guide_step5_desc"),
    GuideStep("🧪", "guide_step6_title", "guide_step6_desc"),
    GuideStep("📊", "guide_step7_title", "guide_step7_desc"),
    GuideStep("🔬", "guide_step8_title", "guide_step8_desc"),
    GuideStep("💬", "guide_step9_title", "guide_step9_desc"),
)
