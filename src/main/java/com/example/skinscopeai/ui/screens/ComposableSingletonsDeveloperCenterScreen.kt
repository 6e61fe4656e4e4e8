package com.example.skinscopeai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.skinscopeai.ui.theme.accentHighlight
import com.example.skinscopeai.ui.theme.textDark
import com.example.skinscopeai.ui.theme.textMuted

/** Compose 람다 타입([content: @Composable ColumnScope.() -> Unit]) 그대로 재사용 */
internal val readingGuideContent: @Composable ColumnScope.() -> Unit = {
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
 * List order is the top-to-bottom order on screen.
 */
internal val systemOverviewContent: @Composable ColumnScope.() -> Unit = {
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
            // The arrow goes before every stage except the first. Six stages give five arrows,
            // with none above the top stage or below the bottom one.
            Text(text = "↓", color = textMuted, fontSize = 11.sp)
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A "\n" inside a main label breaks it onto two lines.
            Text(text = mainLabel, color = accentHighlight, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            // Only the first three stages have a sub label. The last three have an empty one, so
            // they skip both the spacer and the second text and leave no trailing 8dp gap.
            if (subLabel.isNotEmpty()) {
                Spacer(modifier = Modifier.size(8.dp))
                Text(text = subLabel, color = textMuted, fontSize = 11.sp)
            }
        }
    }
}
