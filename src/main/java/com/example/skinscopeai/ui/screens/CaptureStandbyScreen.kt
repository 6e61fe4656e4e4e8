/*
 * Renders the standby screen of the capturing device: one scrollable column with a hero header, a
 * quick card, a console-link status card driven by linkState, the light-rig row, a microscope row
 * and a grid of quick-action tiles, with a tab bar aligned to the bottom of the background on top
 * of that column. Besides the looping dot animation and the scroll position, this function keeps
 * no state. Every value it shows arrives as a parameter, and each tap handled here goes out
 * through a callback, so the caller owns connection, capture and result state. Labels are looked
 * up by key through Localization with the language read from LocalAppLanguage.
 */
package com.example.skinscopeai.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.skinscopeai.R
import com.example.skinscopeai.comms.LinkState
import com.example.skinscopeai.core.Localization
import com.example.skinscopeai.core.LocalAppLanguage
import com.example.skinscopeai.model.SkinAnalysisResult
import com.example.skinscopeai.ui.components.GlassCard
import com.example.skinscopeai.ui.components.PremiumBackground
import com.example.skinscopeai.ui.components.WhiteStatusBarIcons
import com.example.skinscopeai.ui.components.WideButton
import com.example.skinscopeai.ui.theme.accentHighlight
import com.example.skinscopeai.ui.theme.brandNude
import com.example.skinscopeai.ui.theme.cardSurface
import com.example.skinscopeai.ui.theme.detectionGreen
import com.example.skinscopeai.ui.theme.errorCoral
import com.example.skinscopeai.ui.theme.surfaceSoft
import com.example.skinscopeai.ui.theme.textDark
import com.example.skinscopeai.ui.theme.textMuted

/**
 * 촬영 대기 화면: 콘솔 연결 상태, 광원 장비 연결, 빠른 작업 타일과 하단 탭 바를 보여준다.
 */
@Composable
fun CaptureStandbyScreen(
    linkState: LinkState,
    statusText: String?,
    isBusy: Boolean,
    progress: Float,
    resultReady: Boolean,
    lastResult: SkinAnalysisResult?,
    lightConnected: Boolean,
    onConnectConsole: () -> Unit,
    onConnectLight: () -> Unit,
    onLocalCapture: () -> Unit,
    onSkinCancer: () -> Unit,
    onChat: () -> Unit,
    onViewResult: () -> Unit,
    onChangeRole: () -> Unit,
    onLanguage: () -> Unit,
    onSettings: () -> Unit,
) {
    // Read once per composition and passed to every Localization.get call below, so all labels
    // here use the same language.
    val lang = LocalAppLanguage.current

    // The looping transition exists only to pulse the status dot, and its alpha is not used
    // anywhere else.
    val transition = rememberInfiniteTransition(label = "dot")
    // Alpha runs from 0.3 to 1 over 1000 ms and then back again, so one full pulse of the dot
    // takes 2 seconds and the dot never fully disappears.
    val dotAlpha by transition.animateFloat(
        initialValue = 0.3f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1000), RepeatMode.Reverse),
        label = "dotAlpha",
    )
    // Maps each link state to a localization key and a colour. The when has no else branch, so a
    // new LinkState value will not compile until it gets a pair here. CONNECTING and DISCOVERING
    // share accentHighlight but show different text.
    val (stateCode, stateColor) = when (linkState) {
        LinkState.CONNECTED -> "label_connected" to detectionGreen
        LinkState.CONNECTING -> "label_connecting" to accentHighlight
        LinkState.DISCOVERING -> "label_discovering" to accentHighlight
        LinkState.ERROR -> "label_error" to errorCoral
        LinkState.IDLE -> "label_idle" to textMuted
    }

    WhiteStatusBarIcons()
    PremiumBackground {
        // The scroll wraps the hero as well, so the whole page scrolls together and no part of it
        // stays fixed except the tab bar.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start,
        ) {
            HomeHero(
                lastResult = lastResult,
                onStartCheck = onLocalCapture,
                onLanguage = onLanguage,
                onSettings = onSettings,
            )

            // Only this inner column is inset by the horizontal safe-drawing area plus 16 dp, so
            // the hero above can span the full width while the cards stay inside it.
            Column(
                modifier = Modifier.fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
                    .padding(horizontal = 16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A negative offset moves the card 30 dp up over the hero without changing layout,
                // so the elements below keep their positions and a 30 dp gap is left beneath the
                // card.
                MentorQuickCard(onOpen = onChat, modifier = Modifier.offset(y = (-30).dp))

                SectionTitle(Localization.get("role_capture_title", lang))

                // 콘솔 연결 상태 카드
                GlassCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The dot uses the state colour at the animated alpha, while the label
                        // beside it uses the same colour at full strength.
                        Box(Modifier.size(8.dp).background(stateColor.copy(alpha = dotAlpha), CircleShape))
                        Spacer(Modifier.size(8.dp))
                        Text(Localization.get(stateCode, lang), color = stateColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.height(6.dp))
                    // Order matters here: resultReady wins over the link state, so a ready result
                    // shows the ready text even when linkState is ERROR. Only CONNECTED gets its
                    // own text, and CONNECTING, DISCOVERING, ERROR and IDLE all fall through to
                    // the searching guide.
                    Text(
                        when {
                            resultReady -> Localization.get("standby_ready_desc", lang)
                            linkState == LinkState.CONNECTED -> Localization.get("standby_connected_desc", lang)
                            else -> Localization.get("home_guide_searching", lang)
                        },
                        color = textMuted, fontSize = 12.sp, lineHeight = 18.sp,
                    )
                    // The status block appears when either flag holds. If isBusy is true and
                    // statusText is null, an empty text line is still drawn above the bar.
                    if (isBusy || statusText != null) {
                        Spacer(Modifier.height(14.dp))
                        Text(statusText.orEmpty(), color = textDark, fontSize = 12.sp)
                        Spacer(Modifier.height(6.dp))
                        // The lambda reads progress at draw time, and Material3 fills the bar by
                        // that fraction, so 0.4f shows 40 percent.
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.fillMaxWidth(),
                            color = accentHighlight,
                            trackColor = surfaceSoft,
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                    // The button is disabled only in the CONNECTED state, so the user can press it
                    // again while CONNECTING, DISCOVERING or after an ERROR.
                    WideButton(
                        Localization.get("standby_connect_console", lang),
                        onClick = onConnectConsole,
                        enabled = linkState != LinkState.CONNECTED,
                    )
                }

                // 광원 장비 연결 행
                Spacer(Modifier.height(10.dp))
                LightRigRow(connected = lightConnected, onClick = onConnectLight)

                Spacer(Modifier.height(10.dp))
                MicroscopeLinkRow()

                Spacer(Modifier.height(22.dp))

                // ── Quick actions ──
                SectionTitle(Localization.get("home_quick_title", lang))
                // The list is rebuilt on every composition and always holds four tiles. The first
                // three never change, and only the fourth depends on resultReady.
                val tiles = buildList {
                    add(
                        HomeTile(
                            Localization.get("home_tile_face", lang),
                            R.drawable.home_tile_face,
                            onLocalCapture,
                            Localization.get("standby_tile_solo", lang),
                        )
                    )
                    add(
                        HomeTile(
                            Localization.get("home_tile_lesion", lang),
                            R.drawable.chat_concern_spot,
                            onSkinCancer,
                            Localization.get("home_tile_lesion_sub", lang),
                        )
                    )
                    add(
                        HomeTile(
                            Localization.get("home_chat_title", lang),
                            R.drawable.chat_concern_health,
                            onChat,
                            Localization.get("home_tile_chat_sub", lang),
                        )
                    )
                    // With a result ready, the change-role tile is swapped for a result tile that
                    // reuses the face image. Role change then moves to the text button below, so
                    // onChangeRole stays reachable in both states.
                    if (resultReady) {
                        // 결과가 준비되면 마지막 타일은 결과 보기
                        add(
                            HomeTile(
                                Localization.get("result_title", lang),
                                R.drawable.home_tile_face,
                                onViewResult,
                                Localization.get("standby_tile_result", lang),
                            )
                        )
                    } else {
                        // 아니면 역할 변경
                        add(
                            HomeTile(
                                Localization.get("home_tile_role", lang),
                                R.drawable.home_tile_link,
                                onChangeRole,
                                Localization.get("home_tile_link_sub", lang),
                            )
                        )
                    }
                }
                TileGrid(tiles)
                // This button appears only in the branch where the grid lacks the change-role
                // tile.
                if (resultReady) {
                    TextButton(
                        onClick = onChangeRole,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            Localization.get("home_btn_change_role", lang),
                            color = textMuted,
                            fontSize = 12.sp,
                        )
                    }
                }

                // The 110 dp spacer plus the bottom safe-drawing inset lets the last content
                // scroll clear of the tab bar, which is drawn over the column at the bottom.
                Spacer(Modifier.height(110.dp))
                Spacer(Modifier.windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom)))
            }
        }

        // Bottom tab bar
        HomeTabBar(
            onHome = onLocalCapture,
            onSkin = onSkinCancer,
            onChat = onChat,
            modifier = Modifier.align(Alignment.BottomCenter)
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom))
                .padding(bottom = 14.dp),
        )
    }
}

/**
 * A tappable rounded card showing a title and a muted subtitle, with a border in the accent colour
 * at 40 percent alpha. The fill is always surfaceSoft whatever the accent is.
 */
@Composable
private fun StandbyAction(
    title: String,
    subtitle: String,
    accent: Color,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = surfaceSoft,
        border = BorderStroke(1.dp, accent.copy(alpha = 0.4f)),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(title, color = textDark, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(3.dp))
            Text(subtitle, color = textMuted, fontSize = 11.sp)
        }
    }
}

/**
 * 광원 장비 연결 카드. 연결되면 테두리와 제목이 초록색으로 바뀐다.
 */
@Composable
private fun LightRigRow(connected: Boolean, onClick: () -> Unit) {
    // The connected state picks a green border at 50 percent alpha, and the unconnected state
    // picks a solid brandNude border. The card stays clickable in both states, so onClick is also
    // how an existing link is re-paired.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = cardSurface,
        border = BorderStroke(1.dp, if (connected) detectionGreen.copy(alpha = 0.5f) else brandNude),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The weight gives the text column all the width left after the chevron, so long
            // labels wrap instead of pushing the chevron off the row.
            Column(modifier = Modifier.weight(1f)) {
                // Both texts switch on connected. Only the title changes colour, to
                // detectionGreen, and the subtitle stays muted in both states.
                Text(
                    text = if (connected) "광원장비 연결됨" else "광원장비 미연결",
                    color = if (connected) detectionGreen else textMuted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = if (connected) "디바이스 재연동" else "멀티 광원 디바이스 연동",
                    color = textMuted,
                    fontSize = 11.sp,
                )
            }
            // The chevron is a plain text glyph, so it takes the font size and colour like any
            // other text rather than an icon.
            Text("›", color = textMuted, fontSize = 18.sp)
        }
    }
}
