package com.example.skinscopeai.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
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

import com.example.skinscopeai.core.AppLanguage
import com.example.skinscopeai.core.Localization
import com.example.skinscopeai.chat.ModelStatus
import com.example.skinscopeai.model.CapturedImage
import com.example.skinscopeai.model.SkinAnalysisResult
import com.example.skinscopeai.ui.components.GlassCard
import com.example.skinscopeai.ui.components.PremiumBackground
import com.example.skinscopeai.ui.components.SubPageHeader
import com.example.skinscopeai.ui.components.WideButton
import com.example.skinscopeai.ui.theme.AccentPrimary
import com.example.skinscopeai.ui.theme.DetectionGreen
import com.example.skinscopeai.ui.theme.OutlineSoft
import com.example.skinscopeai.ui.theme.SurfaceSoft
import com.example.skinscopeai.ui.theme.TextDark
import com.example.skinscopeai.ui.theme.TextMuted

/**
 * This screen holds no state. Report progress, text and error come from the caller, and the
 * publish and PDF callbacks default to no-ops.
 */
@Composable
fun ResultScreen(
    images: List<CapturedImage>,
    result: SkinAnalysisResult,
    lang: AppLanguage,
    onBack: () -> Unit,
    onChat: () -> Unit,
    reportModelStatus: ModelStatus,
    isGeneratingReport: Boolean = false,
    professionalReport: String? = null,
    reportErrorText: String? = null,
    onPublishReport: () -> Unit = {},
    onDownloadPdf: () -> Unit = {},
) {
    PremiumBackground {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxSize()) {
            // The header is outside the scrolling column, so it stays in place while the content
            // below it scrolls.
            SubPageHeader(Localization.get("result_title", lang), onBack)

            // Inset padding sits before verticalScroll, so the side and bottom insets stay fixed
            // around the viewport and don't scroll away. The 20.dp padding comes after the scroll,
            // so it is applied inside the scrolling content. The top inset is left out because
            // this column sits below SubPageHeader.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(
                        WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom),
                    )
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Spacer(Modifier.height(18.dp))

                // Большое кольцо кожного индекса.
                SkinRingCard(result)
                Spacer(Modifier.height(10.dp))
                ShareCardEntry(result)
                Spacer(Modifier.height(12.dp))

                // Надёжность снимка.
                ConfidenceCard(result)

                // ── Тепловая карта ────────────────────────────────────────
                if (images.isNotEmpty()) {
                    Spacer(Modifier.height(18.dp))
                    Text(
                        text = Localization.get("heat_title", lang),
                        color = TextDark, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(10.dp))
                    // Only the first capture feeds the heat map. The isNotEmpty guard keeps
                    // images[0] from throwing on an empty list.
                    AnalysisMap(images[0], result)
                }

                // ── Показатели (кроме самого кольца) ──────────────────────
                val rest = result.metrics.filter { it.label !in RING_ORDER }
                // Metrics whose label is in RING_ORDER are already drawn by SkinRingCard. If every
                // metric is a ring metric, the whole section, title included, is skipped.
                if (rest.isNotEmpty()) {
                    Spacer(Modifier.height(20.dp))
                    Text(
                        text = skinIndexTitle(lang),
                        color = TextDark, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(10.dp))
                    rest.forEach { metric ->
                        MetricRow(metric)
                        // The spacer also follows the last row, so there are 10.dp of trailing gap
                        // before the care section's own spacer.
                        Spacer(Modifier.height(10.dp))
                    }
                }

                // Уход — формат рекомендаций
                Spacer(Modifier.height(10.dp))
                GlassCard {
                    Text("🧪  " + Localization.get("result_care_title", lang), color = TextDark, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(12.dp))
                    // With an empty solutions list, the card shows only its title.
                    result.solutions.forEach { s ->
                        Row(
                            verticalAlignment = Alignment.Top,
                            modifier = Modifier.padding(bottom = 12.dp),
                        ) {
                            Text("✓", color = DetectionGreen, fontSize = 13.sp)
                            Spacer(Modifier.size(8.dp))
                            Column {
                                Text(s.title, color = TextDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                Text(s.description, color = TextMuted, fontSize = 12.sp, lineHeight = 18.sp)
                            }
                        }
                    }
                }

                // Профессиональный отчёт
                Spacer(Modifier.height(14.dp))
                // The report setup action reuses onChat, so it goes to the same destination as the
                // chat prompt card below.
                ReportCard(
                    status = reportModelStatus,
                    isGenerating = isGeneratingReport,
                    report = professionalReport,
                    errorText = reportErrorText,
                    onPublish = onPublishReport,
                    onSetup = onChat,
                )

                Spacer(Modifier.height(14.dp))

                WideButton(Localization.get("result_pdf_download", lang), onClick = onDownloadPdf)

                Spacer(Modifier.height(10.dp))
                // Passing onClick to Surface makes the whole card a single clickable target.
                Surface(
                    onClick = onChat,
                    shape = RoundedCornerShape(14.dp),
                    color = SurfaceSoft,
                    border = BorderStroke(1.dp, OutlineSoft),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        Localization.get("result_chat_prompt", lang),
                        color = AccentPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
                    )
                }
                // This spacer adds room after the last item, on top of the bottom inset padding.
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}
