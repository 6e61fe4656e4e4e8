/*
 * Renders the model list and the knowledge-pack card from one ChatUiState snapshot and reports
 * user actions through callbacks instead of starting downloads itself. ModelPicker draws every
 * catalogue entry and then every installed file that is not in the catalogue, each through
 * ModelRow, which chooses between an Active label, Delete and Use buttons, or a Download button.
 * ModelPicker and KnowledgePackCard both check isMeteredNetwork when Download is tapped. On a
 * metered network they store the request in remembered local state, which shows a confirmation
 * dialog, and only Continue invokes the callback. gb formats every megabyte size shown.
 */
package com.example.skinscopeai.ui.screens

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.skinscopeai.chat.ChatUiState
import com.example.skinscopeai.chat.GemmaChatEngine
import com.example.skinscopeai.chat.ModelStatus
import com.example.skinscopeai.chat.knowledge.KnowledgeManager
import com.example.skinscopeai.core.Localization
import com.example.skinscopeai.core.LocalAppLanguage
import com.example.skinscopeai.ui.theme.accentHighlight
import com.example.skinscopeai.ui.theme.accentPrimary
import com.example.skinscopeai.ui.theme.errorCoral
import com.example.skinscopeai.ui.theme.outlineSoft
import com.example.skinscopeai.ui.theme.surfaceSoft
import com.example.skinscopeai.ui.theme.textDark
import com.example.skinscopeai.ui.theme.textMuted
import java.util.Locale

/**
 * Model picker: every model listed in GemmaChatEngine.MODEL_OPTIONS (with size
 * and a "needs more RAM" warning), USB-sideloaded models, and the active marker.
 * Delete is available for any installed model.
 *
 * Downloads over a *metered* network (cellular / hotspot) are intercepted with
 * a confirmation dialog.
 */
@Composable
fun ModelPicker(
    state: ChatUiState,
    onDownload: (url: String) -> Unit,
    onUse: (fileName: String) -> Unit,
    onDelete: (fileName: String) -> Unit
) {
    val lang = LocalAppLanguage.current
    val context = LocalContext.current
    // Passed to every row, where it disables Download, Use and Delete while a model download or
    // load is in progress.
    val busy = state.status == ModelStatus.DOWNLOADING || state.status == ModelStatus.LOADING
    // Holds the catalogue option waiting for metered-network confirmation, and a non-null value
    // shows the dialog. Plain remember keeps it across recompositions but not across configuration
    // changes.
    var pendingDownload by remember { mutableStateOf<GemmaChatEngine.ModelOption?>(null) }

    // Dismiss, Cancel and Continue each clear the pending option first. Continue still downloads
    // the right file because it uses opt, captured by let, rather than rereading the cleared
    // state. The text fills the {model} and {size} placeholders of the shared template.
    pendingDownload?.let { opt ->
        AlertDialog(
            onDismissRequest = { pendingDownload = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingDownload = null
                    onDownload(opt.url)
                }) { Text(Localization.get("chat_wifi_continue", lang), color = accentPrimary) }
            },
            dismissButton = {
                TextButton(onClick = { pendingDownload = null }) {
                    Text(Localization.get("chat_wifi_cancel", lang), color = textMuted)
                }
            },
            title = { Text(Localization.get("chat_wifi_title", lang)) },
            text = {
                Text(
                    Localization.get("chat_wifi_desc", lang)
                        .replace("{model}", opt.title)
                        .replace("{size}", gb(opt.sizeMb))
                )
            }
        )
    }

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A RAM value of zero or below is treated as unknown and the line is hidden. For example,
        // 6144 MB reads as "6.0 GB".
        if (state.deviceRamMb > 0) {
            Text(
                "${Localization.get("chat_model_device_ram", lang)} ${gb(state.deviceRamMb)}",
                color = textMuted, fontSize = 11.sp
            )
        }

        // Only DOWNLOADING, LOADING and ERROR add a status line, and every other status shows
        // nothing here.
        when (state.status) {
            ModelStatus.DOWNLOADING -> {
                // downloadProgress is a fraction that is scaled and truncated, so 0.537 shows as
                // "53 %" next to the megabyte counts.
                Text(
                    "${Localization.get("chat_downloading", lang)}  ${(state.downloadProgress * 100).toInt()} %  ·  ${state.downloadedMb} / ${state.totalMb} MB",
                    color = accentHighlight, fontSize = 12.sp
                )
                // The lambda form reads the current progress when drawing, so the bar follows
                // updates to state.
                LinearProgressIndicator(
                    progress = { state.downloadProgress },
                    modifier = Modifier.fillMaxWidth(),
                    color = accentHighlight,
                    trackColor = surfaceSoft
                )
            }
            ModelStatus.LOADING -> Text(
                Localization.get("chat_loading_model", lang),
                color = accentHighlight, fontSize = 12.sp
            )
            // An ERROR status with a null errorText shows no message.
            ModelStatus.ERROR -> state.errorText?.let {
                Text(it, color = errorCoral, fontSize = 11.sp, lineHeight = 16.sp)
            }
            else -> {}
        }

        // Curated catalogue.
        GemmaChatEngine.MODEL_OPTIONS.forEach { opt ->
            val warn = if (state.deviceRamMb in 1 until opt.minRamMb)
                Localization.get("chat_model_ram_warn", lang) else null
            // The RAM warning uses the range 1 until minRamMb. Unknown RAM (0) never warns, and
            // RAM equal to the minimum is enough: with minRamMb 6144, a 4096 MB device warns and a
            // 6144 MB device does not. The metered check runs at tap time, not at composition.
            ModelRow(
                title = opt.title,
                subtitle = "${Localization.get(opt.descKey, lang)}  ·  ${gb(opt.sizeMb)}",
                warning = warn,
                fileName = opt.fileName,
                state = state,
                busy = busy,
                onDownload = {
                    if (isMeteredNetwork(context)) pendingDownload = opt else onDownload(opt.url)
                },
                onUse = onUse,
                onDelete = onDelete
            )
        }

        // USB-sideloaded models (installed but not in the curated catalogue).
        val curated = GemmaChatEngine.MODEL_OPTIONS.map { it.fileName }.toSet()
        // Lists installed files whose names match no catalogue entry. Because they come from
        // installedModels, ModelRow always treats them as installed and never reaches their empty
        // onDownload.
        state.installedModels.filter { it !in curated }.forEach { file ->
            ModelRow(
                title = file, subtitle = "USB", warning = null,
                fileName = file, state = state, busy = busy,
                onDownload = {}, onUse = onUse, onDelete = onDelete
            )
        }
    }
}

/**
 * Draws one model card. It is installed when fileName is in installedModels, and it is active only
 * when it is also installed and equals activeModel, so an activeModel that is not in the list is
 * drawn as not installed.
 */
@Composable
private fun ModelRow(
    title: String,
    subtitle: String,
    warning: String?,
    fileName: String,
    state: ChatUiState,
    busy: Boolean,
    onDownload: () -> Unit,
    onUse: (String) -> Unit,
    onDelete: (String) -> Unit
) {
    val lang = LocalAppLanguage.current
    val installed = fileName in state.installedModels
    val isActive = installed && fileName == state.activeModel

    // The active row gets a tinted background and an accent border, and every other row uses the
    // soft surface and outline.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = if (isActive) accentHighlight.copy(alpha = 0.12f) else surfaceSoft,
        border = BorderStroke(1.dp, if (isActive) accentHighlight else outlineSoft)
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title column all the width left over, which pushes the
                // label or buttons to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(title, color = textDark, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(subtitle, color = textMuted, fontSize = 11.sp, lineHeight = 15.sp)
                }
                when {
                    // The active row shows only a label, with no Delete or Use button.
                    isActive -> Text(
                        Localization.get("chat_model_active", lang),
                        modifier = Modifier.padding(horizontal = 8.dp),
                        color = accentHighlight, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                    )
                    installed -> {
                        // Delete and Use both pass this row's fileName and are disabled together
                        // while busy.
                        TextButton(onClick = { onDelete(fileName) }, enabled = !busy) {
                            Text(Localization.get("chat_model_delete", lang), color = errorCoral, fontSize = 12.sp)
                        }
                        TextButton(onClick = { onUse(fileName) }, enabled = !busy) {
                            Text(Localization.get("chat_model_use", lang), color = accentPrimary, fontSize = 12.sp)
                        }
                    }
                    else -> TextButton(onClick = onDownload, enabled = !busy) {
                        Text(Localization.get("chat_model_download", lang), color = accentPrimary, fontSize = 12.sp)
                    }
                }
            }
            // The RAM warning sits under the whole row, separated by a small spacer.
            if (warning != null) {
                Spacer(Modifier.height(4.dp))
                Text(warning, color = errorCoral, fontSize = 10.sp, lineHeight = 14.sp)
            }
        }
    }
}

/** Opt-in download card for the knowledge pack. */
@Composable
fun KnowledgePackCard(
    state: ChatUiState,
    onDownload: () -> Unit,
    onDelete: () -> Unit
) {
    val lang = LocalAppLanguage.current
    val context = LocalContext.current
    // A Boolean is enough here because the card offers only one item to download.
    var pendingDownload by remember { mutableStateOf(false) }

    // This dialog reuses the model dialog's strings, with the knowledge-pack title as {model} and
    // KnowledgeManager.TOTAL_MB as {size}.
    if (pendingDownload) {
        AlertDialog(
            onDismissRequest = { pendingDownload = false },
            confirmButton = {
                TextButton(onClick = { pendingDownload = false; onDownload() }) {
                    Text(Localization.get("chat_wifi_continue", lang), color = accentPrimary)
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDownload = false }) {
                    Text(Localization.get("chat_wifi_cancel", lang), color = textMuted)
                }
            },
            title = { Text(Localization.get("chat_wifi_title", lang)) },
            text = {
                Text(
                    Localization.get("chat_wifi_desc", lang)
                        .replace("{model}", Localization.get("settings_kb_title", lang))
                        .replace("{size}", gb(KnowledgeManager.TOTAL_MB))
                )
            }
        )
    }

    Column(modifier = Modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            Localization.get("settings_kb_desc", lang),
            color = textMuted, fontSize = 11.sp, lineHeight = 16.sp
        )
        // The branches are checked in order, so an active download is shown even if
        // knowledgeInstalled is also true.
        when {
            state.knowledgeDownloading -> {
                // knowledgeProgress is a fraction scaled to a truncated percent, the same way as
                // model downloads.
                Text(
                    "${Localization.get("chat_downloading", lang)}  ${(state.knowledgeProgress * 100).toInt()} %",
                    color = accentHighlight, fontSize = 12.sp
                )
                LinearProgressIndicator(
                    progress = { state.knowledgeProgress },
                    modifier = Modifier.fillMaxWidth(),
                    color = accentHighlight, trackColor = surfaceSoft
                )
            }
            // The installed branch offers only Delete.
            state.knowledgeInstalled -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    Localization.get("settings_kb_installed", lang),
                    modifier = Modifier.weight(1f),
                    color = accentHighlight, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                )
                TextButton(onClick = onDelete) {
                    Text(Localization.get("chat_model_delete", lang), color = errorCoral, fontSize = 12.sp)
                }
            }
            else -> Row(verticalAlignment = Alignment.CenterVertically) {
                // Before download, the row shows the pack's size from KnowledgeManager.TOTAL_MB.
                Text(
                    gb(KnowledgeManager.TOTAL_MB),
                    modifier = Modifier.weight(1f), color = textMuted, fontSize = 12.sp
                )
                // As with models, a metered network defers the download to the confirmation
                // dialog.
                TextButton(onClick = {
                    if (isMeteredNetwork(context)) pendingDownload = true else onDownload()
                }) {
                    Text(Localization.get("chat_model_download", lang), color = accentPrimary, fontSize = 12.sp)
                }
            }
        }
        // The error line is outside the when, so it can appear under any of the three branches.
        state.knowledgeError?.let {
            Text(it, color = errorCoral, fontSize = 11.sp, lineHeight = 16.sp)
        }
        Text(
            Localization.get("settings_kb_attribution", lang),
            color = textMuted.copy(alpha = 0.8f), fontSize = 10.sp, lineHeight = 14.sp
        )
    }
}

/**
 * Returns true only when the system service exists and reports the active network as metered. A
 * null service makes cm?. yield null, and null == true is false, so the download goes ahead
 * without a dialog.
 */
private fun isMeteredNetwork(context: Context): Boolean {
    val cm = context.getSystemService(ConnectivityManager::class.java)
    return cm?.isActiveNetworkMetered == true
}

/**
 * Divides by 1024 and keeps one decimal, so 2700 gives 2.6367… and shows as "2.6 GB". Locale.US
 * keeps the decimal point a dot whatever the app language is. Number accepts both Int and Long
 * sizes.
 */
private fun gb(mb: Number): String =
    String.format(Locale.US, "%.1f GB", mb.toDouble() / 1024.0)
