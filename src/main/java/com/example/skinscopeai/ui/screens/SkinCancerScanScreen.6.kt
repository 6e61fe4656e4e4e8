package com.example.skinscopeai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.skinscopeai.analysis.ScanVerdict
import com.example.skinscopeai.analysis.SkinCancerResult
import com.example.skinscopeai.analysis.TriageLevel
import com.example.skinscopeai.ui.components.GlassCard
import com.example.skinscopeai.ui.components.WideButton
import com.example.skinscopeai.ui.theme.detectionGreen
import com.example.skinscopeai.ui.theme.errorCoral
import com.example.skinscopeai.ui.theme.surfaceSoft
import com.example.skinscopeai.ui.theme.textDark
import com.example.skinscopeai.ui.theme.textMuted
import com.example.skinscopeai.ui.theme.warningHoney

/**
 * This shows a scan result as a triage card, an optional card of other classes, a disclaimer and
 * the action buttons. It scrolls vertically, so long explanations never clip the buttons.
 */
@Composable
private fun ScanResultContent(
    result: SkinCancerResult,
    onConsult: () -> Unit,
    onRescan: () -> Unit,
    onClose: () -> Unit,
) {
    // This when covers every TriageLevel, so a new level fails to compile until it gets a label
    // and colour. The label follows triage, not verdict, and LOW and NONE share the same green.
    val (triageLabel, triageColor) = when (result.triage) {
        TriageLevel.HIGH -> "피부과 진료 권장" to errorCoral
        TriageLevel.MEDIUM -> "일반 진료 권장" to warningHoney
        TriageLevel.LOW -> "자가 관찰 권장" to detectionGreen
        TriageLevel.NONE -> "이상 소견 없음" to detectionGreen
    }

    val headline = when (result.verdict) {
        ScanVerdict.LESION -> result.top.label
        ScanVerdict.NORMAL -> "정상 피부로 보여요"
        ScanVerdict.UNCERTAIN -> "판단이 어려워요"
    }

    // This is null only for a LESION verdict below HIGH triage, and the block at 124 then adds no
    // explanation text.
    val explanation: String? = when (result.verdict) {
        // Triage can be HIGH while the top class is not malignant, which is why this text tells
        // the user to see a specialist whatever the top label says.
        ScanVerdict.LESION -> if (result.triage == TriageLevel.HIGH)
            "악성 병변(흑색종·기저세포암·편평세포암) 가능성이 기준 이상으로 나왔습니다. 1순위 분류와 관계없이 피부과 전문의 확인을 권장합니다."
        else null
        ScanVerdict.NORMAL ->
            "가이드 원 안에서 병변이 확인되지 않았습니다. 확인하려던 부위가 있다면 원 중앙에 오도록 다시 촬영해 주세요."
        ScanVerdict.UNCERTAIN ->
            "어느 분류도 충분히 확실하지 않습니다. 초점·조명을 바꿔 다시 촬영해 보시고, 모양이나 색이 변하는 병변이라면 전문의 상담을 받으세요."
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "검사 결과",
            color = textDark,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(16.dp))

        GlassCard {
            Text(
                text = triageLabel,
                color = triageColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.8.sp,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = headline,
                color = textDark,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )

            // Confidence is shown only for LESION, because only that verdict uses result.top as
            // the headline. NORMAL and UNCERTAIN show fixed text instead.
            if (result.verdict == ScanVerdict.LESION) {
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "모델 확신도",
                        color = textMuted,
                        fontSize = 11.sp,
                    )
                    Spacer(Modifier.size(8.dp))
                    Text(
                        text = "${result.top.percent}%",
                        color = triageColor,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Spacer(Modifier.height(10.dp))
                // The progress lambda is remembered with result as its key, so
                // LinearProgressIndicator gets a new lambda only when a new result arrives. It
                // reads result.top.confidence when it draws, not when it composes.
                val confidence = remember(result) { { result.top.confidence } }
                LinearProgressIndicator(
                    progress = confidence,
                    modifier = Modifier.fillMaxWidth(),
                    color = triageColor,
                    trackColor = surfaceSoft,
                )
            }

            if (explanation != null) {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = explanation,
                    color = textMuted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
            }

            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = "악성 병변 가능성 합계",
                    color = textMuted,
                    fontSize = 11.sp,
                )
                // The malignant total appears for every verdict, so a NORMAL or UNCERTAIN result
                // still shows it.
                Text(
                    text = "${result.malignantPercent}%",
                    color = textMuted,
                    fontSize = 11.sp,
                )
            }
        }

        // For a lesion verdict the top class is already shown above, so it is left out here.
        val others = result.all
            .filter { it != result.top || result.verdict != ScanVerdict.LESION }
            .take(4)
        // This list can be empty, for example when a LESION result holds only its top class, and
        // then the whole card is skipped. The take(4) keeps at most four rows, in the order of
        // result.all.
        if (others.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            GlassCard {
                Text(
                    text = "분류별 가능성",
                    color = textDark,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(10.dp))
                for (prediction in others) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            text = prediction.label,
                            color = textMuted,
                            fontSize = 12.sp,
                        )
                        Text(
                            text = "${prediction.percent}%",
                            color = textMuted,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        Text(
            text = "이 결과는 AI 기반 참고 자료이며 의료 진단을 대체하지 않습니다. 정확한 진단을 위해서는 전문의 상담이 필요합니다.",
            color = textMuted,
            fontSize = 11.sp,
            lineHeight = 17.sp,
        )

        Spacer(Modifier.height(16.dp))
        WideButton(
            label = "💬 AI 챗봇 상담 이어가기",
            onClick = onConsult,
        )
        Spacer(Modifier.height(10.dp))
        // Both buttons use weight(1f), so they split the row width equally after the 10.dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedAction("다시 검사", onRescan, Modifier.weight(1f))
            OutlinedAction("닫기", onClose, Modifier.weight(1f))
        }
        Spacer(Modifier.height(24.dp))
    }
}
