/*
 * Shows the captured photo with face-region overlays in two phases, and the phase is chosen by
 * whether result is null. While scanning, it draws dashed outlines of regions derived from the
 * face box, a gradient band sweeping down the image and a progress bar. Once a result arrives, a
 * coroutine raises the revealed count one region at a time with a haptic tick, then holds,
 * confirms and calls onDone. That one revealed count drives both the label pills on the canvas and
 * the two-column list below, so both fill in together.
 */
package com.example.skinscopeai.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.skinscopeai.analysis.FaceRegions
import com.example.skinscopeai.core.LocalAppLanguage
import com.example.skinscopeai.core.Localization
import com.example.skinscopeai.model.CapturedImage
import com.example.skinscopeai.model.DetectionBox
import com.example.skinscopeai.model.RegionReading
import com.example.skinscopeai.model.SkinAnalysisResult
import com.example.skinscopeai.ui.components.SkinImageCanvas
import com.example.skinscopeai.ui.theme.accentPrimary
import com.example.skinscopeai.ui.theme.brandEspresso
import com.example.skinscopeai.ui.theme.brandIvory
import com.example.skinscopeai.ui.theme.brandTerracotta
import com.example.skinscopeai.ui.theme.surfaceSoft
import com.example.skinscopeai.ui.theme.textDark
import com.example.skinscopeai.ui.theme.textMuted
import com.example.skinscopeai.util.Haptics
import kotlinx.coroutines.delay

/**
 * Delay before each region appears; with 6 readings the figures take 6 × 340 = 2040 ms, then
 * REVEAL_HOLD_MS adds 800 ms, so onDone fires about 2840 ms after the result arrives.
 */
private const val REVEAL_STEP_MS = 340L
/**
 * Pause after the last figure so it stays on screen before onDone and the confirm haptic.
 */
private const val REVEAL_HOLD_MS = 800L

/**
 * The photo under a slow sweep with the face-region tiles tracing in, then the figures
 * dropping next to them in sequence. Pure Compose overlays.
 */
@Composable
fun AnalysisRevealScreen(
    image: CapturedImage?,
    faceBox: DetectionBox,
    result: SkinAnalysisResult?,
    /** Linear 0f..1f progress used before the model finishes. */
    progress: Float,
    onDone: () -> Unit,
) {
    // Language used for every Localization lookup on this screen.
    val lang = LocalAppLanguage.current
    // The host view is passed to Haptics for the tick and confirm feedback.
    val view = LocalView.current

    // Recomputed only when faceBox changes; only the rectangles are kept, and they are drawn only
    // in the scanning branch.
    val pending = remember(faceBox) { FaceRegions.fromBox(faceBox).map { it.rect } }
    // Empty while result is null, so the reveal loop and the list have nothing to show before
    // scoring.
    val readings = result?.regions.orEmpty()

    // Once the analysis lands, reveal the figures one by one, then call onDone.
    var revealed by remember(result) { mutableIntStateOf(0) }
    // Keyed on result, so a new result cancels the running sequence, and remember(result) resets
    // revealed to 0, so the reveal starts over. Leaving composition cancels the coroutine during a
    // delay, and then onDone is not called.
    LaunchedEffect(result) {
        // Nothing to reveal while scanning; the effect relaunches when result becomes non-null.
        if (result == null) return@LaunchedEffect
        // With zero readings the range 1..0 is empty, so the code goes straight to the hold and
        // onDone; otherwise revealed ends equal to readings.size.
        for (i in 1..readings.size) {
            delay(REVEAL_STEP_MS)
            // Writing the state triggers recomposition, and both take(revealed) on the canvas and
            // index < revealed in RevealList read it.
            revealed = i
            Haptics.tick(view)
        }
        // The hold and confirm run only after every region has been revealed, so onDone always
        // comes last.
        delay(REVEAL_HOLD_MS)
        Haptics.confirm(view)
        onDone()
    }

    // One measurer is remembered across recompositions and reused for every label inside the draw
    // lambda.
    val measurer = rememberTextMeasurer()
    val transition = rememberInfiniteTransition(label = "reveal")
    // Goes from 0 to 1 every 1.6 s and jumps back to 0, so the band moves only top to bottom.
    val sweep by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1600, easing = LinearEasing), RepeatMode.Restart),
        label = "sweep",
    )
    // Used as the dash phase; a phase that keeps changing shifts the 14/10 dash pattern along each
    // outline, so the outlines appear to crawl.
    val marching by transition.animateFloat(
        initialValue = 0f,
        targetValue = 40f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart),
        label = "dash",
    )

    // Picks the heading: any result gives the done text; otherwise progress 0.45 gives the regions
    // text, and 0.6 or above gives the model text.
    val stageKey = when {
        result != null -> "reveal_stage_done"
        progress < 0.6f -> "reveal_stage_regions"
        else -> "reveal_stage_model"
    }

    // Safe-drawing insets keep the content clear of system bars and cutouts before the fixed
    // padding is applied.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(brandIvory)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = Localization.get(stageKey, lang),
            color = textDark,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = Localization.get("reveal_on_device", lang),
            color = textMuted,
            fontSize = 12.sp,
        )

        Spacer(Modifier.height(14.dp))

        // weight with fill = false lets the photo shrink so the progress bar or list still fits
        // below, and aspectRatio keeps it 3:4 portrait.
        Box(
            modifier = Modifier
                .weight(1f, fill = false)
                .aspectRatio(3f / 4f),
            contentAlignment = Alignment.TopStart,
        ) {
            // With no image nothing is drawn, but the box still takes its space in the layout.
            image?.let { captured ->
                SkinImageCanvas(
                    image = captured,
                    modifier = Modifier.fillMaxSize(),
                    onDraw = { frame ->
                        if (result == null) {
                            // Scanning: the set of region tiles already dashing into place, plus
                            // a soft sweep band moving top to bottom.
                            pending.forEach { rect ->
                                val r = frame.rect(rect)
                                // Each region rectangle is mapped to canvas space by frame.rect,
                                // then stroked with a dashed outline whose phase follows marching.
                                drawRoundRect(
                                    brandIvory.copy(alpha = 0.7f),
                                    r.topLeft,
                                    r.size,
                                    CornerRadius(10f, 10f),
                                    style = Stroke(
                                        width = 2.dp.toPx(),
                                        pathEffect = PathEffect.dashPathEffect(
                                            floatArrayOf(14f, 10f),
                                            phase = marching,
                                        ),
                                    ),
                                )
                            }
                            // On a 1000 px tall canvas with sweep 0.5, y is 500 and band is 120,
                            // so the gradient rectangle covers 380..620. It is transparent at both
                            // ends and strongest at y, and near sweep 0 or 1 part of it lies off
                            // the canvas.
                            val y = size.height * sweep
                            val band = size.height * 0.12f
                            drawRect(
                                brush = Brush.verticalGradient(
                                    colors = listOf(
                                        Color.Transparent,
                                        brandTerracotta.copy(alpha = 0.35f),
                                        Color.Transparent,
                                    ),
                                    startY = y - band,
                                    endY = y + band,
                                ),
                                topLeft = Offset(0f, y - band),
                                size = Size(size.width, band * 2f),
                            )
                            // A crisp line marks the band's centre over the soft gradient.
                            drawLine(
                                brandIvory,
                                Offset(0f, y),
                                Offset(size.width, y),
                                strokeWidth = 2.dp.toPx(),
                            )
                        } else {
                            // Scored: tiles drop in one by one with their figures.
                            readings.take(revealed).forEach { reading ->
                                val r = frame.rect(reading.rect)
                                // Fill opacity falls as the score rises: score 0 gives alpha 0.55,
                                // score 40 gives 0.33 and score 100 gives 0, so lower scores are
                                // tinted more strongly.
                                drawRoundRect(
                                    brandTerracotta.copy(
                                        alpha = 0.55f * ((100 - reading.score) / 100f),
                                    ),
                                    r.topLeft,
                                    r.size,
                                    CornerRadius(10f, 10f),
                                )
                                // The solid outline is drawn after the fill, so it sits on top of
                                // it.
                                drawRoundRect(
                                    brandIvory,
                                    r.topLeft,
                                    r.size,
                                    CornerRadius(10f, 10f),
                                    style = Stroke(width = 2.dp.toPx()),
                                )
                                // Measured on every draw for each revealed reading, giving the
                                // pixel size needed to size the pill.
                                val label = measurer.measure(
                                    text = "${reading.name} ${reading.score}",
                                    style = TextStyle(
                                        color = brandIvory,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold,
                                    ),
                                )
                                val padX = 7.dp.toPx()
                                val padY = 3.dp.toPx()
                                // The pill is the text size plus padding on both sides: 7 dp
                                // across and 3 dp down.
                                val w = label.size.width + padX * 2
                                val h = label.size.height + padY * 2
                                // Center the label pill on the tile, kept inside the canvas.
                                val pillX = (r.center.x - w / 2f).coerceIn(0f, size.width - w)
                                val pillY = (r.center.y - h / 2f).coerceIn(0f, size.height - h)
                                // A corner radius of half the height gives the pill fully rounded
                                // ends.
                                drawRoundRect(
                                    brandEspresso.copy(alpha = 0.85f),
                                    Offset(pillX, pillY),
                                    Size(w, h),
                                    CornerRadius(h / 2f, h / 2f),
                                )
                                // The text is offset by the same padding, so it sits centred in
                                // the pill.
                                drawText(label, topLeft = Offset(pillX + padX, pillY + padY))
                            }
                        }
                    },
                )
            }
        }

        Spacer(Modifier.height(14.dp))

        // The bar is shown only while scanning, and out-of-range progress is clamped to 0..1 for
        // display.
        if (result == null) {
            LinearProgressIndicator(
                progress = { progress.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
                color = accentPrimary,
                trackColor = surfaceSoft,
            )
        } else {
            // The list gets the same revealed count as the canvas, so both update on the same
            // step.
            RevealList(readings = readings, revealed = revealed)
        }
    }
}

/** Two-column readout that fills in as each region lands. */
@Composable
private fun RevealList(readings: List<RegionReading>, revealed: Int) {
    // Each cell is greyed out with a dash until its index is below revealed.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // chunked(2) pairs the readings into rows, and the last row holds one reading when the
        // count is odd.
        readings.chunked(2).forEachIndexed { rowIndex, row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                row.forEachIndexed { col, reading ->
                    val index = rowIndex * 2 + col
                    // rowIndex * 2 + col gives the reading's position in the list, matching the
                    // canvas order. With revealed = 3, both cells of row 0 and the first cell of
                    // row 1 are shown, and the second cell of row 1 still shows a dash.
                    val shown = index < revealed
                    // weight(1f) gives each cell half the row width.
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The dot turns terracotta once the reading is revealed.
                        Box(
                            Modifier
                                .size(6.dp)
                                .background(
                                    color = if (shown) brandTerracotta else surfaceSoft,
                                    shape = CircleShape,
                                ),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = reading.name,
                            color = if (shown) textDark else textMuted,
                            fontSize = 12.sp,
                            modifier = Modifier.weight(1f),
                        )
                        // An em dash stands in for the score until it is revealed.
                        Text(
                            text = if (shown) "${reading.score}" else "—",
                            color = textDark,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // A dangling single in an odd-length list keeps the column alignment.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}
