/*
 * Builds the analysis result screen: ResultScreen stacks, in one scrolling column, a six-segment
 * score ring, a share-card entry, a confidence card, a heat map over the first captured image,
 * rows for the remaining metrics, care recommendations and an AI report card. The ring and its
 * legend share one nullable selected index, held per result, so a tap on either highlights the
 * same metric and dims the others. Per-result state (ring selection, ring reveal, heat layer, heat
 * fade) is keyed on the result, so it starts over when a new result arrives. Share, report, PDF
 * and chat actions go to the caller's callbacks or to the share helpers.
 */
package com.example.skinscopeai.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.skinscopeai.chat.ModelStatus
import com.example.skinscopeai.core.AppLanguage
import com.example.skinscopeai.core.LocalAppLanguage
import com.example.skinscopeai.core.Localization
import com.example.skinscopeai.model.CapturedImage
import com.example.skinscopeai.model.DetectionBox
import com.example.skinscopeai.model.HeatLayer
import com.example.skinscopeai.model.SkinAnalysisResult
import com.example.skinscopeai.model.SkinHeatmap
import com.example.skinscopeai.model.SkinMetric
import com.example.skinscopeai.ui.components.GlassCard
import com.example.skinscopeai.ui.components.PhotoFrame
import com.example.skinscopeai.ui.components.PremiumBackground
import com.example.skinscopeai.ui.components.SkinImageCanvas
import com.example.skinscopeai.ui.components.SubPageHeader
import com.example.skinscopeai.ui.components.WideButton
import com.example.skinscopeai.ui.components.markdownToAnnotated
import com.example.skinscopeai.ui.share.canSaveWithoutPermission
import com.example.skinscopeai.ui.share.renderShareCard
import com.example.skinscopeai.ui.share.saveCardToGallery
import com.example.skinscopeai.ui.share.shareCard
import com.example.skinscopeai.ui.theme.accentHighlight
import com.example.skinscopeai.ui.theme.accentPrimary
import com.example.skinscopeai.ui.theme.brandEspresso
import com.example.skinscopeai.ui.theme.brandIvory
import com.example.skinscopeai.ui.theme.brandNude
import com.example.skinscopeai.ui.theme.cardSurface
import com.example.skinscopeai.ui.theme.detectionGreen
import com.example.skinscopeai.ui.theme.errorCoral
import com.example.skinscopeai.ui.theme.metricPigment
import com.example.skinscopeai.ui.theme.metricPore
import com.example.skinscopeai.ui.theme.metricRedness
import com.example.skinscopeai.ui.theme.outlineSoft
import com.example.skinscopeai.ui.theme.surfaceSoft
import com.example.skinscopeai.ui.theme.textDark
import com.example.skinscopeai.ui.theme.textMuted
import kotlin.math.cos
import kotlin.math.sin

/**
 * Angular slot for each ring metric. Six slots of 60° fill the full circle, one for each label in
 * RING_ORDER.
 */
internal const val SEGMENT_DEG = 60f

/**
 * Blank angle between neighbouring segments, split half before and half after each arc, so each
 * drawn arc spans 60 - 5 = 55°.
 */
private const val SEGMENT_GAP_DEG = 5f

/**
 * Labels are matched by exact string equality against SkinMetric.label, both to pick the ring
 * metrics and to leave them out of the metric rows, so entries here must match the labels the
 * analysis produces. List order sets clockwise segment order starting from the top.
 */
internal val RING_ORDER = listOf("수분 지수", "민감도 (붉은기)", "모공", "주름/탄력", "색소 침착", "피부 밝기")

/**
 * Holds no state of its own beyond what its children remember. Every action is a caller callback,
 * and the report card is driven only by reportModelStatus, isGeneratingReport, professionalReport
 * and reportErrorText.
 */
@Composable
fun ResultScreen(
    result: SkinAnalysisResult,
    images: List<CapturedImage>,
    reportModelStatus: ModelStatus,
    isGeneratingReport: Boolean = false,
    professionalReport: String? = null,
    reportErrorText: String? = null,
    onBack: () -> Unit,
    onChat: () -> Unit,
    onPublishReport: () -> Unit = {},
    onDownloadPdf: () -> Unit = {},
) {
    // Language is read here for this screen's own titles; child composables read LocalAppLanguage
    // themselves.
    val lang = LocalAppLanguage.current
    // Screen content is drawn inside the premium background's box scope.
    PremiumBackground {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxSize()) {
            SubPageHeader(Localization.get("result_title", lang), onBack)

            // Only the horizontal and bottom safe-drawing insets are applied; the top edge is left
            // to the header above. The padding comes after verticalScroll, so it applies inside
            // the scrolled content.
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

                // Large skin-index ring.
                SkinRingCard(result)
                Spacer(Modifier.height(10.dp))
                ShareCardEntry(result)
                Spacer(Modifier.height(12.dp))

                // How reliable the photo is.
                ConfidenceCard(result)

                // ── Heat map ──────────────────────────────────────────────
                if (images.isNotEmpty()) {
                    Spacer(Modifier.height(18.dp))
                    Text(
                        text = Localization.get("heat_title", lang),
                        color = textDark, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(10.dp))
                    AnalysisMap(images[0], result)
                }

                // ── Metrics (other than the ring itself) ──────────────────
                val rest = result.metrics.filter { it.label !in RING_ORDER }
                if (rest.isNotEmpty()) {
                    Spacer(Modifier.height(20.dp))
                    Text(
                        text = skinIndexTitle(lang),
                        color = textDark, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(10.dp))
                    rest.forEach { metric ->
                        MetricRow(metric)
                        Spacer(Modifier.height(10.dp))
                    }
                }

                // Care — recommendations
                Spacer(Modifier.height(10.dp))
                GlassCard {
                    Text("🧪  " + Localization.get("result_care_title", lang), color = textDark, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(12.dp))
                    // Each solution becomes a check-marked row. An empty list leaves the card with
                    // only its title.
                    result.solutions.forEach { s ->
                        Row(
                            verticalAlignment = Alignment.Top,
                            modifier = Modifier.padding(bottom = 12.dp),
                        ) {
                            Text("✓", color = detectionGreen, fontSize = 13.sp)
                            Spacer(Modifier.size(8.dp))
                            Column {
                                Text(s.title, color = textDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                Text(s.description, color = textMuted, fontSize = 12.sp, lineHeight = 18.sp)
                            }
                        }
                    }
                }

                // Professional report
                Spacer(Modifier.height(14.dp))
                // Setup is routed to onChat, so the not-ready button opens the chat flow instead
                // of publishing.
                ReportCard(
                    status = reportModelStatus,
                    isGenerating = isGeneratingReport,
                    report = professionalReport,
                    errorText = reportErrorText,
                    onPublish = onPublishReport,
                    onSetup = onChat,
                )

                Spacer(Modifier.height(14.dp))

                // PDF generation is left entirely to the caller.
                WideButton(Localization.get("result_pdf_download", lang), onClick = onDownloadPdf)

                Spacer(Modifier.height(10.dp))
                Surface(
                    onClick = onChat,
                    shape = RoundedCornerShape(14.dp),
                    color = surfaceSoft,
                    border = BorderStroke(1.dp, outlineSoft),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        Localization.get("result_chat_prompt", lang),
                        color = accentPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
                    )
                }
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}

@Composable
private fun SkinRingCard(result: SkinAnalysisResult) {
    // metrics in ring order; labels missing from the result are skipped
    val ringMetrics = RING_ORDER.mapNotNull { label ->
        result.metrics.firstOrNull { it.label == label }
    }

    // The selected index points into ringMetrics, not into RING_ORDER. If a label is missing,
    // later metrics shift down: without the third label, the fourth one is index 2. Keying on
    // result clears the selection for a new analysis.
    val selected = remember(result) { mutableStateOf<Int?>(null) }
    // Animates the centre number toward overallScore over 1100 ms whenever that target changes.
    val score by animateIntAsState(targetValue = result.overallScore, animationSpec = tween(1100), label = "scoreCountUp")

    // Reveal progress goes from 0 to 1 and multiplies every filled sweep in drawSkinRing. The
    // Animatable is passed by reference, so the canvas redraws as it moves.
    val reveal = remember(result) { Animatable(0f) }
    // If the result changes mid-animation, this effect is cancelled and the newly remembered
    // Animatable starts again from 0.
    LaunchedEffect(result) { reveal.animateTo(1f, tween(1100, easing = FastOutSlowInEasing)) }

    GlassCard {
        SectionHeader(title = "Skin Metrics", icon = Icons.Filled.Analytics)
        Spacer(Modifier.height(8.dp))
        // the rings draw in on first show and replay for each new result,
        // since the reveal animation is re-created per result
        RingGauges(
            ringMetrics = ringMetrics,
            score = score,
            scoreLabel = "Overall\nSkin Health",
            selected = selected,
            reveal = reveal,
        )
        Spacer(Modifier.height(8.dp))
        // Prints the size of result.detections inside a fixed label string.
        Text(
            text = "\ud2b8\ub7ec\ube14 \uac1c\uc218 ${result.detections.size} \uac1c",
            color = textDark,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = result.summary,
            color = textMuted,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}

/** Card heading: a small accent icon before the title. */
@Composable
private fun SectionHeader(title: String, icon: ImageVector) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = accentPrimary, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(title, color = textDark, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The six-segment ring with the score (or the tapped metric) in its centre, and a two-column
 * legend below; tapping a segment or a legend row selects it, tapping it again clears it.
 */
@Composable
private fun ColumnScope.RingGauges(
    ringMetrics: List<SkinMetric>,
    score: Int,
    scoreLabel: String,
    selected: MutableState<Int?>,
    reveal: Animatable<Float, *>,
) {
    // The Box centres the canvas and lays the score text over it. Its 236 dp height matches the
    // canvas size.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(236.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Tap handling is keyed on ringMetrics.size, so the pointer coroutine restarts only when
        // the segment count changes. It gets the metric list and the shared selection state
        // directly.
        Canvas(
            modifier = Modifier
                .size(236.dp)
                .pointerInput(ringMetrics.size) { detectSkinRingTaps(ringMetrics, selected) },
        ) {
            // reveal.value and selected.value are read inside the draw block, so a change in
            // either triggers a redraw.
            drawSkinRing(ringMetrics, reveal, selected)
        }
        // getOrNull guards against an index past the list end. In that case, or with no selection,
        // the centre falls back to the overall score and scoreLabel.
        val selectedMetric = selected.value?.let { ringMetrics.getOrNull(it) }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = (selectedMetric?.value ?: score).toString(),
                color = textDark,
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = selectedMetric?.let { "${it.label} \u00b7 ${it.statusText}" } ?: scoreLabel,
                color = textMuted,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
    Spacer(Modifier.height(16.dp))
    // The legend is laid out in rows of two. chunked keeps ring order, so row r, column c maps
    // back to index r*2 + c. For example, the second row's right item is 3, the same index the
    // ring uses.
    ringMetrics.chunked(2).forEachIndexed { rowIndex, rowMetrics ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            rowMetrics.forEachIndexed { columnIndex, metric ->
                val index = rowIndex * 2 + columnIndex
                // selected and dimmed never hold together. With nothing selected, neither applies
                // and every item shows at full opacity.
                RingLegendItem(
                    metric = metric,
                    selected = selected.value == index,
                    dimmed = selected.value != null && selected.value != index,
                    onClick = { selected.toggleSelection(index) },
                    modifier = Modifier.weight(1f),
                )
            }
            // Keeps a lone item in the last row at half width
            if (rowMetrics.size == 1) {
                Spacer(Modifier.weight(1f))
            }
        }
        Spacer(Modifier.height(6.dp))
    }
}

// One 55° segment per metric, filled by its value and the reveal progress;
// segments other than the selected one are dimmed.
private fun DrawScope.drawSkinRing(
    ringMetrics: List<SkinMetric>,
    reveal: Animatable<Float, *>,
    selected: MutableState<Int?>,
) {
    // The radius is pulled in by half the stroke width on each side, so the 16 dp stroke stays
    // inside the canvas. On the 236 dp canvas, the arc centreline sits at (236 - 16) / 2 = 110 dp.
    val strokeWidth = 16.dp.toPx()
    val radius = (size.minDimension - strokeWidth) / 2f
    val center = this.center
    val topLeft = Offset(center.x - radius, center.y - radius)
    val arcSize = Size(radius * 2f, radius * 2f)
    val sweepPer = SEGMENT_DEG - SEGMENT_GAP_DEG
    // Position follows list index, so at most six metrics fit without overlap. ringMetrics is
    // built from the six RING_ORDER labels, so it never holds more.
    ringMetrics.forEachIndexed { index, metric ->
        val startAngle = -90f + index * SEGMENT_DEG + SEGMENT_GAP_DEG / 2f
        val isSelected = selected.value == index
        val dimmed = selected.value != null && !isSelected
        // The faint track spans the full 55° and is drawn first, so the value arc paints over it.
        drawArc(
            color = brandNude.copy(alpha = 0.45f),
            startAngle = startAngle,
            sweepAngle = sweepPer,
            useCenter = false,
            topLeft = topLeft,
            size = arcSize,
            style = Stroke(width = strokeWidth, cap = StrokeCap.Butt),
        )
        // Filled sweep = 55° × value/100 × reveal. A value of 80 halfway through the reveal gives
        // 55 × 0.8 × 0.5 = 22°. Values are not clamped to 0–100 here.
        drawArc(
            color = metric.accent.copy(alpha = if (dimmed) 0.28f else 1f),
            startAngle = startAngle,
            sweepAngle = (sweepPer * (metric.value / 100f)) * reveal.value,
            useCenter = false,
            topLeft = topLeft,
            size = arcSize,
            style = Stroke(width = strokeWidth, cap = StrokeCap.Butt),
        )
    }

    // Open inner arc in the center.
    val uRadius = radius * 0.7f
    val uStroke = 5.dp.toPx()
    // Starting at 50° and sweeping 260° ends at 310°, which leaves a 100° opening centred on 3
    // o'clock.
    val uStart = 50f
    val uSweep = 260f
    drawArc(
        color = brandEspresso,
        startAngle = uStart,
        sweepAngle = uSweep,
        useCenter = false,
        topLeft = Offset(center.x - uRadius, center.y - uRadius),
        size = Size(uRadius * 2f, uRadius * 2f),
        style = Stroke(width = uStroke, cap = StrokeCap.Round),
    )
    // Small rounded ends
    listOf(uStart, uStart + uSweep).forEach { angle ->
        val rad = Math.toRadians(angle.toDouble())
        // cos and sin use the same clockwise-from-3-o'clock angles as drawArc because screen y
        // grows downward, so each dot lands exactly on an arc end.
        val cx = center.x + cos(rad).toFloat() * uRadius
        val cy = center.y + sin(rad).toFloat() * uRadius
        // The dot radius is 1.15 × the stroke width, so each end shows slightly wider than the
        // line.
        drawCircle(color = brandEspresso, radius = uStroke * 1.15f, center = Offset(cx, cy))
    }
}

/**
 * Tapping the selected index clears it; any other tap, including the first, selects the new index.
 * For example, 2 → tap 2 → null, and 2 → tap 4 → 4.
 */
private fun MutableState<Int?>.toggleSelection(index: Int) {
    val current = value
    value = if (current == null || current != index) index else null
}

@Composable
private fun RingLegendItem(
    metric: SkinMetric,
    selected: Boolean,
    dimmed: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the selected item gets a filled background. Dimming is applied to the content inside,
    // so the Surface keeps its full click area.
    val shape = RoundedCornerShape(12.dp)
    val background = if (selected) surfaceSoft else Color.Transparent
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        color = background,
        content = { ringLegendContent(dimmed, metric) },
    )
}

@Composable
private fun ringLegendContent(
    dimmed: Boolean,
    metric: SkinMetric,
) {
    // Dimmed items are drawn at half opacity
    Row(
        modifier = Modifier
            .padding(horizontal = 10.dp, vertical = 8.dp)
            .alpha(if (dimmed) 0.5f else 1f),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The swatch uses the metric's accent, the same colour as its ring segment.
        Box(Modifier.size(10.dp).background(metric.accent, RoundedCornerShape(3.dp)))
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the label column the leftover width. This keeps the value at the right
        // edge, and long labels are cut to one line.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(metric.label, color = textDark, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            // This second line is optional. Without a lightSource, the label sits alone.
            metric.lightSource?.let { src ->
                Text(src, color = textMuted, fontSize = 9.sp, maxLines = 1)
            }
        }
        Text(metric.value.toString(), color = textDark, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Share Card Entry
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun ShareCardEntry(result: SkinAnalysisResult) {
    val lang    = LocalAppLanguage.current
    val context = LocalContext.current
    // Holds the rendered card bitmap; null means no dialog. The state object itself is passed to
    // the preview so its close button can clear it. It is not keyed on result, so a shown card
    // persists across recompositions.
    val previewState = remember { mutableStateOf<Bitmap?>(null) }
    var preview by previewState

    // Share button; renders the card and opens it in a preview dialog
    WideButton(
        text    = "↗  ${Localization.get("share_btn_open", lang)}",
        onClick = { preview = renderShareCard(context, result, lang) },
    )

    // The dialog exists only while a bitmap is held. A dismiss request sets it to null, the same
    // as the close button.
    preview?.let { bmp ->
        Dialog(onDismissRequest = { preview = null }) {
            // Card preview
            ShareCardPreview(bmp, lang, previewState)
        }
    }
}

// Share card preview: a card surface with the image, a share button, and a row
// with a close action and, where no permission is needed, a save action.
@Composable
private fun ShareCardPreview(preview: Bitmap, lang: AppLanguage, cardState: MutableState<Bitmap?>) {
    val context: Context = LocalContext.current

    Surface(
        shape = RoundedCornerShape(22.dp),
        color = cardSurface
    ) {
        Column(
            Modifier.padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The aspect ratio follows the bitmap's own width and height, so the preview keeps the
            // rendered card's proportions at any dialog width.
            Image(
                preview.asImageBitmap(),
                contentDescription = Localization.get("share_card_title", lang),
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(preview.width / preview.height.toFloat())
                    .clip(RoundedCornerShape(14.dp))
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = Localization.get("share_no_photo", lang),
                color = textMuted,
                fontSize = 11.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )
            Spacer(Modifier.height(12.dp))
            // Sharing does not close the dialog; the card stays open until it is dismissed.
            WideButton(
                text = Localization.get("share_btn_share", lang),
                onClick = { shareCard(context, preview) }
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Closing clears the shown card
                TextButton(onClick = { cardState.value = null }) {
                    Text(Localization.get("share_close", lang), color = textMuted)
                }
                // The save action appears only when canSaveWithoutPermission holds. Otherwise,
                // only close is offered.
                if (canSaveWithoutPermission) {
                    // saveCardToGallery returns a success flag, and that flag picks which
                    // localized toast key is shown.
                    TextButton(onClick = {
                        val saved = saveCardToGallery(context, preview)
                        val msg = if (saved) "share_saved" else "share_save_failed"
                        Toast.makeText(context, Localization.get(msg, lang), Toast.LENGTH_SHORT).show()
                    }) {
                        Text(
                            Localization.get("share_btn_save", lang),
                            color = accentPrimary,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun AnalysisMap(image: CapturedImage, result: SkinAnalysisResult) {
    val lang = LocalAppLanguage.current
    val heatmap = result.heatmap
    // The layer choice resets to REDNESS for each new result.
    val layerState = remember(result) { mutableStateOf(HeatLayer.REDNESS) }
    val layer by layerState

    // Reveal the heatmap with a short fade-in each time it appears or the layer changes.
    val fade = remember(result, layer) { Animatable(0f) }
    // Keyed on both result and layer to match the remembered Animatable, so each layer switch
    // starts a fresh 500 ms fade from 0.
    LaunchedEffect(result, layer) {
        fade.animateTo(1f, animationSpec = tween(durationMillis = 500))
    }

    // One hue per layer tints both the overlay washes and the intensity legend, so the two always
    // match.
    val hue = when (layer) {
        HeatLayer.REDNESS -> metricRedness
        HeatLayer.PIGMENT -> metricPigment
        HeatLayer.TEXTURE -> metricPore
    }

    Column {
        // Layer toggle, shown only when a heatmap is available.
        if (heatmap != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chip order here fixes display order, and each pair maps a layer to its
                // localization key.
                listOf(
                    HeatLayer.REDNESS to "heat_redness",
                    HeatLayer.PIGMENT to "heat_pigment",
                    HeatLayer.TEXTURE to "heat_texture"
                ).forEach { (kind, key) ->
                    val selected = layer == kind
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

        // The draw lambda gets a frame that maps between image and canvas coordinates. The overlay
        // reuses this frame, so heat cells line up with the photo.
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
            // Without a heatmap, only the darkened photo is drawn.
            if (heatmap == null) return@SkinImageCanvas
            drawHeatOverlay(heatmap, layer, hue, fade, frame)
        }

        if (heatmap != null) {
            Spacer(Modifier.height(10.dp))
            // Intensity legend.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(Localization.get("heat_low", lang), color = textMuted, fontSize = 11.sp)
                Spacer(Modifier.width(8.dp))
                // The gradient runs from 8% alpha to the full hue, as a key for the overlay's
                // faint-to-strong washes.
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

// Confidence card: an animated trust score and progress bar together with the analysis basis.
@Composable
private fun ConfidenceCard(result: SkinAnalysisResult) {
    // The bar and the number share the same target and the same 900 ms duration, so they move
    // together. The bar divides by 100, so 72 becomes 0.72.
    val progress by animateFloatAsState(
        targetValue = result.confidenceScore / 100f,
        animationSpec = tween(900),
        label = "trustProgress",
    )
    val score by animateIntAsState(
        targetValue = result.confidenceScore,
        animationSpec = tween(900),
        label = "trustScore",
    )

    GlassCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column {
                Text(
                    "분석 신뢰도",
                    color = textDark,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "촬영 품질과 분석 근거를 기준으로 산출",
                    color = textMuted,
                    fontSize = 10.sp,
                )
            }
            Text(
                "$score%",
                color = accentHighlight,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(10.dp))
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier.fillMaxWidth(),
            color = accentHighlight,
            trackColor = surfaceSoft,
        )
        Spacer(Modifier.height(10.dp))
        // Appends confidenceText to a fixed disclaimer sentence.
        Text(
            "판정: ${result.confidenceText} · 의료 진단이 아닌 피부 상태 참고 지표입니다.",
            color = textMuted,
            fontSize = 11.sp,
            lineHeight = 17.sp,
        )
        // The basis line appears only when analysisBasis has non-whitespace text.
        if (result.analysisBasis.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                result.analysisBasis,
                color = textMuted.copy(alpha = 0.75f),
                fontSize = 10.sp,
            )
        }
    }
}

/** Draws the selected heat layer as soft radial washes, one per heatmap cell. */
private fun DrawScope.drawHeatOverlay(
    heatmap: SkinHeatmap?,
    layerKind: HeatLayer,
    hue: Color,
    fade: Animatable<Float, AnimationVector1D>,
    frame: PhotoFrame,
) {
    if (heatmap == null) return
    // Layer values are read row-major: cell (r, c) sits at r × cols + c, so the layer must hold at
    // least rows × cols entries. With 8 columns, row 2, column 3 is index 19.
    val layer = heatmap.layer(layerKind)
    // Cell size is in heatmap.box coordinates. frame.rect maps one cell-sized box at the origin to
    // get its on-screen width and height.
    val cellW = heatmap.box.width / heatmap.cols
    val cellH = heatmap.box.height / heatmap.rows
    val cellRect = frame.rect(DetectionBox(0f, 0f, cellW, cellH))
    // The radius is 1.1 × the larger on-screen cell side, so neighbouring washes overlap and blend
    // instead of showing a grid.
    val radius = maxOf(
        cellRect.right - cellRect.left,
        cellRect.bottom - cellRect.top,
    ) * 1.1f
    for (r in 0 until heatmap.rows) {
        for (c in 0 until heatmap.cols) {
            val v = layer[r * heatmap.cols + c]
            // skip cells too faint to show
            if (v < 0.08f) continue
            // The cell centre is the box origin plus (index + 0.5) cells, mapped to canvas pixels
            // by frame.point.
            val p = frame.point(
                heatmap.box.left + (c + 0.5f) * cellW,
                heatmap.box.top + (r + 0.5f) * cellH,
            )
            // Alpha at the centre is v × 0.55 × fade, falling to transparent at the radius. With
            // the fade complete, v = 1 gives 0.55 and v = 0.5 gives 0.275.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(
                        hue.copy(alpha = (v * 0.55f) * fade.value),
                        Color.Transparent,
                    ),
                    center = p,
                    radius = radius,
                ),
                radius = radius,
                center = p,
            )
        }
    }
}

// --- Below: the list of metric rows ---

@Composable
private fun MetricRow(metric: SkinMetric) {
    // The bar fraction is value / 100, animated over 900 ms whenever the value changes.
    val progress by animateFloatAsState(
        targetValue = metric.value / 100f,
        animationSpec = tween(durationMillis = 900),
        label = "metricProgress",
    )
    GlassCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(7.dp)
                        .background(metric.accent, CircleShape),
                )
                Spacer(Modifier.size(8.dp))
                // Metric name
                Text(metric.label, fontSize = 13.sp, color = textDark, fontWeight = FontWeight.Medium)
            }
            // Value + status label
            Text(
                "${metric.value} (${metric.statusText})",
                fontSize = 12.sp,
                color = textDark,
                fontWeight = FontWeight.SemiBold,
            )
        }

        Spacer(Modifier.height(9.dp))

        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier.fillMaxWidth(),
            color = metric.accent,
            trackColor = surfaceSoft,
        )

        // Light-source hint (shown only when there is one)
        metric.lightSource?.let { src ->
            Spacer(Modifier.height(6.dp))
            Text("光 $src", fontSize = 10.sp, color = textMuted)
        }
    }
}

@Composable
private fun ReportCard(
    status: ModelStatus,
    isGenerating: Boolean,
    report: String?,
    errorText: String?,
    onPublish: () -> Unit,
    onSetup: () -> Unit,
) {
    val lang = LocalAppLanguage.current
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

        // The report appears only when its text is non-blank. markdownToAnnotated runs again only
        // when the report string changes.
        if (!report.isNullOrBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(
                text = remember(report) { markdownToAnnotated(report) },
                color = textDark,
                fontSize = 12.sp,
                lineHeight = 19.sp,
            )
        }
        // The error shows whenever errorText is non-null, even alongside a report already shown.
        errorText?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = errorCoral, fontSize = 11.sp)
        }
        Spacer(Modifier.height(14.dp))
        WideButton(
            text = when {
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
 * Heading for the non-ring metric list, chosen per language in code rather than through
 * Localization.
 */
private fun skinIndexTitle(lang: AppLanguage): String = when (lang) {
    AppLanguage.EN -> "Skin Index"
    AppLanguage.JA -> "肌指標"
    AppLanguage.ZH -> "皮肤指标"
    AppLanguage.VI -> "Chỉ số da"
    AppLanguage.KO -> "피부 지표"
}
