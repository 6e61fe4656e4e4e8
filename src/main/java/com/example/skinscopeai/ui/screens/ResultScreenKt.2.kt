package com.example.skinscopeai.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.skinscopeai.core.LocalAppLanguage
import com.example.skinscopeai.core.Localization
import com.example.skinscopeai.model.CapturedImage
import com.example.skinscopeai.model.HeatLayer
import com.example.skinscopeai.model.SkinAnalysisResult
import com.example.skinscopeai.ui.components.SkinImageCanvas
import com.example.skinscopeai.ui.theme.brandEspresso
import com.example.skinscopeai.ui.theme.brandIvory
import com.example.skinscopeai.ui.theme.metricPigment
import com.example.skinscopeai.ui.theme.metricPore
import com.example.skinscopeai.ui.theme.metricRedness
import com.example.skinscopeai.ui.theme.surfaceSoft
import com.example.skinscopeai.ui.theme.textDark
import com.example.skinscopeai.ui.theme.textMuted

@Composable
private fun AnalysisMap(image: CapturedImage, result: SkinAnalysisResult) {
    val lang = LocalAppLanguage.current
    val heatmap = result.heatmap
    // Keyed on result, so a new result resets the selected layer to REDNESS.
    val layerState = remember(result) { mutableStateOf(HeatLayer.REDNESS) }
    val layer by layerState

    // Reveal the heatmap with a short fade-in each time it appears or the layer changes.
    val fade = remember(result, layer) { Animatable(0f) }
    // Keys match the remember keys above, so each fresh Animatable starting at 0 gets animated;
    // with different keys a new one could stay at 0 and hide the overlay.
    LaunchedEffect(result, layer) {
        fade.animateTo(1f, animationSpec = tween(durationMillis = 500))
    }

    // The same hue drives both the overlay and the legend gradient, so the two always match.
    val hue = when (layer) {
        HeatLayer.REDNESS -> metricRedness
        HeatLayer.PIGMENT -> metricPigment
        HeatLayer.TEXTURE -> metricPore
    }

    Column {
        // Layer toggle, shown only when a heatmap is available.
        if (heatmap != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(
                    HeatLayer.REDNESS to "heat_redness",
                    HeatLayer.PIGMENT to "heat_pigment",
                    HeatLayer.TEXTURE to "heat_texture"
                ).forEach { (kind, key) ->
                    val selected = layer == kind
                    // Changing the layer also rekeys the fade, so the new layer fades in from
                    // zero.
                    Surface(
                        onClick = { layerState.value = kind },
                        shape = RoundedCornerShape(50),
                        color = if (selected) brandEspresso else surfaceSoft
                    ) {
                        Text(
                            text = Localization.get(key, lang),
                            color = if (selected) brandIvory else textDark,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp)
                        )
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
        }

        // Height follows width at a 0.75 ratio: a 360dp width gives 480dp.
        SkinImageCanvas(
            image = image,
            modifier = Modifier.fillMaxWidth().aspectRatio(0.75f)
        ) { frame ->
            // Photo, dimmed so the heatmap overlay reads clearly on top.
            drawImage(
                image = frame.image,
                srcOffset = frame.srcOffset,
                srcSize = frame.srcSize,
                dstOffset = frame.dstOffset,
                dstSize = frame.dstSize,
                alpha = 0.45f,
                colorFilter = ColorFilter.tint(Color.Black, blendMode = BlendMode.Darken)
            )
            // Without a heatmap only the dimmed photo is drawn.
            if (heatmap == null) return@SkinImageCanvas
            when (layer) {
                HeatLayer.TEXTURE -> {
                    // Texture shows as speckled dots where roughness is elevated.
                    val dotRadius = (frame.dstSize.width * 0.012f).coerceAtLeast(4f)
                    // Dot radius is 1.2% of the drawn width but at least 4px: a 300px width gives
                    // 3.6, raised to 4. Cells with texture at or below 0.01 are skipped.
                    heatmap.cells.forEach { cell ->
                        if (cell.texture <= 0.01f) return@forEach
                        // Alpha scales with texture and the fade. Texture 0.5 at full fade gives
                        // 0.45, and the 0.95 cap only applies above texture of about 1.06.
                        drawCircle(
                            color = hue,
                            radius = dotRadius,
                            center = frame.frameToScreen(cell.u, cell.v),
                            alpha = (0.9f * cell.texture * fade.value).coerceAtMost(0.95f)
                        )
                    }
                }
                else -> {
                    // Redness / pigment fill soft blobs, overlapping into a smooth diffuse map.
                    val blob = (frame.dstSize.width * 0.07f).coerceAtLeast(28f)
                    // Blob radius is 7% of the drawn width but at least 28px: a 1000px width gives
                    // 70.
                    heatmap.cells.forEach { cell ->
                        val strength = if (layer == HeatLayer.REDNESS) cell.redness else cell.pigment
                        if (strength <= 0.02f) return@forEach
                        // Strength 0.5 at full fade gives alpha 0.325, and the 0.9 cap applies
                        // above strength of about 1.38. Cells at or below 0.02 are skipped.
                        drawCircle(
                            color = hue,
                            radius = blob,
                            center = frame.frameToScreen(cell.u, cell.v),
                            alpha = (0.65f * strength * fade.value).coerceAtMost(0.9f)
                        )
                    }
                }
            }
        }

        if (heatmap != null) {
            Spacer(Modifier.height(10.dp))
            // Intensity legend.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(Localization.get("heat_low", lang), color = textMuted, fontSize = 11.sp)
                Spacer(Modifier.width(8.dp))
                // Weight fills the space between the two labels. The gradient runs from 8% alpha
                // to the full hue to match how overlay intensity reads.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(8.dp)
                        .background(
                            Brush.horizontalGradient(listOf(hue.copy(alpha = 0.08f), hue)),
                            RoundedCornerShape(4.dp)
                        )
                )
                Spacer(Modifier.width(8.dp))
                Text(Localization.get("heat_high", lang), color = textMuted, fontSize = 11.sp)
            }
            Spacer(Modifier.height(4.dp))
            Text(Localization.get("heat_note", lang), color = textMuted, fontSize = 10.sp)
        }
    }
}
