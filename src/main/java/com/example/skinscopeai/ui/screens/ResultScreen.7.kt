package com.example.skinscopeai.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.skinscopeai.model.SkinAnalysisResult
import com.example.skinscopeai.ui.components.GlassCard
import com.example.skinscopeai.ui.theme.AccentHighlight
import com.example.skinscopeai.ui.theme.SurfaceSoft
import com.example.skinscopeai.ui.theme.TextDark
import com.example.skinscopeai.ui.theme.TextMuted

// Confidence card: an animated trust score and progress bar together with the analysis basis.
@Composable
private fun ConfidenceCard(result: SkinAnalysisResult) {
    // Float division maps the 0–100 score to the bar's 0–1 range, e.g. 72 gives 0.72; integer
    // division would drop every score below 100 to 0.
    val progress by animateFloatAsState(
        targetValue = result.confidenceScore / 100f,
        animationSpec = tween(900),
        label = "trustProgress",
    )
    // This uses the same 900 ms tween as the bar so the percentage counts up in step with the
    // fill.
    val score by animateIntAsState(
        targetValue = result.confidenceScore,
        animationSpec = tween(900),
        label = "trustScore",
    )

    GlassCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column {
                Text(
                    "분석 신뢰도",
                    color = TextDark,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "촬영 품질과 분석 근거를 기준으로 산출",
                    color = TextMuted,
                    fontSize = 10.sp,
                )
            }
            Text(
                "$score%",
                color = AccentHighlight,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(10.dp))
        // The lambda form lets the indicator read the animated value as it changes rather than
        // capturing it once.
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier.fillMaxWidth(),
            color = AccentHighlight,
            trackColor = SurfaceSoft,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            "판정: ${result.confidenceText} · 의료 진단이 아닌 피부 상태 참고 지표입니다.",
            color = TextMuted,
            fontSize = 11.sp,
            lineHeight = 17.sp,
        )
        // A blank basis skips both the spacer and the text, so no empty gap is left below the
        // disclaimer.
        if (result.analysisBasis.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                result.analysisBasis,
                color = TextMuted.copy(alpha = 0.75f),
                fontSize = 10.sp,
            )
        }
    }
}
