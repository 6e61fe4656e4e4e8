/*
 * Builds the settings page: a fixed header over a scrolling column of cards for the live
 * microscope link, chat model management and the knowledge pack, followed by navigation rows.
 * SettingsScreen keeps no model or pack state of its own. It reads everything from ChatUiState and
 * hands every model, pack and navigation action to the caller's callbacks. The one exception is
 * the microscope choice, which it saves through a MicroscopeStore it creates and observes itself.
 * MicroscopeLinkCard and SettingsRow only render the values they are given and report taps upward.
 */
package com.example.skinscopeai.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.skinscopeai.chat.ChatUiState
import com.example.skinscopeai.core.LocalAppLanguage
import com.example.skinscopeai.core.Localization
import com.example.skinscopeai.core.MicroscopeLink
import com.example.skinscopeai.core.MicroscopeStore
import com.example.skinscopeai.microscope.Microscope
import com.example.skinscopeai.ui.components.PremiumBackground
import com.example.skinscopeai.ui.components.SubPageHeader
import com.example.skinscopeai.ui.theme.accentHighlight
import com.example.skinscopeai.ui.theme.outlineSoft
import com.example.skinscopeai.ui.theme.surfaceSoft
import com.example.skinscopeai.ui.theme.textDark
import com.example.skinscopeai.ui.theme.textMuted

/**
 * 설정 sub-page.
 *
 * 현미경 연결 방식, LLM 모델 관리, 원격 RAG 팩 관리를 담고
 * 설치·실행 / 사용법 가이드 / 개발센터 페이지로 가는 row를 둔다.
 */
@Composable
fun SettingsScreen(
    chatState: ChatUiState,
    onBack: () -> Unit,
    onInstallPage: () -> Unit,
    onUsageGuide: () -> Unit,
    onDeveloperCenter: () -> Unit,
    onRefreshModels: () -> Unit,
    onDownloadModel: (String) -> Unit,
    onUseModel: (String) -> Unit,
    onDeleteModel: (String) -> Unit,
    onDownloadKnowledge: () -> Unit,
    onDeleteKnowledge: () -> Unit,
) {
    // Every Localization.get call below uses this language, so a change to LocalAppLanguage
    // recomposes all localized labels on the page.
    val lang = LocalAppLanguage.current
    val context = LocalContext.current
    // remember keeps a single MicroscopeStore while this screen stays in composition. Without it,
    // each recomposition would build a new store. Leaving the screen and coming back creates a
    // fresh one.
    val microscopeStore = remember { MicroscopeStore(context) }
    // collectAsState is called without an initial value, so link is a StateFlow. After setLink,
    // the card's highlight and description follow the stored value through this state.
    val microscopeLink by microscopeStore.link.collectAsState()
    // The Unit key makes the model refresh run once each time the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { onRefreshModels() }
    PremiumBackground {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SubPageHeader(
                title = Localization.get("settings_title", lang),
                onBack = onBack,
            )
            // Only the horizontal and bottom safe-drawing insets are padded here, so this column
            // adds no top inset. The insets are applied before verticalScroll so the viewport
            // stays inside them. The 22dp padding comes after the scroll, so it belongs to the
            // scrolled content and moves with it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(
                        WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom)
                    )
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 22.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = Localization.get("settings_subtitle", lang),
                    color = textMuted,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(22.dp))

                // ─── 실시간 현미경 연결 ─────────────────────────────────────
                MicroscopeLinkCard(
                    selected = microscopeLink,
                    onSelect = { link ->
                        if (link != microscopeLink) {
                            // 채널 전환 전에 기존 소스는 확실히 해제
                            Microscope.get(context, microscopeLink).disconnect()
                            // This step only runs when a different link is picked. Tapping the
                            // already-selected button neither disconnects the active source nor
                            // writes to the store. Storing the new link updates microscopeLink
                            // through the collected state, which recomposes the card with the new
                            // selection and description.
                            microscopeStore.setLink(link)
                        }
                    },
                )

                Spacer(Modifier.height(10.dp))

                // ─── 모델 관리 ─────────────────────────────────────────────
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = surfaceSoft,
                    border = BorderStroke(1.dp, outlineSoft),
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("💬", fontSize = 20.sp)
                            Spacer(Modifier.size(12.dp))
                            Column {
                                Text(
                                    text = Localization.get("settings_llm_title", lang),
                                    color = textDark,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Text(
                                    text = Localization.get("settings_llm_sub", lang),
                                    color = textMuted,
                                    fontSize = 11.sp,
                                )
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                        // ModelPicker gets the whole chat state and decides itself which rows and
                        // actions to show. Its three callbacks pass a String straight through to
                        // the screen's onDownloadModel, onUseModel and onDeleteModel.
                        ModelPicker(
                            state = chatState,
                            onDownload = onDownloadModel,
                            onUse = onUseModel,
                            onDelete = onDeleteModel,
                        )
                    }
                }

                Spacer(Modifier.height(10.dp))

                // ─── 원격 RAG 관리 ────────────────────────────────────────
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = surfaceSoft,
                    border = BorderStroke(1.dp, outlineSoft),
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("📚", fontSize = 20.sp)
                            Spacer(Modifier.size(12.dp))
                            Text(
                                text = Localization.get("settings_kb_title", lang),
                                color = textDark,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        Spacer(Modifier.height(10.dp))
                        // Unlike the model callbacks, the pack callbacks take no argument, so this
                        // card acts on a single knowledge pack described by chatState.
                        KnowledgePackCard(
                            state = chatState,
                            onDownload = onDownloadKnowledge,
                            onDelete = onDeleteKnowledge,
                        )
                    }
                }

                Spacer(Modifier.height(10.dp))

                // ─── 설치/실행 안내 ────────────────────────────────────────
                SettingsRow(
                    emoji = "📲",
                    title = Localization.get("settings_install_title", lang),
                    subtitle = Localization.get("settings_install_sub", lang),
                    onClick = onInstallPage,
                )

                Spacer(Modifier.height(10.dp))

                // ─── 사용법 가이드 ────────────────────────────────────────
                SettingsRow(
                    emoji = "📖",
                    title = Localization.get("settings_guide_title", lang),
                    subtitle = Localization.get("settings_guide_sub", lang),
                    onClick = onUsageGuide,
                )

                Spacer(Modifier.height(10.dp))

                // This row's title and subtitle are fixed Korean literals rather than Localization
                // lookups, so they stay the same when lang changes.
                SettingsRow(
                    emoji = "⌘",
                    title = "개발센터",
                    subtitle = "AI 분석 로직, 로컬 LLM, 연결/배포 구조 문서",
                    onClick = onDeveloperCenter,
                )

                // The trailing 24dp spacer is inside the scrolling column, so it adds room after
                // the last row when scrolled to the end, on top of the bottom inset.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Shows one tappable navigation row. The whole Surface is the click target, so a tap anywhere on
 * the card calls onClick.
 */
@Composable
private fun SettingsRow(
    emoji: String,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = surfaceSoft,
        border = BorderStroke(1.dp, outlineSoft),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(emoji, fontSize = 20.sp)
            Spacer(Modifier.size(12.dp))
            // weight(1f) gives the text column all width left after the emoji and chevron. That
            // keeps the "›" at the right edge, and long titles or subtitles wrap instead of
            // pushing it off.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = textDark, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(subtitle, color = textMuted, fontSize = 11.sp)
            }
            Text("›", color = textMuted, fontSize = 18.sp)
        }
    }
}


// ─────────────────────────────────────── MicroscopeLinkCard ─────────────────────


/**
 * 실시간 현미경 연결 방식 선택 카드.
 */
@Composable
private fun MicroscopeLinkCard(
    selected: MicroscopeLink,
    onSelect: (MicroscopeLink) -> Unit,
) {
    // The card is stateless: the highlighted button and the subtitle come only from selected. A
    // tap only reports a link through onSelect and changes nothing until the caller passes a new
    // selected value.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = surfaceSoft,
        border = BorderStroke(1.dp, outlineSoft),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🔬", fontSize = 20.sp)
                Spacer(Modifier.size(12.dp))
                Column {
                    Text(
                        text = "현미경 연결 방식",
                        color = textDark,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The subtitle shows the description of the currently selected link, so it
                    // changes when the selection changes instead of describing the card as a
                    // whole.
                    Text(
                        text = selected.description,
                        color = textMuted,
                        fontSize = 11.sp,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One button is drawn for each MicroscopeLink entry, in declaration order. Each
                // has weight(1f), so all buttons share the row width equally after the 8dp gaps.
                // For example, with three entries each button is (W − 16dp) / 3 wide.
                for (link in MicroscopeLink.entries) {
                    // Selection is decided by equality with selected, so exactly one button is
                    // highlighted when selected is one of the entries.
                    val isSelected = link == selected
                    // The click always reports its own link, even when that link is already
                    // selected. Skipping same-link taps is left to the onSelect handler in
                    // SettingsScreen.
                    Surface(
                        onClick = { onSelect(link) },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                        color = if (isSelected) accentHighlight.copy(alpha = 0.16f) else surfaceSoft,
                        border = BorderStroke(
                            1.dp,
                            if (isSelected) accentHighlight else outlineSoft,
                        ),
                    ) {
                        Box(
                            modifier = Modifier.padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Text weight switches to SemiBold only for the selected label, so the
                            // selection is visible even where the accent color is hard to tell
                            // apart.
                            Text(
                                text = link.label,
                                color = if (isSelected) accentHighlight else textMuted,
                                fontSize = 12.sp,
                                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                            )
                        }
                    }
                }
            }
        }
    }
}
