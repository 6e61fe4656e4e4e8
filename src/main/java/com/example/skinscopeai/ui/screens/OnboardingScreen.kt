/*
 * Builds a three-page onboarding flow in Compose. OnboardingScreen owns the pager state and a
 * coroutine scope, hands each page index to OnboardingPageContent, and drives both the indicator
 * dots and the primary button from pagerState.currentPage. OnboardingPageContent maps index 0 and
 * 1 to their own graphics and every other index to the chat graphic, and builds localized string
 * keys from the 1-based page number. Each graphic runs its own infinite transition, so its
 * animations loop for as long as that page is composed. Bubble is a layout helper that only the
 * chat graphic uses.
 */
package com.example.skinscopeai.ui.screens

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.skinscopeai.R
import com.example.skinscopeai.core.Localization
import com.example.skinscopeai.core.LocalAppLanguage
import com.example.skinscopeai.ui.components.BrandLockup
import com.example.skinscopeai.ui.components.PrimaryButton
import com.example.skinscopeai.ui.theme.brandClay
import com.example.skinscopeai.ui.theme.brandEspresso
import com.example.skinscopeai.ui.theme.brandHoney
import com.example.skinscopeai.ui.theme.brandIvory
import com.example.skinscopeai.ui.theme.brandMuted
import com.example.skinscopeai.ui.theme.brandNude
import com.example.skinscopeai.ui.theme.brandRose
import com.example.skinscopeai.ui.theme.brandTerracotta

import kotlinx.coroutines.launch

/**
 * PAGE_COUNT sets the pager size, the number of indicator dots and the last-page test, so title
 * and description keys must exist for 1 through PAGE_COUNT, and every page from index 2 upward
 * shows ConsultGraphic.
 */
private const val PAGE_COUNT = 3

/**
 * First-launch three-page onboarding: a swipeable pager of animated hint
 * graphics with a page indicator.
 *
 * "Skip" and the last page's primary button both call [onFinish]; on the other
 * pages the primary button scrolls to the next page. All text follows
 * [LocalAppLanguage].
 */
@Composable
fun OnboardingScreen(onFinish: () -> Unit, modifier: Modifier = Modifier) {
    val lang = LocalAppLanguage.current
    // The remembered pager state keeps the current page across recompositions, and the page count
    // is supplied as a lambda that the state reads.
    val pagerState = rememberPagerState(pageCount = { PAGE_COUNT })
    // animateScrollToPage is a suspend function and onClick is not, so button clicks launch the
    // scroll in this scope, which is tied to the composition.
    val scope = rememberCoroutineScope()

    // The background is applied before the insets padding, so ivory fills behind the system bars
    // while the content stays inside the safe drawing area.
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .background(brandIvory)
                .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // Top bar — brand identity + skip, visible on every page.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 8.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BrandLockup(iconSize = 28.dp)
            // The weighted spacer takes all the free width, which pushes the skip button to the
            // end edge.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onFinish) {
                Text(Localization.get("onboarding_skip", lang), color = brandMuted, fontSize = 13.sp)
            }
        }

        // weight(1f) gives the pager whatever height is left after the top bar, the dots and the
        // button.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) { page ->
            OnboardingPageContent(page = page)
        }

        // Page indicator dots — the active dot is terracotta and stretched to a
        // pill, the rest are a soft neutral.
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.Center,
        ) {
            repeat(PAGE_COUNT) { index ->
                val active = pagerState.currentPage == index
                // Each dot animates its own width. When currentPage changes, the old dot shrinks
                // from 22 to 7 dp while the new one grows at the same time.
                val width by animateDpAsState(targetValue = if (active) 22.dp else 7.dp, label = "dotWidth")
                Box(
                    modifier =
                        Modifier
                            .padding(horizontal = 3.dp)
                            .width(width)
                            .height(7.dp)
                            .background(if (active) brandTerracotta else brandNude, CircleShape),
                )
            }
        }

        // isLast is recomputed from currentPage on each recomposition, so the button's label and
        // action also follow swipes. With PAGE_COUNT = 3, only index 2 counts as last.
        val isLast = pagerState.currentPage == PAGE_COUNT - 1
        PrimaryButton(
            text = Localization.get(if (isLast) "onboarding_start" else "onboarding_next", lang),
            onClick = {
                if (isLast) {
                    onFinish()
                } else {
                    // Because of the isLast check, currentPage + 1 is at most PAGE_COUNT - 1 when
                    // the click happens.
                    scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
                }
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
        )
    }
}

/** One onboarding page: a looping animated hint graphic above a title + body. */
@Composable
fun OnboardingPageContent(page: Int) {
    val lang = LocalAppLanguage.current
    // n is 1-based, so page 0 reads the keys onboarding_title_1 and onboarding_desc_1.
    val n = page + 1
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The fixed 240 dp box gives every graphic the same footprint, so the text below starts at
        // the same height on each page. ScanGraphic and ConsultGraphic fill the box, while
        // PrivacyGraphic is centred at its own 150 by 230 dp size.
        Box(modifier = Modifier.size(240.dp), contentAlignment = Alignment.Center) {
            when (page) {
                0 -> ScanGraphic()
                1 -> PrivacyGraphic()
                else -> ConsultGraphic()
            }
        }
        Spacer(Modifier.height(36.dp))
        Text(
            Localization.get("onboarding_title_$n", lang),
            color = brandEspresso,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            Localization.get("onboarding_desc_$n", lang),
            color = brandMuted,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
            lineHeight = 23.sp,
        )
    }
}

/* ---- Page graphics — all reuse the app palette ---- */

/** Page 1: a breathing soft halo with the mascot artwork, and three coloured
 *  segments sweeping around its edge. */
@Composable
private fun ScanGraphic() {
    // One transition drives two values. sweep restarts at 0 after 360, so the rotation looks
    // continuous because both ends are the same angle. pulse reverses, which makes it rise and
    // fall.
    val transition = rememberInfiniteTransition(label = "scan")
    val sweep by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 6000), RepeatMode.Restart),
        label = "sweep",
    )
    val pulse by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 1800), RepeatMode.Reverse),
        label = "pulse",
    )
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The arcs are inset by half the stroke width, so the stroke's outer edge lands on the
            // canvas bounds. In a 240 dp box the arc box is 230 dp square and starts at 5 dp.
            val stroke = 10.dp.toPx()
            val inset = stroke / 2f
            val arcSize = Size(size.width - stroke, size.height - stroke)
            // Breathing soft halo.
            drawCircle(
                color = brandNude.copy(alpha = 0.35f + 0.25f * pulse),
                radius = size.minDimension / 2f - stroke * 1.6f,
            )
            // Three coloured segments spinning around the ring.
            listOf(brandTerracotta, brandHoney, brandRose).forEachIndexed { index, colour ->
                drawArc(
                    color = colour,
                    startAngle = sweep + index * 120f,
                    sweepAngle = 78f,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = arcSize,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
        }
        // The image comes after the Canvas in the Box, so it draws on top of the halo and arcs and
        // is centred.
        Image(
            painter = painterResource(R.drawable.chat_mentor_hero),
            contentDescription = null,
            modifier = Modifier.size(170.dp),
        )
    }
}

/** Page 2: a phone outline with concentric pulse rings at its centre and a
 *  padlock below them. */
@Composable
private fun PrivacyGraphic() {
    val transition = rememberInfiniteTransition(label = "privacy")
    val wave by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 2200), RepeatMode.Restart),
        label = "wave",
    )
    // drawRoundRect calls given no size or offset cover the whole 150 by 230 dp canvas.
    Canvas(modifier = Modifier.size(width = 150.dp, height = 230.dp)) {
        val frame = 4.dp.toPx()
        // Phone body + outline.
        drawRoundRect(color = brandNude.copy(alpha = 0.45f), cornerRadius = CornerRadius(26.dp.toPx()))
        // The outline is drawn after the translucent fill, so the espresso stroke sits over the
        // body colour.
        drawRoundRect(
            color = brandEspresso,
            style = Stroke(width = frame),
            cornerRadius = CornerRadius(26.dp.toPx()),
        )
        // The centre sits at 44 percent of the height, above the middle, which leaves room for the
        // padlock at 72 percent. At 150 dp wide, maxRadius is 54 dp.
        val centre = Offset(size.width / 2f, size.height * 0.44f)
        val maxRadius = size.width * 0.36f
        // Two expanding, fading concentric rings.
        for (i in 0..1) {
            // The second ring is offset by half a cycle, and the modulo wraps it back to 0. For
            // example, wave 0.7 gives progress 0.7 and 0.2. The radius grows from 0.35 to 1.0 of
            // maxRadius (18.9 to 54 dp) while alpha falls from 0.7 to 0. The solid dot's radius
            // (16.2 dp) is just under the smallest ring, so the rings appear to come out of its
            // edge.
            val progress = (wave + i * 0.5f) % 1f
            drawCircle(
                color = brandTerracotta.copy(alpha = (1f - progress) * 0.7f),
                radius = maxRadius * (0.35f + 0.65f * progress),
                center = centre,
                style = Stroke(width = 2.dp.toPx()),
            )
        }
        // Solid clay centre dot.
        drawCircle(color = brandClay, radius = maxRadius * 0.30f, center = centre)
        // Padlock below the rings.
        val w = size.width * 0.26f
        // w is 26 percent of the width, about 39 dp. The shackle is the upper half of an oval 0.6w
        // wide whose box spans top - 0.32w to top + 0.32w. Its midline therefore lies exactly on
        // the body's top edge, and the arc's ends meet the body, which is w wide and 0.72w tall.
        val top = size.height * 0.72f
        drawArc(
            color = brandEspresso,
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(centre.x - w * 0.30f, top - w * 0.32f),
            size = Size(w * 0.60f, w * 0.64f),
            style = Stroke(width = 3.dp.toPx()),
        )
        drawRoundRect(
            color = brandEspresso,
            topLeft = Offset(centre.x - w / 2f, top),
            size = Size(w, w * 0.72f),
            cornerRadius = CornerRadius(5.dp.toPx()),
        )
    }
}

/** Page 3: a small chat preview — an espresso user bubble and a nude
 *  assistant bubble (with the mascot) over three cycling "typing" dots. */
@Composable
private fun ConsultGraphic() {
    // dotPhase rises linearly from 0 to 3 every 1200 ms, and toInt truncates it. Each dot index is
    // therefore lit for about 400 ms in turn.
    val transition = rememberInfiniteTransition(label = "consult")
    // Drives the three typing dots cycling in turn.
    val dotPhase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 3f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 1200), RepeatMode.Restart),
        label = "typing",
    )
    // A slow vertical drift on the whole graphic.
    val lift by transition.animateFloat(
        initialValue = -4f,
        targetValue = 4f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 2400), RepeatMode.Reverse),
        label = "bob",
    )
    // offset moves where the column is drawn without changing its measured size, so the drift of
    // -4 to 4 dp does not shift the title below.
    Column(
        modifier = Modifier.fillMaxSize().offset(y = lift.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        // User question bubble — end aligned.
        Bubble(
            widthFraction = 0.72f,
            color = brandEspresso,
            alignEnd = true,
            lines = 2,
            lineColor = brandIvory.copy(alpha = 0.55f),
        )
        Spacer(Modifier.height(14.dp))
        // Assistant reply bubble with the mascot — start aligned.
        Row(verticalAlignment = Alignment.Bottom) {
            // The mascot and spacer take 48 dp, so the typing dots padded 52 dp from the start sit
            // under the assistant bubble rather than under the mascot.
            Image(
                painter = painterResource(R.drawable.chat_mentor_hero),
                contentDescription = null,
                modifier = Modifier.size(40.dp),
            )
            Spacer(Modifier.width(8.dp))
            // Inside the Row, the bubble's fractional width applies to the width left after the
            // mascot and spacer, not to the full graphic width.
            Bubble(
                widthFraction = 0.80f,
                color = brandNude,
                alignEnd = false,
                lines = 3,
                lineColor = brandClay.copy(alpha = 0.7f),
            )
        }
        Spacer(Modifier.height(10.dp))
        // Three typing dots, highlighted in turn.
        Row(
            modifier = Modifier.padding(start = 52.dp),
        ) {
            repeat(3) { index ->
                val alpha = if (dotPhase.toInt() == index) 1f else 0.35f
                Box(
                    modifier =
                        Modifier
                            .padding(end = 6.dp)
                            .size(8.dp)
                            .graphicsLayer { this.alpha = alpha }
                            .background(brandTerracotta, CircleShape),
                )
            }
        }
    }
}

/** A rounded chat bubble with faint decorative text lines, aligned per [alignEnd]. */
@Composable
private fun Bubble(
    widthFraction: Float,
    color: androidx.compose.ui.graphics.Color,
    alignEnd: Boolean,
    lines: Int,
    lineColor: androidx.compose.ui.graphics.Color,
) {
    // The outer full-width Box is what lets the bubble sit at either edge. The inner
    // fillMaxWidth(widthFraction) is measured against that full width.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = if (alignEnd) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth(widthFraction)
                    .background(color, RoundedCornerShape(18.dp))
                    .padding(horizontal = 16.dp, vertical = 14.dp),
        ) {
            // Every line except the last is full width, and the last is 60 percent. Spacers go
            // only between lines, so three lines give 3 × 8 dp of bars plus 2 × 8 dp of gaps, 40
            // dp inside 28 dp of vertical padding. With lines = 0 the bubble is only its padding.
            repeat(lines) { i ->
                val frac = if (i == lines - 1) 0.6f else 1f
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth(frac)
                            .height(8.dp)
                            .background(lineColor, CircleShape),
                )
                if (i < lines - 1) Spacer(Modifier.height(8.dp))
            }
        }
    }
}
