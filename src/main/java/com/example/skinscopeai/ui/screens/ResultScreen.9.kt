package com.example.skinscopeai.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.skinscopeai.chat.ModelStatus
import com.example.skinscopeai.core.AppLanguage
import com.example.skinscopeai.core.localAppLanguage
import com.example.skinscopeai.ui.components.GlassCard
import com.example.skinscopeai.ui.components.WideButton
import com.example.skinscopeai.ui.components.markdownToAnnotated
import com.example.skinscopeai.ui.theme.errorCoral
import com.example.skinscopeai.ui.theme.textDark
import com.example.skinscopeai.ui.theme.textMuted

@Composable
private fun ReportCard(
    status: ModelStatus,
    isGenerating: Boolean,
    report: String?,
    errorText: String?,
    onPublish: () -> Unit,
    onSetup: () -> Unit,
) {
    val lang = localAppLanguage.current
    // The mentor model can publish reports when it is loaded or idle; otherwise it must be set up first.
    val ready = status == ModelStatus.READY || status == ModelStatus.IDLE
    GlassCard {
        Text(
            text = when (lang) {
                AppLanguage.EN -> "AI Skin Mentor Report"
                AppLanguage.JA -> "AIスキンメンター精密レポート"
                AppLanguage.ZH -> "AI 皮肤导师精密报告"
                AppLanguage.VI -> "Báo cáo chi tiết AI Skin Mentor"
                AppLanguage.KO -> "AI 스킨 멘토 정밀 리포트"
            },
            color = textDark,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = if (ready) when (lang) {
                AppLanguage.EN -> "Your AI Skin Mentor turns these results into a detailed report, fully on-device."
                AppLanguage.JA -> "AIスキンメンターがこの結果を端末内で精密レポートにまとめます。"
                AppLanguage.ZH -> "AI 皮肤导师在本机将该结果整理为精密报告。"
                AppLanguage.VI -> "AI Skin Mentor tổng hợp kết quả này thành báo cáo chi tiết, ngay trên thiết bị."
                AppLanguage.KO -> "AI 스킨 멘토가 현재 결과를 기기 안에서 정밀 리포트로 정리해 드려요."
            } else when (lang) {
                AppLanguage.EN -> "Set up the AI Skin Mentor chatbot once to enable detailed reports."
                AppLanguage.JA -> "AIスキンメンター(チャットボット)を一度設定すると精密レポートを利用できます。"
                AppLanguage.ZH -> "在聊天机器人中设置一次 AI 皮肤导师即可生成精密报告。"
                AppLanguage.VI -> "Thiết lập chatbot AI Skin Mentor một lần để nhận báo cáo chi tiết."
                AppLanguage.KO -> "챗봇에서 AI 스킨 멘토를 한 번 설치하면 정밀 리포트를 받을 수 있어요."
            },
            color = textMuted,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )

        // A null, empty or whitespace-only report hides the whole section, spacer included. The
        // check also smart-casts report to non-null for the parser below.
        if (!report.isNullOrBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(
                text = remember(report) { markdownToAnnotated(report) },
                color = textDark,
                fontSize = 12.sp,
                lineHeight = 19.sp,
            )
        }
        // Shown separately from the report, so an error and an earlier report can appear together.
        errorText?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = errorCoral, fontSize = 11.sp)
        }
        Spacer(Modifier.height(14.dp))
        WideButton(
            text = when {
                // Checked before isGenerating, so the setup label always wins when the model is
                // not ready, even if a generation is still flagged.
                !ready -> when (lang) {
                    AppLanguage.EN -> "Set up AI Skin Mentor"
                    AppLanguage.JA -> "AIスキンメンターを設定"
                    AppLanguage.ZH -> "设置 AI 皮肤导师"
                    AppLanguage.VI -> "Thiết lập AI Skin Mentor"
                    AppLanguage.KO -> "AI 스킨 멘토 설치"
                }
                isGenerating -> when (lang) {
                    AppLanguage.EN -> "Publishing..."
                    AppLanguage.JA -> "発行中..."
                    AppLanguage.ZH -> "发布中..."
                    AppLanguage.VI -> "Đang tạo báo cáo..."
                    AppLanguage.KO -> "리포트 발행 중..."
                }
                else -> when (lang) {
                    AppLanguage.EN -> "Publish Detailed Report"
                    AppLanguage.JA -> "精密レポートを発行"
                    AppLanguage.ZH -> "发布精密报告"
                    AppLanguage.VI -> "Tạo báo cáo chi tiết"
                    AppLanguage.KO -> "정밀 리포트 발행"
                }
            },
            onClick = if (ready) onPublish else onSetup,
            enabled = !isGenerating,
        )
    }
}

/**
 * No else branch, so adding an AppLanguage value fails compilation here and in each when above
 * until a string is supplied.
 */
private fun skinIndexTitle(lang: AppLanguage): String = when (lang) {
    AppLanguage.EN -> "Skin Index"
    AppLanguage.JA -> "肌指標"
    AppLanguage.ZH -> "皮肤指标"
    AppLanguage.VI -> "Chỉ số da"
    AppLanguage.KO -> "피부 지표"
}
