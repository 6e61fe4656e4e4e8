/*
 * Shows the update prompt for an UpdateInfo and reacts to three inputs the caller drives.
 * isDownloading hides both buttons and shows a percentage and a bar. errorText adds a red line and
 * relabels install as retry. forceUpdate removes every way to dismiss. The caller owns the
 * download and passes progress in as a fraction from 0 to 1, which is the range
 * LinearProgressIndicator expects.
 */
package com.example.skinscopeai.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.skinscopeai.core.UpdateInfo
import com.example.skinscopeai.ui.theme.accentPrimary
import com.example.skinscopeai.ui.theme.cardSurface
import com.example.skinscopeai.ui.theme.errorCoral
import com.example.skinscopeai.ui.theme.surfaceSoft
import com.example.skinscopeai.ui.theme.textDark
import com.example.skinscopeai.ui.theme.textMuted

/**
 * New-version dialog: the version, its release notes, and install. While the APK downloads the
 * buttons give way to a progress bar. A forced update can't be dismissed.
 */
@Composable
fun UpdateDialog(
    updateInfo: UpdateInfo,
    isDownloading: Boolean,
    updateProgress: Float,
    errorText: String?,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Taps outside the dialog and the back press call onDismiss only when the update is not forced
    // and no download is running, the same condition the dismiss button uses.
    AlertDialog(
        onDismissRequest = { if (!updateInfo.forceUpdate && !isDownloading) onDismiss() },
        containerColor = cardSurface,
        title = {
            Text("새 버전 ${updateInfo.latestVersionName}", color = textDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        },
        text = {
            Column {
                // Each release note becomes its own bulleted line; an empty list leaves only the
                // optional progress and error rows.
                updateInfo.releaseNotes.forEach { note ->
                    Text("• $note", color = textMuted, fontSize = 13.sp, lineHeight = 19.sp)
                }
                if (isDownloading) {
                    Spacer(Modifier.height(14.dp))
                    // The fraction is truncated, not rounded: 0.456 shows as 45%, and 0.999 shows
                    // as 99%.
                    Text("다운로드 중 ${(updateProgress * 100).toInt()}%", color = textDark, fontSize = 12.sp)
                    Spacer(Modifier.height(6.dp))
                    LinearProgressIndicator(
                        progress = { updateProgress },
                        modifier = Modifier.fillMaxWidth(),
                        color = accentPrimary,
                        trackColor = surfaceSoft,
                    )
                }
                errorText?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it, color = errorCoral, fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            if (!isDownloading) {
                TextButton(onClick = onInstall) {
                    // Both labels trigger the same onInstall callback; only the text changes once
                    // an error is shown.
                    Text(if (errorText != null) "다시 시도" else "업데이트", color = accentPrimary, fontWeight = FontWeight.SemiBold)
                }
            }
        },
        dismissButton = {
            if (!updateInfo.forceUpdate && !isDownloading) {
                TextButton(onClick = onDismiss) { Text("나중에", color = textMuted) }
            }
        },
    )
}
