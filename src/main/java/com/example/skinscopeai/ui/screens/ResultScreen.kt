package com.example.skinscopeai.ui.screens

import androidx.compose.runtime.Composable
import com.example.skinscopeai.chat.ModelStatus
import com.example.skinscopeai.core.localAppLanguage
import com.example.skinscopeai.model.CapturedImage
import com.example.skinscopeai.model.SkinAnalysisResult
import com.example.skinscopeai.ui.components.PremiumBackground

/**
 * Six segments at 60 degrees each cover exactly the full 360-degree ring.
 */
private const val SEGMENT_DEG = 60f

private const val SEGMENT_GAP_DEG = 5f

/**
 * Six labels match the six 60-degree segments, and this list order fixes which segment each label
 * occupies.
 */
private val RING_ORDER = listOf("수분 지수", "민감도 (붉은기)", "모공", "주름/탄력", "색소 침착", "피부 밝기")

@Composable
fun ResultScreen(
    result: SkinAnalysisResult,
    images: List<CapturedImage>,
    reportModelStatus: ModelStatus,
    isGeneratingReport: Boolean,
    professionalReport: String?,
    reportErrorText: String?,
    onBack: () -> Unit,
    onChat: () -> Unit,
    onPublishReport: () -> Unit,
    onDownloadPdf: () -> Unit
) {
    val lang = localAppLanguage.current
    // Screen content is drawn inside the premium background's box scope.
    PremiumBackground {
    }
}
