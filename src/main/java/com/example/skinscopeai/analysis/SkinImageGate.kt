package com.example.skinscopeai.analysis

import android.graphics.Bitmap

/**
 * On-device gate that rejects a photo whose central area has too little
 * skin-toned content. Uses a center-biased Cb/Cr skin-tone test.
 */
object SkinImageGate {

    private const val SAMPLE = 160
    private const val MIN_SKIN_RATIO = 0.30f

    fun inspect(square: Bitmap): SkinGate {
        val work = Bitmap.createScaledBitmap(square, SAMPLE, SAMPLE, true)
        val px = IntArray(SAMPLE * SAMPLE)
        work.getPixels(px, 0, SAMPLE, 0, 0, SAMPLE, SAMPLE)
        // Only a newly scaled copy is recycled; the caller's bitmap stays usable when scaling
        // returns the same instance.
        if (work !== square) work.recycle()

        val c = SAMPLE / 2f
        // Only pixels inside a centered circle of radius 72 are counted.
        val r2 = 72f * 72f
        var eligible = 0
        var skin = 0
        for (y in 0 until SAMPLE) {
            val dy = y - c
            for (x in 0 until SAMPLE) {
                val dx = x - c
                if (dx * dx + dy * dy > r2) continue
                eligible++
                if (isSkin(px[y * SAMPLE + x])) skin++
            }
        }
        // With zero eligible pixels the ratio is 0, so the result is NOT_SKIN.
        val ratio = if (eligible > 0) skin.toFloat() / eligible else 0f
        return if (ratio >= MIN_SKIN_RATIO) SkinGate.OK else SkinGate.NOT_SKIN
    }

    private fun isSkin(p: Int): Boolean {
        val r = ((p shr 16) and 0xFF).toFloat()
        val g = ((p shr 8) and 0xFF).toFloat()
        val b = (p and 0xFF).toFloat()
        // Luma from RGB; the y > 40 test below rejects very dark pixels whatever their chroma.
        val y = 0.299f * r + 0.587f * g + 0.114f * b
        val cr = 128f + 0.713f * (r - y)
        val cb = 128f + 0.564f * (b - y)
        return cr in 133f..180f && cb in 77f..135f && y > 40f
    }
}
