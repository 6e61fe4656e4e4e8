/*
 * Draws a fixed 1080×1350 result card onto a bitmap and passes it either to other apps or to the
 * device gallery. renderShareCard paints, in order, a background panel, a header, a segmented
 * score ring, a two-column metric list and a footer, taking metrics in RING_ORDER. The returned
 * bitmap goes either to shareCard, which writes a PNG into a cache subfolder and opens a chooser
 * through a FileProvider URI, or to saveCardToGallery. That function inserts a pending MediaStore
 * row, writes to it and then publishes it, and only runs when canSaveWithoutPermission holds.
 */
package com.example.skinscopeai.ui.share

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.FileProvider
import com.example.skinscopeai.R
import com.example.skinscopeai.core.AppLanguage
import com.example.skinscopeai.core.Localization
import com.example.skinscopeai.model.SkinAnalysisResult
import com.example.skinscopeai.ui.screens.RING_ORDER
import com.example.skinscopeai.ui.theme.accentPrimary
import com.example.skinscopeai.ui.theme.brandEspresso
import com.example.skinscopeai.ui.theme.brandIvory
import com.example.skinscopeai.ui.theme.brandNude
import com.example.skinscopeai.ui.theme.textMuted
import java.io.File
import java.text.DateFormat
import java.util.Date

// Shareable result card rendered with android.graphics. Shared via a FileProvider URI
// and exposed to other apps through the SEND intent (system share sheet).
private const val CARD_W = 1080
private const val CARD_H = 1350

fun renderShareCard(context: Context, result: SkinAnalysisResult, lang: AppLanguage): Bitmap {
    val bmp = Bitmap.createBitmap(CARD_W, CARD_H, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)

    // ── Background ───────────────────────────────────────────────────────
    c.drawColor(brandIvory.toArgb())
    // A white panel inset 48 px on every side of the ivory fill leaves an ivory border, with a 56
    // px corner radius.
    c.drawRoundRect(RectF(48f, 48f, (CARD_W - 48).toFloat(), (CARD_H - 48).toFloat()), 56f, 56f, cardPaint(Color.White))

    // ── Header ───────────────────────────────────────────────────────────
    context.resources.let { res ->
        val icon = BitmapFactory.decodeResource(res, R.drawable.skin_check_symbol)
        // When decodeResource yields null, the icon is skipped but the header text still draws;
        // otherwise the icon is scaled into an 84 px square.
        if (icon != null) c.drawBitmap(icon, null, RectF(100f, 100f, 184f, 184f), Paint(Paint.FILTER_BITMAP_FLAG))
    }
    c.drawText("skin check", 200f, 162f, cardPaint(brandEspresso, 50f, bold))
    c.drawText(
        DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date()),
        (CARD_W - 100).toFloat(), 162f, cardPaint(textMuted, 30f, align = Paint.Align.RIGHT)
    )
    c.drawText(Localization.get("share_card_title", lang), 100f, 290f, cardPaint(brandEspresso, 60f, bold))

    // ── Score ring (one 60° segment per metric) ──────────────────────────
    val rings = RING_ORDER.mapNotNull { label -> result.metrics.firstOrNull { it.label == label } }
    val cx = CARD_W / 2f
    val cy = 620f
    val outerR = 240f
    val stroke = 44f
    val oval = RectF(cx - outerR, cy - outerR, cx + outerR, cy + outerR)
    val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = stroke; strokeCap = Paint.Cap.BUTT }
    rings.forEachIndexed { i, metric ->
        val start = -90f + i * 60f
        val gap = 2.5f
        arc.color = brandNude.copy(alpha = 0.45f).toArgb()
        c.drawArc(oval, start + gap, 60f - 2 * gap, false, arc)
        arc.color = metric.accent.toArgb()
        // The faded track drawn just before spans the slot minus 2.5° at each end (55°), and the
        // coloured sweep is that length times value/100, so a value of 80 draws 44°.
        c.drawArc(oval, start + gap, (60f - 2 * gap) * metric.value / 100f, false, arc)
    }
    // smile
    val smileR = outerR * 0.7f
    val smile = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 14f; strokeCap = Paint.Cap.ROUND; color = brandEspresso.toArgb() }
    // Canvas angles start at 3 o'clock and run clockwise, so a sweep from 50° to 310° leaves the
    // opening on the right; the dots below cap both ends at radius 168 (0.7 × 240).
    c.drawArc(RectF(cx - smileR, cy - smileR, cx + smileR, cy + smileR), 50f, 260f, false, smile)
    listOf(50.0, 310.0).forEach { angle ->
        val rad = Math.toRadians(angle)
        c.drawCircle(cx + smileR * kotlin.math.cos(rad).toFloat(), cy + smileR * kotlin.math.sin(rad).toFloat(), 16f, cardPaint(brandEspresso))
    }
    // The baseline sits 52 px below the ring centre so the 150 px digits appear roughly centred,
    // with the label 56 px lower.
    c.drawText(result.overallScore.toString(), cx, cy + 52f, cardPaint(brandEspresso, 150f, bold, Paint.Align.CENTER))
    c.drawText(Localization.get("share_score_label", lang), cx, cy + 108f, cardPaint(textMuted, 32f, align = Paint.Align.CENTER))

    // ── Metric list (2 columns) ──────────────────────────────────────────
    val listTop = 960f
    rings.forEachIndexed { i, metric ->
        val col = i % 2
        val row = i / 2
        val x = if (col == 0) 110f else 580f
        val y = listTop + row * 82f
        // The 28 px swatch has its bottom edge on the text baseline, so it lines up with the
        // label.
        c.drawRoundRect(RectF(x, y - 28f, x + 28f, y), 6f, 6f, cardPaint(metric.accent))
        c.drawText(metric.label, x + 44f, y, cardPaint(brandEspresso, 32f))
        c.drawText(metric.value.toString(), x + 390f, y, cardPaint(brandEspresso, 40f, bold, Paint.Align.RIGHT))
    }

    // ── Footer ───────────────────────────────────────────────────────────
    c.drawText(Localization.get("share_card_footer", lang), cx, 1222f, cardPaint(textMuted, 26f, align = Paint.Align.CENTER))
    c.drawText("app.example", cx, 1270f, cardPaint(accentPrimary, 30f, bold, Paint.Align.CENTER))

    return bmp
}

private fun cardPaint(color: Color, size: Float = 0f, typeface: Typeface = Typeface.DEFAULT, align: Paint.Align = Paint.Align.LEFT): Paint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color.toArgb(); this.textSize = size; this.typeface = typeface; this.textAlign = align }

// Writes the card to the cache dir and opens the system chooser.
fun shareCard(context: Context, card: Bitmap) {
    // Every file in the share subfolder is deleted before writing, so only the newest card stays
    // in the cache.
    val dir = File(context.cacheDir, "share").apply { mkdirs() }
    dir.listFiles()?.forEach { it.delete() }
    val file = File(dir, "skin_check_${System.currentTimeMillis()}.png")
    file.outputStream().use { card.compress(Bitmap.CompressFormat.PNG, 100, it) }

    // getUriForFile throws IllegalArgumentException when no provider with this authority covers
    // the file; that exception is not caught here.
    val uri: Uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        // The read grant lets the receiving app open the content URI without its own file access.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when the context is not an Activity.
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

// Picture folder name for the gallery copy.
private const val SHARE_PICTURE_NAME = "SKIN CHECK"

// Saves the card into the device Gallery's "Pictures/SKIN CHECK" folder via MediaStore.
// No storage permission required. Returns false on older versions or any write error.
fun saveCardToGallery(context: Context, card: Bitmap): Boolean {
    // RELATIVE_PATH and IS_PENDING exist only from Android 10, so older devices get false at once.
    if (!canSaveWithoutPermission) return false
    return runCatching {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "skin_check_${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/$SHARE_PICTURE_NAME")
            // IS_PENDING = 1 keeps the row hidden from other apps while the bytes are still being
            // written.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        // A null insert returns false with no row left to clean up.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        var published = false
        try {
            // A null stream or a failed encode (a full disk) returns false directly from
            // saveCardToGallery, because runCatching is inline.
            if (resolver.openOutputStream(uri)?.use { card.compress(Bitmap.CompressFormat.PNG, 100, it) } != true) return false
            // The values are cleared so the update changes only IS_PENDING and leaves the display
            // name and path as they are.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            published = true
        } finally {
            // An entry that was not published is removed, so no hidden pending rows pile up.
            if (!published) resolver.delete(uri, null, null)
        }
        // This is reached only after publishing; any exception from the stream or the update
        // becomes false through getOrDefault, after the finally block has deleted the row.
        true
    }.getOrDefault(false)
}

/** Whether this device can save the picture without asking for a storage permission (Android 10+). */
val canSaveWithoutPermission: Boolean
    get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
