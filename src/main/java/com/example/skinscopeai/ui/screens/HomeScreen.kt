package com.example.skinscopeai.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.skinscopeai.R
import com.example.skinscopeai.comms.LinkState
import com.example.skinscopeai.core.LocalAppLanguage
import com.example.skinscopeai.core.Localization
import com.example.skinscopeai.model.SkinAnalysisResult
import com.example.skinscopeai.ui.components.GlassCard
import com.example.skinscopeai.ui.components.PremiumBackground
import com.example.skinscopeai.ui.components.SettingsButton
import com.example.skinscopeai.ui.components.WhiteStatusBarIcons
import com.example.skinscopeai.ui.components.WideButton
import com.example.skinscopeai.ui.theme.accentHighlight
import com.example.skinscopeai.ui.theme.brandClay
import com.example.skinscopeai.ui.theme.brandEspresso
import com.example.skinscopeai.ui.theme.brandIvory
import com.example.skinscopeai.ui.theme.brandNude
import com.example.skinscopeai.ui.theme.cardSurface
import com.example.skinscopeai.ui.theme.detectionGreen
import com.example.skinscopeai.ui.theme.errorCoral
import com.example.skinscopeai.ui.theme.outlineSoft
import com.example.skinscopeai.ui.theme.textDark
import com.example.skinscopeai.ui.theme.textMuted

/**
 * 홈 허브: 피부 점수 히어로, AI 멘토 카드, (콘솔이면) 촬영기 연결 카드, 바로가기 타일,
 * 최근 지표와 하단 탭 바.
 */
@Composable
fun HomeScreen(
    isConsole: Boolean,
    linkState: LinkState,
    result: SkinAnalysisResult?,
    onRemoteSessionClick: () -> Unit,
    onConnectLink: () -> Unit,
    onCaptureClick: () -> Unit,
    onChatClick: () -> Unit,
    onSkinCancerScanClick: () -> Unit,
    onResetClick: () -> Unit,
    onChangeLanguageClick: () -> Unit,
    onSettingsClick: () -> Unit,
) {
    val lang = LocalAppLanguage.current

    WhiteStatusBarIcons()
    PremiumBackground {
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            HomeHero(
                lastResult = result,
                onStartCheck = onCaptureClick,
                onLanguage = onChangeLanguageClick,
                onSettings = onSettingsClick,
            )
            Column(
                modifier = Modifier.fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
                    .padding(horizontal = 16.dp),
            ) {
                MentorQuickCard(onOpen = onChatClick, modifier = Modifier.offset(y = (-30).dp))

                // 콘솔 기기만 촬영기 연결 상태와 원격 진단 버튼을 본다.
                if (isConsole) {
                    SectionTitle(Localization.get("home_link_status", lang))
                    ConsoleLinkCard(linkState, onRemoteSessionClick, onConnectLink)
                    Spacer(Modifier.height(22.dp))
                }

                SectionTitle(Localization.get("home_quick_title", lang))
                TileGrid(
                    listOf(
                        HomeTile(Localization.get("home_tile_face", lang), R.drawable.home_tile_face, onCaptureClick, Localization.get("home_tile_face_sub", lang)),
                        HomeTile(Localization.get("home_tile_lesion", lang), R.drawable.chat_concern_spot, onSkinCancerScanClick, Localization.get("home_tile_lesion_sub", lang)),
                        HomeTile(Localization.get("home_chat_title", lang), R.drawable.chat_concern_health, onChatClick, Localization.get("home_tile_chat_sub", lang)),
                        HomeTile(
                            Localization.get(if (isConsole) "home_tile_role" else "home_tile_link", lang),
                            R.drawable.home_tile_link,
                            onResetClick,
                            Localization.get("home_tile_link_sub", lang),
                        ),
                    )
                )

                // 최근 분석이 있으면 지표 타일을 보여준다.
                if (result != null) {
                    Spacer(Modifier.height(22.dp))
                    SectionTitle(Localization.get("home_recent_title", lang))
                    TileGrid(
                        result.metrics.map { m ->
                            HomeTile(m.label, R.drawable.home_tile_face, null, m.statusText, m.value.toString(), null, m.accent)
                        }
                    )
                }

                // Leaves room for the tab bar overlaid at the bottom.
                Spacer(Modifier.height(110.dp))
                Spacer(Modifier.windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom)))
            }
        }

        HomeTabBar(
            onHome = onCaptureClick,
            onSkin = onSkinCancerScanClick,
            onChat = onChatClick,
            modifier = Modifier.align(Alignment.BottomCenter)
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom))
                .padding(bottom = 14.dp),
        )
    }
}

/**
 * 상단 히어로: 언어·설정 버튼, 인사, 최근 피부 점수(없으면 안내)와 체크 시작 버튼.
 * 아래 카드가 30dp 겹치도록 아래쪽 여백을 더 둔다.
 */
@Composable
fun HomeHero(
    lastResult: SkinAnalysisResult?,
    onStartCheck: () -> Unit,
    onLanguage: () -> Unit,
    onSettings: () -> Unit,
) {
    val lang = LocalAppLanguage.current
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(Brush.verticalGradient(listOf(brandEspresso, brandClay)), RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp))
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
            .padding(start = 22.dp, end = 22.dp, top = 12.dp, bottom = 52.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("SKIN CHECK", color = brandIvory, fontSize = 15.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            Spacer(Modifier.weight(1f))
            Surface(onClick = onLanguage, shape = RoundedCornerShape(50), color = brandIvory.copy(alpha = 0.18f)) {
                Text("🌐 ${lang.code.uppercase()}", color = brandIvory, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp))
            }
            Spacer(Modifier.width(8.dp))
            SettingsButton(onClick = onSettings)
        }
        Spacer(Modifier.height(22.dp))
        Text(Localization.get("home_greeting", lang), color = brandNude, fontSize = 13.sp)
        Spacer(Modifier.height(6.dp))
        Text(Localization.get("home_score_label", lang), color = brandIvory, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // Without a result the score shows a dash.
        Text(lastResult?.overallScore?.toString() ?: "—", color = brandIvory, fontSize = 44.sp, fontWeight = FontWeight.Bold)
        Text(
            Localization.get(if (lastResult != null) "home_score_has" else "home_score_empty", lang),
            color = brandNude, fontSize = 12.sp, lineHeight = 18.sp,
        )
        Spacer(Modifier.height(16.dp))
        Surface(onClick = onStartCheck, shape = RoundedCornerShape(50), color = brandIvory) {
            Text(
                Localization.get("home_hero_cta", lang),
                color = brandEspresso, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 22.dp, vertical = 12.dp),
            )
        }
    }
}

/** AI 멘토 상담 바로가기 카드. */
@Composable
fun MentorQuickCard(onOpen: () -> Unit, modifier: Modifier = Modifier) {
    val lang = LocalAppLanguage.current
    Surface(
        onClick = onOpen,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = cardSurface,
        border = BorderStroke(1.dp, outlineSoft),
        shadowElevation = 4.dp,
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.chat_mentor_hero), contentDescription = null, modifier = Modifier.size(52.dp))
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(Localization.get("home_chat_title", lang), color = textDark, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(Localization.get("home_chat_sub", lang), color = textMuted, fontSize = 11.sp, lineHeight = 16.sp)
            }
            Spacer(Modifier.width(8.dp))
            Text(Localization.get("home_chat_cta", lang) + " ›", color = accentHighlight, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
fun SectionTitle(text: String) {
    Text(
        text,
        color = textDark,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
    )
}

/** Tiles in rows of two; an odd last tile keeps half the width. */
@Composable
fun TileGrid(tiles: List<HomeTile>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        tiles.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { tile -> TileCard(tile, Modifier.weight(1f)) }
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** A tile without onClick is drawn the same but takes no taps. */
@Composable
private fun TileCard(tile: HomeTile, modifier: Modifier) {
    val content: @Composable () -> Unit = {
        Column(Modifier.padding(14.dp)) {
            Image(painterResource(tile.icon), contentDescription = null, modifier = Modifier.size(34.dp))
            Spacer(Modifier.height(10.dp))
            Text(tile.title, color = textDark, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            tile.value?.let { v ->
                Text(v + tile.unit.orEmpty(), color = tile.accent, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            tile.sub?.let { Text(it, color = textMuted, fontSize = 11.sp) }
        }
    }
    val shape = RoundedCornerShape(18.dp)
    val border = BorderStroke(1.dp, outlineSoft)
    val onClick = tile.onClick
    if (onClick != null) {
        Surface(onClick = onClick, modifier = modifier, shape = shape, color = cardSurface, border = border, content = content)
    } else {
        Surface(modifier = modifier, shape = shape, color = cardSurface, border = border, content = content)
    }
}

/** 하단 탭 바: 피부 체크, 병변 스캔, 상담. */
@Composable
fun HomeTabBar(
    onHome: () -> Unit,
    onSkin: () -> Unit,
    onChat: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val lang = LocalAppLanguage.current
    Surface(
        modifier = modifier.padding(horizontal = 24.dp).fillMaxWidth(),
        shape = RoundedCornerShape(50),
        color = brandEspresso,
        shadowElevation = 6.dp,
    ) {
        Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            TabItem(R.drawable.home_tile_face, Localization.get("home_tile_face", lang), onHome)
            TabItem(R.drawable.chat_concern_spot, Localization.get("home_tile_lesion", lang), onSkin)
            TabItem(R.drawable.chat_concern_health, Localization.get("home_chat_title", lang), onChat)
        }
    }
}

@Composable
private fun TabItem(icon: Int, label: String, onClick: () -> Unit) {
    Surface(onClick = onClick, shape = RoundedCornerShape(50), color = brandEspresso) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Image(painterResource(icon), contentDescription = null, modifier = Modifier.size(24.dp))
            Text(label, color = brandIvory, fontSize = 10.sp)
        }
    }
}

/**
 * 콘솔의 촬영기 연결 카드: 상태, 안내 문구, 그리고 연결되면 원격 진단 시작, 아니면 연결 버튼.
 */
@Composable
private fun ConsoleLinkCard(linkState: LinkState, onRemoteSession: () -> Unit, onConnect: () -> Unit) {
    val lang = LocalAppLanguage.current
    val (statusKey, guideKey, color) = when (linkState) {
        LinkState.CONNECTED -> Triple("home_status_connected", null, detectionGreen)
        LinkState.CONNECTING -> Triple("home_status_connecting", "home_guide_searching", accentHighlight)
        LinkState.DISCOVERING -> Triple("home_status_searching_fail", "home_guide_searching", accentHighlight)
        LinkState.ERROR -> Triple("home_status_error", "home_guide_error", errorCoral)
        LinkState.IDLE -> Triple("home_status_idle", "home_guide_idle", textMuted)
    }
    GlassCard {
        Text(Localization.get(statusKey, lang), color = color, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        guideKey?.let {
            Spacer(Modifier.height(6.dp))
            Text(Localization.get(it, lang), color = textMuted, fontSize = 12.sp, lineHeight = 18.sp)
        }
        Spacer(Modifier.height(14.dp))
        when (linkState) {
            LinkState.CONNECTED -> WideButton(Localization.get("home_btn_remote_start", lang), onClick = onRemoteSession)
            // Searching or connecting keeps the button disabled until the link settles.
            LinkState.CONNECTING, LinkState.DISCOVERING ->
                WideButton(Localization.get("home_btn_connecting", lang), onClick = onConnect, enabled = false)
            else -> WideButton(Localization.get("home_btn_connect", lang), onClick = onConnect)
        }
    }
}
