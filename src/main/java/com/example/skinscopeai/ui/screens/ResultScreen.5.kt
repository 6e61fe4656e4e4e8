package com.example.skinscopeai.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.skinscopeai.core.LocalAppLanguage
import com.example.skinscopeai.core.Localization
import com.example.skinscopeai.model.SkinAnalysisResult
import com.example.skinscopeai.model.SkinMetric
import com.example.skinscopeai.ui.components.WideButton
import com.example.skinscopeai.ui.share.renderShareCard
import com.example.skinscopeai.ui.theme.textDark
import com.example.skinscopeai.ui.theme.textMuted

/**
 * Legend row for one metric, showing a colour swatch, its label with an optional light source, and
 * its value.
 */
@Composable
private fun RingLegendItem(
    metric: SkinMetric,
    dimmed: Boolean,
) {
    Surface {
        // Dimmed items are drawn at half opacity
        Row(
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 8.dp)
                .alpha(if (dimmed) 0.5f else 1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The swatch uses the metric's accent colour so the row can be matched to it.
            Box(Modifier.size(10.dp).background(metric.accent, RoundedCornerShape(3.dp)))
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the label column all leftover width, which pushes the value text to
            // the row's end edge. Single-line limits keep long labels from changing the row
            // height.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(metric.label, color = textDark, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                // The source line is shown only when lightSource is non-null. Otherwise the label
                // sits alone in the column.
                metric.lightSource?.let { src ->
                    Text(src, color = textMuted, fontSize = 9.sp, maxLines = 1)
                }
            }
            Text(metric.value.toString(), color = textDark, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Share Card Entry
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun ShareCardEntry(result: SkinAnalysisResult) {
    val lang    = LocalAppLanguage.current
    val context = LocalContext.current
    // Kept with remember rather than rememberSaveable, so the rendered bitmap is dropped when this
    // entry leaves composition.
    var preview by remember { mutableStateOf<Bitmap?>(null) }

    // Share button; renders the card and opens it in a preview dialog
    WideButton(
        label   = "↗  ${Localization.get("share_btn_open", lang)}",
        onClick = { preview = renderShareCard(context, result, lang) },
    )

    // The dialog exists only while preview holds a bitmap. Dismissing resets it to null, so each
    // button press renders a fresh card instead of reusing the last one.
    preview?.let { bmp ->
        Dialog(onDismissRequest = { preview = null }) {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White),
            ) {
                // Card preview
                Image(
                    bitmap          = bmp.asImageBitmap(),
                    contentDescription = "Share card preview",
                    contentScale    = ContentScale.FillWidth,
                    modifier        = Modifier.fillMaxWidth()
                );
            }
        }
    }
}
