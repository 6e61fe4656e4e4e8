/*
 * Shows a screen for browsing captured skin images, one at a time, with detection boxes drawn over
 * the current image. The caller owns all state: it passes the images, the selected index and the
 * detections, and it gets back chip taps through onSelect and button presses through onAnalyze and
 * onBack. ImageViewScreen lays out the back link, a header naming the mode, a crossfading canvas,
 * a row of mode chips and an analyze button. Chip labels and the header both come from modeLabel,
 * and ModeChip draws each chip.
 */
package com.example.skinscopeai.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.skinscopeai.core.AppLanguage
import com.example.skinscopeai.core.Localization
import com.example.skinscopeai.core.LocalAppLanguage
import com.example.skinscopeai.model.CapturedImage
import com.example.skinscopeai.model.DetectionBox
import com.example.skinscopeai.ui.components.PremiumBackground
import com.example.skinscopeai.ui.components.SkinImageCanvas
import com.example.skinscopeai.ui.components.WideButton
import com.example.skinscopeai.ui.theme.accentHighlight
import com.example.skinscopeai.ui.theme.accentPrimary
import com.example.skinscopeai.ui.theme.outlineSoft
import com.example.skinscopeai.ui.theme.surfaceSoft
import com.example.skinscopeai.ui.theme.textDark
import com.example.skinscopeai.ui.theme.textMuted

@Composable
fun ImageViewScreen(
    images: List<CapturedImage>,
    selectedIndex: Int,
    detections: List<DetectionBox>,
    onSelect: (Int) -> Unit,
    onAnalyze: () -> Unit,
    onBack: () -> Unit,
) {
    // Every text on this screen is looked up in Localization with this language.
    val lang = LocalAppLanguage.current
    // An out-of-range index falls back to the first image, so index 5 with 3 images shows image 0.
    // The value is null only when the list is empty.
    val selected = images.getOrNull(selectedIndex) ?: images.firstOrNull()
    PremiumBackground {
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TextButton(onClick = onBack) {
                Text(
                    "← " + Localization.get("image_view_mode", lang),
                    color = textMuted,
                    fontSize = 13.sp,
                )
            }
            // With no images, the header and canvas are left out, while the chip row and button
            // still render.
            if (selected != null) {
                Text(
                    Localization.get("image_view_mode", lang) + ": " + modeLabel(selected.mode, lang),
                    color = textDark,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(12.dp))
                // Crossfade animates whenever the selected image changes. The same detections list
                // is drawn on whichever image is showing.
                androidx.compose.animation.Crossfade(targetState = selected, label = "imageCrossfade") { current ->
                    // Render the selected image with its detection boxes.
                    SkinImageCanvas(
                        image = current,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(0.75f),
                        detections = detections,
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Highlighting compares against the raw selectedIndex, not the fallback. So with
                // index 5 and 3 images, image 0 is shown but no chip is highlighted.
                itemsIndexed(images) { index, item ->
                    ModeChip(
                        label = modeLabel(item.mode, lang),
                        selected = index == selectedIndex,
                        onClick = { onSelect(index) },
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
            Text(
                Localization.get("image_view_desc", lang),
                color = textMuted,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(14.dp))
            // The button is disabled when there is nothing to analyze.
            WideButton(
                text = Localization.get("image_view_analyze", lang),
                onClick = onAnalyze,
                enabled = images.isNotEmpty(),
            )
        }
    }
}

/**
 * Builds the string key from the enum constant's name in lowercase: a constant ABC becomes the key
 * "mode_abc". Renaming a CaptureMode constant therefore also requires a matching localization key.
 */
private fun modeLabel(mode: com.example.skinscopeai.model.CaptureMode, lang: AppLanguage): String {
    return Localization.get("mode_${mode.name.lowercase()}", lang)
}

@Composable
private fun ModeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    // A selected chip gets a translucent accent fill at 22% alpha and an accent border. Other
    // chips use the soft surface and outline colors.
    val bg = if (selected) accentPrimary.copy(alpha = 0.22f) else surfaceSoft
    val border = BorderStroke(1.dp, if (selected) accentHighlight else outlineSoft)
    androidx.compose.material3.Surface(
        onClick = onClick,
        shape = shape,
        color = bg,
        border = border,
    ) {
        // Selection also switches the text to dark and semibold, so the chip stands out even
        // without its color.
        Text(
            label,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
            color = if (selected) textDark else textMuted,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
