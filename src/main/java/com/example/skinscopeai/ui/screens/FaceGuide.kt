package com.example.skinscopeai.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.unit.dp

import com.example.skinscopeai.camera.FaceMeshFrame
import com.example.skinscopeai.ui.theme.brandHoney
import com.example.skinscopeai.ui.theme.brandIvory
import com.example.skinscopeai.ui.theme.brandNude
import com.example.skinscopeai.ui.theme.brandRose
import com.example.skinscopeai.ui.theme.brandTerracotta

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Draws the on-screen framing guide over the live preview.
 *
 * @param kind which framing target to draw (face oval vs. lesion circle).
 * @param dashPhase animated phase for the dashed outline.
 * @param guideGlow 0f..1f — pulses the opacity of the dashed ring.
 * @param locked whether the face guide is a solid high-contrast outline plus a
 *   rotating multi-hue arc (true) or a dashed ring (false).
 * @param mesh optional face-mesh data; when present, its lattice and vertices
 *   are drawn over the preview.
 */
@Composable
fun FaceGuideOverlay(
    kind: GuideKind,
    dashPhase: Float,
    guideGlow: Float,
    locked: Boolean,
    mesh: FaceMeshFrame? = null,
    mirrored: Boolean = false,
    scan: Float? = null,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier.fillMaxSize()) {
        val ovalRect = faceOvalRect()
        // While scanning, the reveal edge sweeps down the face: mesh dots light
        // up above it, and the sweep itself glows in the face guide.
        val scanY = scan?.let { ovalRect.top + (ovalRect.bottom - ovalRect.top) * it }
        // The mesh is drawn before the face guide so the dimming outside the oval also covers mesh
        // lines there.
        if (mesh != null) drawMesh(mesh, mirrored, scanY)
        when (kind) {
            GuideKind.FACE -> {
                // Any active scan forces the locked look, and arcSpin is scan × 540°. A scan from
                // 0 to 1 turns the arcs one and a half times.
                drawFaceGuide(ovalRect, dashPhase, guideGlow, locked || scan != null, arcSpin = (scan ?: 0f) * 540f)
                if (scanY != null) drawScanSweep(ovalRect, scanY)
            }
            GuideKind.LESION -> drawLesionGuide(dashPhase, guideGlow)
        }
    }
}

/** The face-framing oval used by both the guide ring and the scan sweep. */
private fun DrawScope.faceOvalRect(): Rect {
    val w = size.width * 0.64f
    val h = size.height * 0.56f
    val x = (size.width - w) / 2f
    // Dividing by 2.2 instead of 2 lifts the oval above centre. With h at 56% of the height, the
    // top margin is 20% and the bottom margin is 24%.
    val y = (size.height - h) / 2.2f
    return Rect(Offset(x, y), Size(w, h))
}

/** A soft terracotta wash behind the reveal edge — the "scan" sweeping down. */
private fun DrawScope.drawScanSweep(ovalRect: Rect, scanY: Float) {
    val clip = Path().apply { addOval(ovalRect) }
    clipPath(clip, ClipOp.Intersect) {
        // The gradient band is 22% of the oval height and fades from transparent up top to 0.38
        // alpha at scanY. The oval clip trims the part above the oval early in the scan.
        val band = 0.22f * (ovalRect.bottom - ovalRect.top)
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(Color.Transparent, brandTerracotta.copy(alpha = 0.38f)),
                startY = scanY - band,
                endY = scanY,
            ),
            topLeft = Offset(ovalRect.left, scanY - band),
            size = Size(ovalRect.right - ovalRect.left, band),
        )
        drawLine(
            color = brandIvory,
            start = Offset(ovalRect.left, scanY),
            end = Offset(ovalRect.right, scanY),
            strokeWidth = 2.5.dp.toPx(),
        )
    }
}

/**
 * Face framing guide that lights up in the brand palette when the face is
 * locked. The resting dashed ring stays neutral so it reads as a clear empty
 * target; the colour only "lights up" once a face locks.
 */
private fun DrawScope.drawFaceGuide(
    ovalRect: Rect,
    dashPhase: Float,
    guideGlow: Float,
    locked: Boolean,
    arcSpin: Float = 0f,
) {
    // Dim area outside the oval.
    val cutout = Path().apply { addOval(ovalRect) }
    // The Difference clip dims everything except the oval interior.
    clipPath(cutout, clipOp = ClipOp.Difference) {
        drawRect(color = Color.Black.copy(alpha = 0.38f))
    }

    val strokeWidth = 3.dp.toPx()

    if (locked) {
        // Solid high-contrast oval outline.
        drawOval(
            color = brandIvory,
            topLeft = ovalRect.topLeft,
            size = ovalRect.size,
            style = Stroke(width = strokeWidth),
        )
        // Rotating multi-hue brand arc just outside the oval — the "lights up"
        // reward for a confirmed face lock. One arc per brand hue with gaps,
        // all rotated by arcSpin. Angle 0° = 3 o'clock, sweeping clockwise.
        val gap = 12.dp.toPx()
        val thickness = 7.dp.toPx()
        // The stroke is centred on its path, so half the thickness is added to keep the arc's
        // inner edge gap away from the oval's path.
        val inflate = gap + thickness / 2f
        val ringRect = ovalRect.inflate(inflate)

        // (hue, start to sweep) — gaps between arcs give the "spinning ring" look.
        val stops = listOf(
            Pair(brandRose, 118f to 38f),
            Pair(brandHoney, 162f to 36f),
            Pair(brandTerracotta, 204f to 40f),
        )
        // Before spin, the arcs cover 118°–244° with 6° gaps, which is the left side of the ring.
        for ((color, angles) in stops) {
            drawArc(
                color = color,
                startAngle = angles.first + arcSpin,
                sweepAngle = angles.second,
                useCenter = false,
                topLeft = ringRect.topLeft,
                size = ringRect.size,
                style = Stroke(width = thickness),
            )
        }
    } else {
        // Idle/detecting: clean dashed ring in a faint neutral that pulses a bit
        // with guideGlow so it stays alive but calm. No brand colour yet — the
        // hue only appears once the face actually locks.
        drawOval(
            color = brandIvory.copy(alpha = 0.35f * guideGlow + 0.5f),
            topLeft = ovalRect.topLeft,
            size = ovalRect.size,
            style = Stroke(
                width = strokeWidth,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(22f, 14f), dashPhase),
            ),
        )
    }
}

/** Dashed target circle for lesion macro capture, with a subtle glow. */
private fun DrawScope.drawLesionGuide(
    dashPhase: Float,
    guideGlow: Float,
) {
    val center = Offset(size.width / 2f, size.height / 2f)
    val radius = size.minDimension * 0.28f
    // Alpha runs from 0.5 at guideGlow 0 to 0.85 at guideGlow 1.
    drawCircle(
        color = brandIvory.copy(alpha = 0.35f * guideGlow + 0.5f),
        radius = radius,
        center = center,
        style = Stroke(
            width = 3.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(14f, 10f), dashPhase),
        ),
    )
    // Tiny crosshair ticks for centering.
    for (i in 0 until 4) {
        // The ticks sit at 0°, 90°, 180° and 270° (3, 6, 9 and 12 o'clock) and run inward from the
        // ring to 78% of the radius.
        val angle = (i * 90f) * (Math.PI.toFloat() / 180f)
        val inner = radius * 0.78f
        drawLine(
            color = brandTerracotta,
            start = Offset(center.x + cos(angle) * inner, center.y + sin(angle) * inner),
            end = Offset(center.x + cos(angle) * radius, center.y + sin(angle) * radius),
            strokeWidth = 2.dp.toPx(),
        )
    }
}

/**
 * Scale the image-space mesh (filling the canvas and centered) into canvas
 * space and draw it: a faint triangular lattice plus vertex dots.
 */
private fun DrawScope.drawMesh(mesh: FaceMeshFrame, mirrored: Boolean, scanY: Float? = null) {
    // This guard avoids division by zero in the scale below and skips empty frames.
    if (mesh.points.isEmpty() || mesh.imageWidth <= 0 || mesh.imageHeight <= 0) return
    // Fill scaling with max() crops the image rather than letterboxing it, so one offset is zero
    // or negative. For example, a 1080×2400 canvas and a 480×640 image give scale max(2.25, 3.75)
    // = 3.75, image width 1800 and offsetX = −360.
    val scale = max(size.width / mesh.imageWidth, size.height / mesh.imageHeight)
    val offsetX = (size.width - mesh.imageWidth * scale) / 2f
    val offsetY = (size.height - mesh.imageHeight * scale) / 2f

    // Canvas-space coordinate for an image-space point, mirrored if needed.
    fun project(p: Offset): Offset {
        val rawX = p.x * scale + offsetX
        // Mirroring flips across the canvas width after scaling and offset, so it matches a
        // horizontally flipped preview.
        val px = if (mirrored) size.width - rawX else rawX
        val py = p.y * scale + offsetY
        return Offset(px, py)
    }

    // Canvas-space coordinate for a landmark index (null if out of range).
    fun project(i: Int): Offset? {
        // Any triangle that references an index outside points is skipped, not drawn.
        val p = mesh.points.getOrNull(i) ?: return null
        return project(p)
    }

    // Faint triangular lattice.
    val lattice = brandIvory.copy(alpha = 0.10f)
    // Shared edges are drawn once per triangle, so they overlap at the same faint alpha.
    for ((a, b, c) in mesh.triangles) {
        val pa = project(a) ?: continue
        val pb = project(b) ?: continue
        val pc = project(c) ?: continue
        drawLine(lattice, pa, pb, strokeWidth = 0.8f)
        drawLine(lattice, pb, pc, strokeWidth = 0.8f)
        drawLine(lattice, pc, pa, strokeWidth = 0.8f)
    }

    // Vertices. While a scan is sweeping down, lit = already "processed".
    val step = if (scanY != null) 3 else 7
    // Only every step-th landmark gets a dot. A scan shows denser dots (every 3rd) than idle
    // (every 7th).
    for (p in mesh.points.filterIndexed { i, _ -> i % step == 0 }) {
        val q = project(p)
        // Both q.y and scanY are in canvas space, so a dot counts as lit once the sweep line has
        // passed it.
        val lit = scanY != null && q.y <= scanY
        val dotColor = when {
            lit -> brandIvory
            else -> brandNude.copy(alpha = if (scanY != null) 0.35f else 0.6f)
        }
        // A lit dot's radius is 1.2dp plus 1px, while an unlit dot is a fixed 1.6px with no dp
        // scaling.
        val dotRadius = if (lit) 2.4f.dp.toPx() / 2f + 1f else 1.6f
        drawCircle(dotColor, radius = dotRadius, center = q)
    }
}
