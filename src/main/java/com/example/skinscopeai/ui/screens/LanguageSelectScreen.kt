/*
 * Shows a fixed header above a scrolling list of language cards, keeps the current pick in
 * remembered local state, and hands it to onConfirm only when the start button is tapped. Tapping
 * a card just updates that state, which recomposes the cards' selected flags and the button label
 * from startLabel. The button's lambda reads selected at tap time, so it always confirms the
 * latest card pick.
 */
package com.example.skinscopeai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.skinscopeai.core.AppLanguage
import com.example.skinscopeai.ui.components.LanguageCard
import com.example.skinscopeai.ui.components.PremiumBackground
import com.example.skinscopeai.ui.components.SubPageHeader
import com.example.skinscopeai.ui.components.WideButton
import com.example.skinscopeai.ui.theme.textDark
import com.example.skinscopeai.ui.theme.textMuted

/**
 * Language picker. Tapping the start button hands the selected language to [onConfirm].
 */
@Composable
fun LanguageSelectScreen(
    onConfirm: (AppLanguage) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts on KO; the user confirms or changes it.
    var selected by remember { mutableStateOf(AppLanguage.KO) }

    PremiumBackground {
        Column(
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Placed in the outer Column, outside the verticalScroll one, so the header stays put
            // while the cards scroll beneath it.
            SubPageHeader("Language", null)

            // Insets cover only the sides and bottom, leaving the top edge to the header. Because
            // padding comes after verticalScroll, the 24dp/16dp padding sits inside the scrolled
            // content and moves with it rather than framing a fixed viewport.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom))
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Prompt shown in Korean before any language is chosen.
                Text("사용할 언어를 선택해 주세요", color = textMuted, fontSize = 14.sp)

                // Spacing runs 28dp after the prompt, 10dp under each card, 20dp before the button
                // and 12dp before the footer.
                Spacer(Modifier.height(28.dp))

                // One card per language, in AppLanguage's declaration order.
                AppLanguage.entries.forEach { lang ->
                    LanguageCard(
                        lang = lang,
                        selected = lang == selected,
                        onClick = { selected = lang },
                        modifier = Modifier.padding(bottom = 10.dp),
                    )
                }

                Spacer(Modifier.height(20.dp))

                // The start button reflects the *selected* language.
                WideButton(text = startLabel(selected), onClick = { onConfirm(selected) })

                Spacer(Modifier.height(12.dp))
                // Static footer listing every start label at once, so it reads the same whatever
                // is selected; alpha 0.35 dims it beneath the button.
                Text(
                    text = "시작하기 · Start · スタート · 开始 · Bắt đầu",
                    modifier = Modifier.fillMaxWidth(),
                    color = textDark.copy(alpha = 0.35f),
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/** Per-language "start" label on the start button. */
private fun startLabel(lang: AppLanguage): String = when (lang) {
    // This when has no else branch, so it must cover every AppLanguage entry; adding a language
    // fails to compile until it gets a label here.
    AppLanguage.KO -> "시작하기"
    AppLanguage.EN -> "Start"
    AppLanguage.JA -> "スタート"
    AppLanguage.ZH -> "开始"
    AppLanguage.VI -> "Bắt đầu"
}
