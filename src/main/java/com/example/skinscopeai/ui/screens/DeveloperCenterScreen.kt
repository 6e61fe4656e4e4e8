/*
 * Builds the developer-center pages in Compose: a hub screen that stacks fixed explanatory cards
 * above one tappable row per DeveloperTopic entry, and a detail screen that lays out a single
 * topic's content. The hub does no navigation itself. A row tap only calls onTopic with that row's
 * topic, and both screens send their header back action to onBack. Both screens share the same
 * frame: background, header, then a scrolling column padded for insets. Every vertical flow list
 * is drawn the same way, as a down arrow before each item except the first, followed by a bullet
 * row.
 */
package com.example.skinscopeai.ui.screens

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.skinscopeai.ui.components.GlassCard
import com.example.skinscopeai.ui.components.PremiumBackground
import com.example.skinscopeai.ui.components.SubPageHeader
import com.example.skinscopeai.ui.theme.accentPurple
import com.example.skinscopeai.ui.theme.highPowerAmber
import com.example.skinscopeai.ui.theme.outlineSoft
import com.example.skinscopeai.ui.theme.surfaceSoft
import com.example.skinscopeai.ui.theme.textDark
import com.example.skinscopeai.ui.theme.textMuted
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import com.example.skinscopeai.ui.theme.accentHighlight

/**
 * Hub screen with no state of its own beyond the remembered scroll position. Its content is fixed
 * except for the topic rows, which come from DeveloperTopic.entries.
 */
@Composable
fun DeveloperCenterScreen(onBack: () -> Unit, onTopic: (DeveloperTopic) -> Unit) {
    PremiumBackground {
        Column(modifier = Modifier.fillMaxSize()) {
            SubPageHeader("개발센터", onBack)
            // Only the horizontal and bottom safe-drawing insets are applied, so the top inset is
            // not taken here. The inset padding sits before verticalScroll, so it stays outside
            // the scrolling area. The 20dp horizontal padding sits after it, so it belongs to the
            // content that scrolls.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(
                        WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom)
                    )
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
            ) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "앱이 어떻게 촬영하고, 분석하고, 상담하고, 두 기기를 연결하는지 쉽게 볼 수 있는 기술 설명 페이지입니다.",
                    color = textMuted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
                Spacer(Modifier.height(16.dp))
                // The first two cards pass prebuilt lambdas through the content parameter. The
                // next two build their bodies inline as trailing lambdas.
                GlassCard(content = readingGuideContent)
                Spacer(Modifier.height(12.dp))
                GlassCard(content = systemOverviewContent)
                Spacer(Modifier.height(12.dp))
                GlassCard {
                    Text("스마트폰 ↔ 갤럭시 워치 흐름 개요", color = textDark, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    Spacer(Modifier.height(12.dp))
                    // An arrow is drawn before every entry except index 0, so n entries give n-1
                    // arrows: these seven lines render six arrows between seven bullet rows.
                    listOf(
                        "① 스마트폰 홈 화면에서 카메라로 손 촬영 시작",
                        "② 입력은 자동 정지 또는 수동 저장으로 확정하고 WorkManager가 후속 분석 예약",
                        "③ Room과 annotated 이미지 저장 후 서버/오프라인 분석 수행",
                        "④ 사용자가 보낸 분석만 ChatGPT 서버로 전달해 설명 답변 생성",
                        "⑤ 스마트폰은 spoken summary와 카메라/결과 상태를 MessageClient로 워치에 전달",
                        "⑥ 갤럭시 워치는 감지 결과, 전송 렌즈 수, 통신 수신 상태 표시",
                        "⑦ 갤럭시 워치 음성 입력은 Speech API로 텍스트화 가능"
                    ).forEachIndexed { index, line ->
                        if (index > 0) Text("↓", color = textMuted, fontSize = 11.sp)
                        Row(verticalAlignment = Alignment.Top) {
                            Text("•", color = accentPurple, fontSize = 12.sp)
                            Spacer(Modifier.size(8.dp))
                            Text(line, color = textMuted, fontSize = 12.sp, lineHeight = 18.sp)
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                GlassCard {
                    Text("렌즈 장시간 차분화 제어 흐름 개요", color = textDark, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    Spacer(Modifier.height(12.dp))
                    // Each string is its own step, including the three indented sub-lines that
                    // start with spaces and a dot. Those also get a preceding arrow and an amber
                    // bullet. The 19 entries therefore render 18 arrows.
                    listOf(
                        "① 사용자가 Auto Focus / 장시간 모드 지원 확인과 저장 설정 확인 요청",
                        "② AI가 지원 여부, 차분화 타이밍, polling 50~100ms와 제조사별 MCU segment burst 주의를 설명",
                        "③ 수동 정지 버튼 지원 여부를 앱 opening 단계에서 먼저 확인",
                        "④ 수거 작업을 시작하면 자동 장시간 입력이면 3초 후, 수동 장시간 입력이면 녹화 시작 버튼으로 장시간 입력 시작",
                        "⑤ 자동 장시간 입력은 3초 카운트다운 후 timed image input 전환으로 setDisplay + ForwardTransition",
                        "⑥ 수동 장시간 입력은 녹화 중 상태에서 개발자 명령 또는 제조사 지원 버튼으로 입력 모드 전환",
                        "⑦ 녹화 중 AE/AF는 SPOT/POINT 합성으로 고정하고 입력 중에는 재고정하지 않음",
                        "⑧ DISP+ (screen memory high mode) boolean을 켜고 카메라 포커스는 고정",
                        "⑨ 스마트폰과 마이크는 그대로 유지하며 normal aperture 옵션 경로에서 이미지 레이어만 HDR/White Balance 제어",
                        "⑩ 녹화본이 일단이 지나 끝나거나, 녹화 생성을 수동 저장으로 확정하거나, 제조사 지원키로 종료하면 자동/수동 빨간 버튼을 DISP+ 상태에서 해제해 일반 표현 재입력",
                        "⑪ 일반 mode 전환은 명령 무응답/수동 명령 실패 시 실패를 기록하고 즉시 촬영을 중단, 자세 안정 후 1회만 재시도",
                        "⑫ 두 mode가 모두 실패하면 안전 세션 중단과 일반 모드 복귀 사유 기록",
                        "⑬ Camera2 Auto Exposure ON/OFF 규칙",
                        "   • AUTO 모드: CONTROL_AE_MODE = CONTROL_AE_MODE_ON, FLASH_MODE = SINGLE (Flash 기능과 병행)",
                        "   • MANUAL 모드: CONTROL_AE_MODE = CONTROL_AE_MODE_OFF, 노출 시간·ISO 매뉴얼 제어 활성화",
                        "   • AUTO ↔ MANUAL 전환 시 High-Power 노출 설정과 병합, FocusDistance 재기록 필수",
                        "⑭ FLASH 신뢰성: AUTO 모드에서 CONTROL_AE_MODE_ON + FLASH_MODE_SINGLE, 수신기 E 신호",
                        "⑮ LED 신뢰성 재동기화: 30초마다 lens_id, timing pair, TX2_delay, sequence 재업데이트",
                        "⑯ 서버 퍼블리시: LED 사용 가능 시에만 lightSync/LED+Camera 채널 발행, VOICE_ONLY 시 VOICE 채널 유지"
                    ).forEachIndexed { index, line ->
                        if (index > 0) Text("↓", color = textMuted, fontSize = 11.sp)
                        Row(verticalAlignment = Alignment.Top) {
                            Text("•", color = highPowerAmber, fontSize = 12.sp)
                            Spacer(Modifier.size(8.dp))
                            Text(line, color = textMuted, fontSize = 12.sp, lineHeight = 18.sp)
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                // Rows follow the declaration order of the DeveloperTopic constants, so a new
                // constant adds a row with no change here. Each click lambda captures its own
                // topic, which means a tap reports the row that was tapped. A 10dp spacer follows
                // every row, including the last, before the final 24dp gap.
                DeveloperTopic.entries.forEach { topic ->
                    TopicRow(topic = topic, onClick = { onTopic(topic) })
                    Spacer(Modifier.height(10.dp))
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * One tappable card per topic. The Surface overload that takes onClick makes the whole rounded
 * card the touch target. The topic's index text takes the accent colour from topic.content, which
 * ties the hub row to the colour used on that topic's detail page.
 */
@Composable
private fun TopicRow(topic: DeveloperTopic, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = surfaceSoft,
        border = BorderStroke(1.dp, outlineSoft)
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(topic.index, color = topic.content.accent, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            Spacer(Modifier.size(14.dp))
            // weight(1f) lets the title column take all width left after the index and chevron.
            // This pins the chevron to the end edge and wraps long titles instead of pushing the
            // chevron off-screen.
            Column(Modifier.weight(1f)) {
                Text(topic.title, color = textDark, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                Text(topic.subtitle, color = textMuted, fontSize = 11.sp)
            }
            Text("›", color = textMuted, fontSize = 18.sp)
        }
    }
}

/**
 * Reads topic.content once. It then renders, in fixed order, the index/title/subtitle header, the
 * plain-language summary card, the step diagram and one card per section. It uses the same inset
 * and scroll frame as the hub, so back handling and layout match between the two screens.
 */
@Composable
fun DeveloperTopicScreen(topic: DeveloperTopic, onBack: () -> Unit) {
    val content = topic.content
    PremiumBackground {
        Column(modifier = Modifier.fillMaxSize()) {
            SubPageHeader("개발센터", onBack)
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(
                        WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom)
                    )
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
            ) {
                Text(topic.index, color = content.accent, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                Spacer(Modifier.height(4.dp))
                Text(topic.title, color = textDark, fontWeight = FontWeight.Bold, fontSize = 22.sp)
                Spacer(Modifier.height(6.dp))
                Text(topic.subtitle, color = textMuted, fontSize = 12.sp)
                Spacer(Modifier.height(18.dp))
                GlassCard {
                    // The summary heading takes the topic's accent, while the summary text below
                    // it stays in the shared dark and muted text colours.
                    Text("쉽게 말하면", color = content.accent, fontWeight = FontWeight.Bold, fontSize = 11.sp)
                    Spacer(Modifier.height(8.dp))
                    Text(content.summary, color = textDark, fontSize = 13.sp, lineHeight = 20.sp)
                    Spacer(Modifier.height(10.dp))
                    Text(content.plainLanguage, color = textMuted, fontSize = 12.sp, lineHeight = 19.sp)
                }
                Spacer(Modifier.height(12.dp))
                GlassCard {
                    Text("처리 흐름도", color = textDark, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    Spacer(Modifier.height(12.dp))
                    // Same arrow-before-all-but-first pattern as the hub lists. If diagramSteps is
                    // empty, the card shows only its heading with no arrows or bullets.
                    content.diagramSteps.forEachIndexed { index, step ->
                        if (index > 0) {
                            Text("↓", color = textMuted, fontSize = 11.sp)
                        }
                        Row(verticalAlignment = Alignment.Top) {
                            Text("•", color = content.accent, fontSize = 12.sp)
                            Spacer(Modifier.size(8.dp))
                            Text(step, color = textMuted, fontSize = 12.sp, lineHeight = 18.sp)
                        }
                    }
                }
                // The 12dp spacer is emitted inside the loop before each card rather than after,
                // so no gap piles up at the end. An empty sections list leaves just the 28dp
                // bottom spacer after the diagram. Section titles and bullets use section.accent,
                // not content.accent, so each section can carry its own colour.
                content.sections.forEach { section ->
                    Spacer(Modifier.height(12.dp))
                    GlassCard {
                        Text(section.title, color = section.accent, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                        Spacer(Modifier.height(10.dp))
                        // Section lines are separated by 8dp bottom padding on each row instead of
                        // arrows. This marks them as a list rather than a sequence, and it also
                        // leaves 8dp after the last line inside the card.
                        section.lines.forEach { line ->
                            Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(bottom = 8.dp)) {
                                Text("•", color = section.accent, fontSize = 12.sp)
                                Spacer(Modifier.size(8.dp))
                                Text(line, color = textMuted, fontSize = 12.sp, lineHeight = 19.sp)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}

/** Compose 람다 타입([content: @Composable ColumnScope.() -> Unit]) 그대로 재사용 */
private val readingGuideContent: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "읽는 방법",
        color = textDark,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
    Spacer(modifier = Modifier.height(6.dp))
    Text(
        text = "각 페이지는 비전공자도 먼저 이해할 수 있게 쉬운 설명과 흐름도를 앞에 두고, 실제 파일/기술 이름은 뒤에서 정리했습니다.",
        color = textMuted,
        fontSize = 11.sp,
        lineHeight = 17.sp,
    )
}

/**
 * Card body listing the system stages as label pairs, joined by arrows like the other flow lists.
 * The stages are kept as a private constant lambda, like readingGuideContent, and handed to
 * GlassCard as its content.
 */
private val systemOverviewContent: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "전체 시스템 한눈에 보기",
        color = textDark,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
    Spacer(modifier = Modifier.height(12.dp))

    val stages = listOf(
        "촬영" to "카메라/광원",
        "분석" to "Face AI / TFLite",
        "결과" to "점수·신뢰도·리포트",
        "상담\nGemma 4" to "",
        "공유\n원격기기" to "",
        "업데이트\nOTA" to "",
    )
    stages.forEachIndexed { idx: Int, (mainLabel, subLabel) ->
        if (idx > 0) {
            // Six stages yield five arrows, because index 0 gets none.
            Text(text = "↓", color = textMuted, fontSize = 11.sp)
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = mainLabel, color = accentHighlight, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            // With an empty sub label, both the 8dp spacer and the second Text are skipped, so
            // that row shows only the highlighted main label and no trailing gap.
            if (subLabel.isNotEmpty()) {
                Spacer(modifier = Modifier.size(8.dp))
                Text(text = subLabel, color = textMuted, fontSize = 11.sp)
            }
        }
    }
}
