/*
 * Shows the console side of a remote session: the latest frame from the capture device fills the
 * preview box under the face guide, and a single button asks the caller to shoot and analyse. The
 * screen keeps no state of its own. The caller drives it by swapping previewFrame and isAnalyzing
 * and by supplying the link status text.
 */
package com.example.skinscopeai.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.skinscopeai.core.LocalAppLanguage
import com.example.skinscopeai.core.Localization
import com.example.skinscopeai.ui.components.WideButton
import com.example.skinscopeai.ui.theme.accentHighlight
import com.example.skinscopeai.ui.theme.surfaceSoft
import com.example.skinscopeai.ui.theme.textDark
import com.example.skinscopeai.ui.theme.textMuted

/**
 * 콘솔의 원격 미리보기 화면: 촬영 기기가 보낸 라이브 프레임([previewFrame])과 링크 상태를 보여 주고,
 * 버튼으로 촬영·분석을 요청한다. 뒤로 가기는 원격 세션을 끝낸다.
 */
@Composable
fun RemotePreviewScreen(
    previewFrame: Bitmap?,
    linkStatusText: String?,
    isAnalyzing: Boolean,
    onAnalyze: () -> Unit,
    onEndSession: () -> Unit,
) {
    val lang = LocalAppLanguage.current
    CameraFrame(
        Localization.get("role_console_title", lang), onEndSession, Alignment.Center,
        preview = {
            // Until the first frame arrives the box shows the connecting label.
            if (previewFrame != null) {
                // The caller's Bitmap is wrapped again on every recomposition; Crop fills the box
                // and can trim the frame's edges.
                Image(
                    bitmap = previewFrame.asImageBitmap(),
                    contentDescription = Localization.get("capture_title", lang),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // The guide locks while analysis runs; no mirroring or scan sweep is passed here,
                // unlike the capture side.
                FaceGuideOverlay(GuideKind.FACE, 0f, 1f, locked = isAnalyzing)
            } else {
                Text(Localization.get("label_connecting", lang), color = Color.White, fontSize = 13.sp)
            }
        },
    ) {
        // Falls back to the searching label when the caller has no link status, and switches to
        // the highlight colour during analysis.
        Text(
            linkStatusText ?: Localization.get("capture_searching", lang),
            color = if (isAnalyzing) accentHighlight else textDark,
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(8.dp))
        if (isAnalyzing) {
            // No progress value is given, so the bar is indeterminate while analysis runs;
            // otherwise the instruction text takes its place.
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = accentHighlight,
                trackColor = surfaceSoft,
            )
        } else {
            Text(Localization.get("capture_instruction", lang), color = textMuted,
                fontSize = 11.sp, lineHeight = 16.sp)
        }
        Spacer(Modifier.height(14.dp))
        // The shot needs a live frame; one request at a time.
        WideButton(
            Localization.get("image_view_analyze", lang),
            onClick = onAnalyze,
            enabled = previewFrame != null && !isAnalyzing,
        )
    }
}
