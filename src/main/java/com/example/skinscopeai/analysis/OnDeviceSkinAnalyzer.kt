/*
 * Turns a set of captured face photos, one per light mode, into a skin analysis result on the
 * device. analyze builds a per-call LightCaptureSet that caches decoded bitmaps and downsampled
 * samples by URI, splits the face into fixed proportional regions, and computes per-region pixel
 * statistics on a light-specific transform of each sample. analyzeByLight picks a preferred light
 * mode with fallbacks for each metric and turns those statistics into scored metrics, region
 * readings, candidate boxes and a grid heatmap. An optional TensorFlow Lite classifier, loaded
 * from assets at construction, adds a lesion-label metric. Summary text, care suggestions and a
 * confidence score are then derived from the combined metrics.
 */
package com.example.skinscopeai.analysis

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.example.skinscopeai.model.CaptureMode
import com.example.skinscopeai.model.CapturedImage
import com.example.skinscopeai.model.CareSolution
import com.example.skinscopeai.model.DetectionBox
import com.example.skinscopeai.model.HeatLayer
import com.example.skinscopeai.model.RegionReading
import com.example.skinscopeai.model.SkinAnalysisResult
import com.example.skinscopeai.model.SkinHeatmap
import com.example.skinscopeai.model.SkinMetric
import com.example.skinscopeai.ui.theme.brandClay
import com.example.skinscopeai.ui.theme.brandEspresso
import com.example.skinscopeai.ui.theme.metricBrightness
import com.example.skinscopeai.ui.theme.metricMoisture
import com.example.skinscopeai.ui.theme.metricPigment
import com.example.skinscopeai.ui.theme.metricPore
import com.example.skinscopeai.ui.theme.metricRedness
import com.example.skinscopeai.ui.theme.metricWrinkle
import com.example.skinscopeai.util.decodeUpright
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter

class OnDeviceSkinAnalyzer(internal val context: Context) : SkinAnalyzer {
    
    /**
     * Read once at construction. If the labels asset cannot be read, defaultLabels is used, and
     * its order is what maps output indices to labels.
     */
    private val modelLabels = loadLabels(context)
    
    /**
     * Null when the model asset is missing or building the interpreter throws. runTFLiteInference
     * then returns null, so every analysis uses pixel statistics only and the summary takes its
     * no-model wording.
     */
    private val interpreter: Interpreter? = try {
        val tfliteModel = loadModelFile(context, MODEL_ASSET)
        val options = Interpreter.Options().apply {
            setNumThreads(4)
        }
        Interpreter(tfliteModel, options)
    } catch (e: java.io.FileNotFoundException) {
        null // 모델 에셋이 없으면 픽셀 통계 기반 분석만 사용한다
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /**
     * The whole pipeline runs on Dispatchers.Default, so onProgress is called from that
     * dispatcher's thread with 0.3, 0.65, 0.85 and finally 1 once the result object is built.
     */
    override suspend fun analyze(
        images: List<CapturedImage>,
        faceBox: DetectionBox?,
        onProgress: (Float) -> Unit
    ): SkinAnalysisResult = withContext(Dispatchers.Default) {
        val lightSet = LightCaptureSet(context, images)
        // The first mode in CaptureMode.entries order whose image decodes feeds both region
        // placement and model input. If nothing decodes, regions is empty, every statsFor returns
        // null and analyzeByLight falls back to fixed metrics.
        val bitmap = lightSet.anyBitmap()
        val regions: List<FaceRegion> = bitmap?.let { detectFaceRegions(it, faceBox) }.orEmpty()
        onProgress(0.3f)

        val face = analyzeByLight(lightSet, regions)
        onProgress(0.65f)

        val aiFinding = bitmap?.let { runTFLiteInference(it) }
        onProgress(0.85f)

        // The model metric is appended for display, but overallScore below averages only
        // face.metrics, so lesion confidence never moves the overall score.
        val allMetrics = face.metrics + listOfNotNull(aiFinding?.toMetric())
        val summary = generateDiagnosticSummary(allMetrics, face.worst, aiFinding)
        val solutions = generateRecommendedSolutions(allMetrics, aiFinding)

        // The detections count comes from the candidate boxes, so an empty filter result costs 5
        // confidence points.
        val confidenceScore = analysisConfidenceScore(
            hasFaceBox = faceBox != null,
            physicallyDistinct = lightSet.physicallyDistinct,
            hasTfliteFinding = aiFinding != null,
            detections = face.detections.size
        )

        // face.metrics always holds at least six entries (fallback or computed), so the average is
        // defined; for example, values 70, 80 and 90 give 80.
        SkinAnalysisResult(
            overallScore = face.metrics.map { it.value }.average().toInt().coerceIn(1, 100),
            metrics = allMetrics,
            detections = face.detections,
            summary = summary,
            solutions = solutions,
            regions = face.regions,
            heatmap = face.heatmap,
            analysisBasis = analysisBasis(
                hasFaceBox = faceBox != null,
                physicallyDistinct = lightSet.physicallyDistinct,
                hasTfliteFinding = aiFinding != null
            ),
            confidenceScore = confidenceScore,
            confidenceText = confidenceLabel(confidenceScore)
        ).also { onProgress(1f) }
    }

    // ===== 구역 분할 =====

    private fun detectFaceRegions(bitmap: Bitmap, faceBox: DetectionBox?): List<FaceRegion> {
        // Coordinates are fractions of the image. Without a face box, the face is assumed to span
        // 22%–78% across and 18%–84% down.
        val left = faceBox?.left ?: 0.22f
        val top = faceBox?.top ?: 0.18f
        val width = faceBox?.width ?: 0.56f
        val height = faceBox?.height ?: 0.66f

        // Maps face-relative fractions into image fractions. Without a face box, the forehead gets
        // left 0.22 + 0.56 × 0.26 ≈ 0.366 and width 0.56 × 0.48 ≈ 0.269.
        fun box(l: Float, t: Float, w: Float, h: Float) =
            DetectionBox(left + width * l, top + height * t, width * w, height * h)

        // Regions overlap (T_ZONE covers the forehead and nose boxes), so the same pixels can feed
        // several regions' statistics.
        return listOf(
            FaceRegion(RegionType.FOREHEAD, box(0.26f, 0.00f, 0.48f, 0.24f)),
            FaceRegion(RegionType.LEFT_EYE, box(0.10f, 0.26f, 0.26f, 0.10f)),
            FaceRegion(RegionType.RIGHT_EYE, box(0.64f, 0.26f, 0.26f, 0.10f)),
            FaceRegion(RegionType.UNDER_EYE, box(0.20f, 0.32f, 0.60f, 0.10f)),
            FaceRegion(RegionType.LEFT_CHEEK, box(0.04f, 0.40f, 0.26f, 0.22f)),
            FaceRegion(RegionType.RIGHT_CHEEK, box(0.70f, 0.40f, 0.26f, 0.22f)),
            FaceRegion(RegionType.NOSE, box(0.36f, 0.30f, 0.28f, 0.30f)),
            FaceRegion(RegionType.T_ZONE, box(0.26f, 0.00f, 0.48f, 0.56f)),
            FaceRegion(RegionType.JAWLINE, box(0.16f, 0.62f, 0.68f, 0.14f)),
            FaceRegion(RegionType.CHIN, box(0.34f, 0.76f, 0.32f, 0.20f)),
        )
    }

    // ===== 광원별 픽셀 분석 =====

    /** 비트맵을 저해상도로 다운샘플링(픽셀 배열). 분석 속도/메모리 사용을 제한. */
    private fun sampleBitmap(bitmap: Bitmap): Sample {
        val w = SAMPLE_WIDTH
        // Height keeps the aspect ratio at the fixed width; for example, a 1000×1500 photo becomes
        // 200×300. The scaling is unfiltered, so pixels are picked rather than averaged.
        val h = (bitmap.height * (w.toFloat() / bitmap.width)).toInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(bitmap, w, h, false)
        val pixels = IntArray(w * h)
        scaled.getPixels(pixels, 0, w, 0, 0, w, h)
        scaled.recycle()
        return Sample(pixels, w, h)
    }

    private fun lightName(mode: CaptureMode): String = when (mode) {
        CaptureMode.NORMAL -> "백색광"
        CaptureMode.POLARIZED -> "편광"
        CaptureMode.IR -> "IR"
        CaptureMode.UV -> "UV"
    }

    /**
     * 한 모드의 이미지에 그 광원 모드에 맞는 변환을 적용한다.
     * - 편광: 정반사(과도하게 밝은 픽셀=번들거림) 억제 → 붉은기/색소 추정 정확도↑
     * - IR: 고주파 디테일 강조 → 모공/주름 판별
     * - UV: 색소(멜라닌) 명암 대비 강조 → 색소 침착 판별
     *
     * [distinct]: 서로 물리적으로 다른 프레임이면 광원 차이가 이미 담겨 있으므로 완만하게(0.4),
     * 단일 사진으로 시뮬레이션하는 경우에는 강하게(1.0) 적용한다.
     */
    private fun transformForLight(mode: CaptureMode, sample: Sample, distinct: Boolean): IntArray {
        // The sample's own array is returned without copying, so callers must not write into it
        // because it is the cached sample.
        if (mode == CaptureMode.NORMAL) return sample.pixels
        val s = if (distinct) 0.4f else 1.0f
        return when (mode) {
            CaptureMode.POLARIZED -> suppressGlare(sample.pixels, s)
            CaptureMode.IR -> emphasizeTexture(sample.pixels, sample.w, sample.h, s)
            CaptureMode.UV -> emphasizePigment(sample.pixels, s)
            // Only there so the when over the enum is exhaustive; NORMAL has already returned
            // above.
            CaptureMode.NORMAL -> sample.pixels
        }
    }

    /** 편광: 번들거림(정반사) 억제 — 과도하게 밝은 픽셀을 평균 밝기로 끌어내린다. */
    private fun suppressGlare(src: IntArray, strength: Float): IntArray {
        var sumLum = 0f
        for (c in src) sumLum += lumOf(c)
        // Pixels brighter than 1.2 × mean luminance count as glare. An empty array yields NaN
        // here, every comparison fails, and an empty array comes back.
        val hi = sumLum / src.size * 1.2f
        return IntArray(src.size) { i ->
            val c = src[i]
            val y = lumOf(c)
            if (y > hi && y > 0f) {
                // Luminance is linear in the channels, so at strength 1 k = hi / y pulls the pixel
                // exactly onto the threshold. With mean 100 (hi 120) and y 200, strength 1 gives k
                // 0.6 and luminance 120; strength 0.4 gives k 0.84 and luminance 168.
                val k = 1f - (1f - hi / y) * strength
                pack((((c shr 16) and 0xFF) * k).toInt(),
                     (((c shr 8) and 0xFF) * k).toInt(),
                     ((c and 0xFF) * k).toInt())
            } else c
        }
    }

    /** IR: 국소 명암을 (주변 평균 대비) 강조 → 모공/주름 같은 피부 질감 디테일 부각. */
    private fun emphasizeTexture(src: IntArray, w: Int, h: Int, strength: Float): IntArray {
        val out = IntArray(src.size)
        // This is an unsharp-style boost: each channel is pushed away from the mean of its
        // up-to-four direct neighbours by 0.9 × strength. Edge pixels use fewer neighbours.
        val k = 0.9f * strength
        for (y in 0 until h) for (x in 0 until w) {
            val i = y * w + x
            val c = src[i]
            val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
            var sr = 0; var sg = 0; var sb = 0; var n = 0
            if (x > 0) { val p = src[i - 1]; sr += (p shr 16) and 0xFF; sg += (p shr 8) and 0xFF; sb += p and 0xFF; n++ }
            if (x < w - 1) { val p = src[i + 1]; sr += (p shr 16) and 0xFF; sg += (p shr 8) and 0xFF; sb += p and 0xFF; n++ }
            if (y > 0) { val p = src[i - w]; sr += (p shr 16) and 0xFF; sg += (p shr 8) and 0xFF; sb += p and 0xFF; n++ }
            if (y < h - 1) { val p = src[i + w]; sr += (p shr 16) and 0xFF; sg += (p shr 8) and 0xFF; sb += p and 0xFF; n++ }
            // For example, r = 120 with a neighbour mean of 100 at strength 1 becomes 120 + 20 ×
            // 0.9 = 138. The neighbour mean uses integer division, and pack clamps any overshoot.
            // n is 0 only for a 1×1 image.
            out[i] = if (n == 0) c else pack((r + (r - sr / n) * k).toInt(), (g + (g - sg / n) * k).toInt(), (b + (b - sb / n) * k).toInt())
        }
        return out
    }

    /** UV: 색소(멜라닌) 명암 대비 강조 — 톤 커브를 키워 색소 침착 판별을 돕는다. */
    private fun emphasizePigment(src: IntArray, strength: Float): IntArray {
        // Gamma is 1.6 at full strength and 1.24 at 0.4. A power curve above 1 darkens midtones
        // more than highlights; at 1.6, channel 128 maps to about 84.
        val gamma = (1f + 0.6f * strength).toDouble()
        val lut = IntArray(256) { i -> ((i / 255.0).pow(gamma) * 255.0).toInt().coerceIn(0, 255) }
        // Alpha is not carried over; pack writes it as fully opaque.
        return IntArray(src.size) { val c = src[it]; pack(lut[(c shr 16) and 0xFF], lut[(c shr 8) and 0xFF], lut[c and 0xFF]) }
    }

    private fun lumOf(c: Int): Float {
        val r = (c shr 16) and 0xFF
        val g = (c shr 8) and 0xFF
        val b = c and 0xFF
        // Rec. 601 luma weights, on the 0–255 scale.
        return 0.299f * r + 0.587f * g + 0.114f * b
    }

    /**
     * Clamps each channel to 0–255 and forces opaque alpha, so the transforms above can compute
     * out-of-range values freely.
     */
    private fun pack(r: Int, g: Int, b: Int): Int =
        (0xFF shl 24) or (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)

    /** 한 광원 이미지에서 특정 구역의 대표 지수를 계산 */
    private fun computeRegionStats(
        region: FaceRegion, pixels: IntArray, w: Int, h: Int
    ): RegionStats {
        val r = region.rect
        // The rect is converted to sample pixels. The end bounds are clamped to at least start +
        // 1, so even a zero-size or off-image region covers one pixel. With fewer than
        // MIN_REGION_PIXELS pixels it is later dropped by isValid.
        val x0 = (r.left * w).toInt().coerceIn(0, w - 1)
        val y0 = (r.top * h).toInt().coerceIn(0, h - 1)
        val x1 = ((r.left + r.width) * w).toInt().coerceIn(x0 + 1, w)
        val y1 = ((r.top + r.height) * h).toInt().coerceIn(y0 + 1, h)

        var count = 0
        var sumLum = 0f
        var sumLum2 = 0f
        var sumRedness = 0f
        var sumTexture = 0f

        for (y in y0 until y1) {
            for (x in x0 until x1) {
                val c = pixels[y * w + x]
                val rr = (c shr 16) and 0xFF
                val gg = (c shr 8) and 0xFF
                val bb = c and 0xFF
                val lum = 0.299f * rr + 0.587f * gg + 0.114f * bb

                count++
                sumLum += lum
                // The sum of squares gives the variance as E[y²] − E[y]² below, which avoids a
                // second pass for the spread.
                sumLum2 += lum * lum

                // 붉은기 지수: R이 (G+B)/2보다 얼마나 도드라지는가
                sumRedness += (rr - (gg + bb) / 2f).coerceAtLeast(0f)

                // 질감: 같은 줄 가로 이웃 픽셀과의 밝기 차이 절대값
                if (x > x0) {
                    // The first column of each row has no left neighbour inside the region, yet it
                    // is still counted in count. A region 10 pixels wide therefore averages 9
                    // differences per row over 10 pixels.
                    val prev = pixels[y * w + (x - 1)]
                    val pl = 0.299f * ((prev shr 16) and 0xFF) +
                        0.587f * ((prev shr 8) and 0xFF) + 0.114f * (prev and 0xFF)
                    sumTexture += abs(lum - pl)
                }
            }
        }

        if (count == 0) return RegionStats(region, 0, 0f, 0f, 0f, 0f, 0f)

        val avgLum = sumLum / count
        // Clamped at zero because float rounding can make the difference slightly negative for
        // flat regions.
        val variance = (sumLum2 / count - avgLum * avgLum).coerceAtLeast(0f)
        val lumStdDev = sqrt(variance)

        // 색소 지수: 평균보다 현저히 어두운(<78%) 픽셀 비율 — 잡티/기미/색소 후보
        val darkThreshold = avgLum * 0.78f
        var darkCount = 0
        for (y in y0 until y1) for (x in x0 until x1) {
            val c = pixels[y * w + x]
            val lum = 0.299f * ((c shr 16) and 0xFF) + 0.587f * ((c shr 8) and 0xFF) + 0.114f * (c and 0xFF)
            if (lum < darkThreshold) darkCount++
        }

        return RegionStats(
            region = region,
            pixelCount = count,
            avgLum = avgLum,
            lumStdDev = lumStdDev,
            rednessIndex = sumRedness / count,
            darkSpotRatio = darkCount / count.toFloat(),
            textureDelta = sumTexture / count
        )
    }

    // ===== 광원별 분석 결과 합산 → 메트릭/영역 =====

    /**
     * 광원마다 각각 계산한 값을 "해당 모드 선호, 없으면 대체 모드"로 합성한다.
     * 이렇게 해야 백색광/편광/IR/UV가 서로 다른 이미지로 제각각 쓰인다.
     */
    private data class Lit(val mode: CaptureMode, val stats: List<RegionStats>)

    /** 선호 순서대로 첫 번째 "분석 가능한(유효 픽셀 있는)" 광원을 고른다 */
    private fun pickLit(lightSet: LightCaptureSet, regions: List<FaceRegion>, vararg modes: CaptureMode): Lit? {
        /**
         * The vararg order is the preference order. A mode is skipped when it has no image or none
         * of its regions has enough pixels, since statsFor returns null in both cases.
         */
        for (mode in modes) {
            val stats = lightSet.statsFor(mode, regions)
            if (stats != null) return Lit(mode, stats)
        }
        return null
    }

    /**
     * Each metric draws on its own light: white for moisture and brightness, polarized-first for
     * redness and pigment, IR-first for pores and wrinkles. The fallbacks keep every metric
     * computable whenever at least one image yields stats.
     */
    internal fun analyzeByLight(lightSet: LightCaptureSet, regions: List<FaceRegion>): FaceAnalysis {
        // 분석 가능한 광원 이미지가 하나도 없으면 기본 메트릭만 돌려준다.
        val white = pickLit(lightSet, regions, CaptureMode.NORMAL, CaptureMode.IR, CaptureMode.POLARIZED, CaptureMode.UV)
            ?: return FaceAnalysis(fallbackMetrics(), emptyList(), worst = null)
        // When none of the preferred modes yields stats, the white choice is reused, so every Lit
        // below is non-null.
        val unevenLit = pickLit(lightSet, regions, CaptureMode.POLARIZED, CaptureMode.UV, CaptureMode.NORMAL) ?: white
        val rednessLit = pickLit(lightSet, regions, CaptureMode.POLARIZED, CaptureMode.NORMAL) ?: white
        val textureLit = pickLit(lightSet, regions, CaptureMode.IR, CaptureMode.NORMAL) ?: white
        // UV 실측값은 피지/광손상 보조 지표에만 쓴다. UV 프레임이 없으면 null.
        val uvLit = lightSet.statsFor(CaptureMode.UV, regions)?.let { Lit(CaptureMode.UV, it) }

        // Never empty here because statsFor turns an empty list into null.
        fun List<RegionStats>.mean(selector: (RegionStats) -> Float): Float = map(selector).average().toFloat()

        // Averages the regions whose type belongs to group g. If none of them survived the pixel
        // filter, it averages all regions instead of returning NaN.
        fun group(stats: List<RegionStats>, g: RegionGroup, sel: (RegionStats) -> Float): Float {
            val sameGroup = stats.filter { it.region.type.group == g }
            return (sameGroup.ifEmpty { stats }).mean(sel)
        }

        val lumAvg = white.stats.mean { it.avgLum }
        val texAvg = white.stats.mean { it.textureDelta }
        val faceTex = textureLit.stats.mean { it.textureDelta }
        val tzoneT = group(textureLit.stats, RegionGroup.T_ZONE) { it.textureDelta }
        val cheekDark = group(unevenLit.stats, RegionGroup.CHEEK) { it.darkSpotRatio }
        val eyeDark = group(unevenLit.stats, RegionGroup.EYE) { it.darkSpotRatio }
        val avgSpread = unevenLit.stats.mean { it.lumStdDev }
        val cheekRed = group(rednessLit.stats, RegionGroup.CHEEK) { it.rednessIndex }

        // For example, lumAvg 150 and texAvg 6 give 30 + 48 − 9 = 69, which falls inside the 20–95
        // range.
        val moisture = (30f + lumAvg * 0.32f - texAvg * 1.5f).toInt().coerceIn(20, 95)
        // For example, a mean luminance of 150 gives 150 / 255 × 120 ≈ 70.
        val brightness = (lumAvg / 255f * 120f).toInt().coerceIn(20, 98)
        // For example, cheek dark 0.1, eye dark 0.2 and spread 20 give 100 − 0.15 × 220 − 12 = 55.
        val tone = (100f - (cheekDark + eyeDark) / 2f * 220f - avgSpread * 0.6f).toInt().coerceIn(15, 97)
        // For example, a cheek redness index of 20 gives 100 − 38 = 62.
        val redness = (100f - cheekRed * 1.9f).toInt().coerceIn(15, 96)
        // For example, a T-zone texture delta of 8 gives 100 − 36 = 64.
        val pore = (100f - tzoneT * 4.5f).toInt().coerceIn(20, 97)
        // For example, a face texture delta of 8 gives 100 − 30.4, which truncates to 69.
        val wrinkles = (100f - faceTex * 3.8f).toInt().coerceIn(25, 98)

        val metricList = mutableListOf(
            SkinMetric("수분 지수", moisture, grade(moisture, "충분", "보통", "건조"), metricMoisture,
                lightSource = srcName(lightSet, white.mode)),
            SkinMetric("피부 밝기", brightness, grade(brightness, "우수", "양호", "어두움"), metricBrightness,
                lightSource = srcName(lightSet, white.mode)),
            SkinMetric("민감도 (붉은기)", redness, grade(redness, "우수", "양호", "주의"), metricRedness,
                lightSource = srcName(lightSet, rednessLit.mode)),
            SkinMetric("색소 침착", tone, grade(tone, "맑음", "양호", "침착 주의"), metricPigment,
                lightSource = srcName(lightSet, unevenLit.mode)),
            SkinMetric("모공", pore, grade(pore, "촘촘", "양호", "넓음 주의"), metricPore,
                lightSource = srcName(lightSet, textureLit.mode)),
            SkinMetric("주름/탄력", wrinkles, grade(wrinkles, "우수", "양호", "주의"), metricWrinkle,
                lightSource = srcName(lightSet, textureLit.mode)),
        )
        // A seventh metric appears only with a real UV image from a separate URI. A single photo
        // simulating all lights never gets it. For example, UV dark 0.1 and spread 20 give 100 −
        // 20 − 10 = 70.
        if (uvLit != null && lightSet.physicallyDistinct) {
            val uvDark = uvLit.stats.mean { it.darkSpotRatio }
            val uvAvgSpread = uvLit.stats.mean { it.lumStdDev }
            val sebum = (100f - uvDark * 200f - uvAvgSpread * 0.5f).toInt().coerceIn(15, 97)
            metricList.add(
                SkinMetric("피지/광손상", sebum, grade(sebum, "양호", "보통", "주의"), brandClay,
                    lightSource = lightName(CaptureMode.UV))
            )
        }

        // 색소·질감·붉은기 광원의 구역 지표를 구역 종류별로 하나씩만 남긴다
        val pigmentCandidates = (unevenLit.stats + textureLit.stats + rednessLit.stats).distinctBy { it.region.type }

        // 가장 눈에 띄는 부위 = 점수가 가장 나쁜 영역 그룹
        val worst = pickWorstRegion(
            tone to RegionGroup.CHEEK,
            redness to RegionGroup.CHEEK,
            pore to RegionGroup.T_ZONE,
        )

        // A region is reported only if it passed the pixel filter under all three chosen lights.
        // Its sub-scores reuse the face-level formulas, and the overall score is their integer
        // mean; for example, 62, 55 and 64 give 60.
        val regionReadings = regions.mapNotNull { region ->
            val redStats = findStats(region, rednessLit) ?: return@mapNotNull null
            val pigStats = findStats(region, unevenLit) ?: return@mapNotNull null
            val texStats = findStats(region, textureLit) ?: return@mapNotNull null
            val regionRedness = (100f - redStats.rednessIndex * 1.9f).toInt().coerceIn(15, 96)
            val regionPigment = (100f - pigStats.darkSpotRatio * 220f - pigStats.lumStdDev * 0.6f).toInt().coerceIn(15, 97)
            val regionPores = (100f - texStats.textureDelta * 4.5f).toInt().coerceIn(20, 97)
            RegionReading(
                name = region.type.displayName,
                rect = region.rect,
                score = (regionRedness + regionPigment + regionPores) / 3,
                redness = regionRedness,
                pigment = regionPigment,
                texture = regionPores
            )
        }

        // The heatmap reads the transformed samples of the same modes chosen for redness, pigment
        // and texture, and it is null if any of them is missing.
        return FaceAnalysis(
            metrics = metricList,
            detections = buildCandidateBoxes(pigmentCandidates),
            worst = worst,
            regions = regionReadings,
            heatmap = buildHeatmap(
                regions,
                lightSet.transformedFor(rednessLit.mode),
                lightSet.transformedFor(unevenLit.mode),
                lightSet.transformedFor(textureLit.mode)
            )
        )
    }

    /**
     * The suffix marks a value as estimated from a single photo rather than from a separate light
     * frame.
     */
    private fun srcName(lightSet: LightCaptureSet, mode: CaptureMode): String {
        return if (lightSet.physicallyDistinct) lightName(mode) else "${lightName(mode)}·추정"
    }

    /**
     * Matches by region type only; the first entry of that type wins.
     */
    private fun findStats(region: FaceRegion, lit: Lit): RegionStats? =
        lit.stats.firstOrNull { it.region.type == region.type }

    /**
     * 얼굴 영역 전체를 격자로 나눠 셀마다 붉은기/색소/질감 강도(0~1)를 계산한다.
     * 샘플이 하나라도 없거나 구역이 없으면 null.
     */
    private fun buildHeatmap(
        regions: List<FaceRegion>,
        redness: Sample?,
        pigment: Sample?,
        texture: Sample?
    ): SkinHeatmap? {
        // Overall flow: bounding box of all regions, then a mean luminance over the pigment
        // sample, then per-cell intensities for cells whose centre lies inside some region.
        if (redness == null || pigment == null || texture == null || regions.isEmpty()) return null

        // The grid spans the bounding box of all regions, not the whole image.
        val left = regions.minOf { it.rect.left }
        val top = regions.minOf { it.rect.top }
        val right = regions.maxOf { it.rect.left + it.rect.width }
        val bottom = regions.maxOf { it.rect.top + it.rect.height }
        val box = DetectionBox(left, top, right - left, bottom - top)
        if (box.width <= 0f || box.height <= 0f) return null

        val cols = HEAT_COLS
        val rows = HEAT_ROWS
        val red = FloatArray(cols * rows)
        val pig = FloatArray(cols * rows)
        val tex = FloatArray(cols * rows)

        // 색소 판정 기준: 전체 구역의 평균 밝기
        var lumSum = 0f
        var lumCount = 0
        // Pixels in overlapping regions are counted once per region that contains them. This
        // global mean, not a per-region one, sets the dark threshold for every cell.
        for (region in regions) {
            forEachPixel(pigment, region.rect) { c, _ ->
                lumSum += lumOf(c)
                lumCount++
            }
        }
        if (lumCount == 0) return null
        val meanLum = lumSum / lumCount

        for (row in 0 until rows) {
            for (col in 0 until cols) {
                val cell = DetectionBox(
                    box.left + box.width * col / cols,
                    box.top + box.height * row / rows,
                    box.width / cols,
                    box.height / rows
                )
                // Cells whose centre lies outside every region stay 0 in all three layers.
                val cx = cell.left + cell.width / 2f
                val cy = cell.top + cell.height / 2f
                val inside = regions.any {
                    cx >= it.rect.left && cx <= it.rect.left + it.rect.width &&
                        cy >= it.rect.top && cy <= it.rect.top + it.rect.height
                }
                if (!inside) continue

                val i = row * cols + col

                var rSum = 0f
                var rN = 0
                forEachPixel(redness, cell) { c, _ ->
                    rSum += (((c shr 16) and 0xFF) - (((c shr 8) and 0xFF) + (c and 0xFF)) / 2f).coerceAtLeast(0f)
                    rN++
                }

                var dark = 0
                var pN = 0
                forEachPixel(pigment, cell) { c, _ ->
                    if (lumOf(c) < 0.78f * meanLum) dark++
                    pN++
                }

                var tSum = 0f
                var tN = 0
                // Only pixels with a left neighbour inside the same cell add a difference, so a
                // cell one sample pixel wide leaves its texture at 0.
                forEachPixel(texture, cell) { c, prev ->
                    if (prev != null) {
                        tSum += abs(lumOf(c) - lumOf(prev))
                        tN++
                    }
                }

                // Each layer is scaled to 0–1 by a saturation point: redness 40, dark fraction
                // 0.35, luminance step 14. For example, a mean redness of 20 gives 0.5.
                if (rN > 0) red[i] = (rSum / rN / 40f).coerceIn(0f, 1f)
                if (pN > 0) pig[i] = (dark.toFloat() / pN / 0.35f).coerceIn(0f, 1f)
                if (tN > 0) tex[i] = (tSum / tN / 14f).coerceIn(0f, 1f)
            }
        }

        return SkinHeatmap(
            box,
            cols,
            rows,
            mapOf(HeatLayer.REDNESS to red, HeatLayer.PIGMENT to pig, HeatLayer.TEXTURE to tex)
        )
    }

    /** 샘플에서 [rect] 안의 픽셀을 방문한다. 두 번째 인자는 같은 줄 왼쪽 이웃 픽셀(없으면 null) */
    private inline fun forEachPixel(sample: Sample, rect: DetectionBox, visit: (Int, Int?) -> Unit) {
        val w = sample.w
        val h = sample.h
        // Uses the same clamping as computeRegionStats, so any rect visits at least one pixel.
        val x0 = (rect.left * w).toInt().coerceIn(0, w - 1)
        val y0 = (rect.top * h).toInt().coerceIn(0, h - 1)
        val x1 = ((rect.left + rect.width) * w).toInt().coerceIn(x0 + 1, w)
        val y1 = ((rect.top + rect.height) * h).toInt().coerceIn(y0 + 1, h)
        for (y in y0 until y1) {
            for (x in x0 until x1) {
                // prev is null in the rect's first column, even when the image has a pixel further
                // left.
                visit(sample.pixels[y * w + x], if (x > x0) sample.pixels[y * w + x - 1] else null)
            }
        }
    }

    /**
     * 후보 박스: 눈에 띄는 징후가 그나마 있는 상위 구역들을 돌려준다.
     * 관심 구역이 하나도 없으면 빈 리스트.
     */
    private fun buildCandidateBoxes(stats: List<RegionStats>): List<DetectionBox> =
        stats
            .filter { it.darkSpotRatio > 0.16f || it.rednessIndex > 26f || it.textureDelta > 9f }
            .sortedByDescending { it.darkSpotRatio + it.rednessIndex / 100f + it.textureDelta / 20f }
            .take(6)
            .map { it.region.rect }

    /** 점수가 가장 낮은 그룹을 고르되, 65점 이상이면 두드러진 부위가 없는 것으로 본다 */
    private fun pickWorstRegion(vararg scored: Pair<Int, RegionGroup>): WorstRegion? {
        // Maps each group to the symptom text used in the summary. A group without an entry gets
        // the generic "관리".
        val symptomOf = mapOf(
            RegionGroup.CHEEK to "색소·붉은기",
            RegionGroup.T_ZONE to "모공·유분",
            RegionGroup.EYE to "주름·색소",
        )
        // Ties go to the first pair. For example, tone 55, redness 70 and pore 60 give CHEEK; pore
        // 50 would give T_ZONE.
        val lowest = scored.minByOrNull { it.first } ?: return null
        if (lowest.first >= 65) return null
        val group = lowest.second
        return WorstRegion(group, symptomOf[group] ?: "관리")
    }

    /**
     * Strictly greater: 79 and up is good, 51–78 is mid, and 50 or below is bad.
     */
    private fun grade(score: Int, good: String, mid: String, bad: String): String =
        if (score > 78) good else if (score > 50) mid else bad

    /**
     * Used only when no light image yields region stats. These entries carry no lightSource, and
     * their labels must match those in analyzeByLight for metricValue lookups.
     */
    private fun fallbackMetrics(): List<SkinMetric> = listOf(
        SkinMetric("수분 지수", 78, "충분", metricMoisture),
        SkinMetric("피부 밝기", 74, "양호", metricBrightness),
        SkinMetric("민감도 (붉은기)", 80, "우수", metricRedness),
        SkinMetric("색소 침착", 82, "맑음", metricPigment),
        SkinMetric("모공", 76, "양호", metricPore),
        SkinMetric("주름/탄력", 85, "우수", metricWrinkle),
    )

    /**
     * 분석 신뢰도를 사용자에게 숨기지 않기 위한 보수적 점수.
     * 얼굴 검출 여부, 실제 멀티 프레임 여부, 모델 추론 여부가 각각 다른 무게를 가진다.
     */
    internal fun analysisConfidenceScore(
        hasFaceBox: Boolean,
        physicallyDistinct: Boolean,
        hasTfliteFinding: Boolean,
        detections: Int
    ): Int {
        // The possible totals run from 51 (no face box, single photo, no model, no detections) to
        // 100, which is clamped to 95. For example, face box, distinct frames, no model and one
        // detection give 90.
        var score = 45
        if (hasFaceBox) score += 20
        score += if (physicallyDistinct) 20 else 6
        if (hasTfliteFinding) score += 10
        if (detections > 0) score += 5
        return score.coerceIn(35, 95)
    }

    /**
     * With the scoring above, 90 reads "높음", and the 51 minimum with a single photo and nothing
     * else reads "참고용".
     */
    internal fun confidenceLabel(score: Int): String = when {
        score >= 82 -> "높음"
        score >= 65 -> "보통"
        else -> "참고용"
    }

    internal fun analysisBasis(hasFaceBox: Boolean, physicallyDistinct: Boolean, hasTfliteFinding: Boolean): String {
        // Each flag independently picks one phrase, and the three are joined with a middle dot.
        val faceBasis = if (hasFaceBox) "얼굴 감지 기반 영역 분석" else "기본 얼굴 영역 추정"
        val lightBasis = if (physicallyDistinct) "실제 다중 광원 프레임" else "단일 사진 기반 광원 시뮬레이션"
        val modelBasis = if (hasTfliteFinding) "TFLite 보조 분류 포함" else "픽셀 통계 기반 분석"
        return "$faceBasis · $lightBasis · $modelBasis"
    }

    /**
     * The lookup is by exact label string, so renaming a metric label elsewhere silently makes it
     * read 70.
     */
    private fun metricValue(metrics: List<SkinMetric>, label: String): Int =
        metrics.firstOrNull { it.label == label }?.value ?: 70

    internal fun generateDiagnosticSummary(
        metrics: List<SkinMetric>,
        worst: WorstRegion?,
        aiFinding: SkinModelFinding?
    ): String {
        val moisture = metricValue(metrics, "수분 지수")
        val redness = metricValue(metrics, "민감도 (붉은기)")
        val pigment = metricValue(metrics, "색소 침착")
        val pore = metricValue(metrics, "모공")

        // Uses the group and symptom chosen by pickWorstRegion. Null means every considered score
        // was 65 or higher.
        val worstDesc = if (worst != null) "특히 ${worst.group.displayName} 부위에서 ${worst.symptom} 신호가 두드러져 집중 관리가 필요합니다."
        else "부위별 편차가 크지 않아 전반적으로 균형 잡힌 상태입니다."

        // The threshold is below 55, stricter than the 50 used for the base text.
        val poreDesc = if (pore < 55) " T존 모공이 다소 확장되어 있어 피지·모공 케어를 병행하면 좋습니다." else ""

        // Only the first matching condition is used, so low moisture takes precedence over
        // redness, and redness over pigment.
        val baseText = when {
            moisture < 50 -> "피부 표면의 수분 함량이 다소 부족하여 건조한 상태입니다. 유수분 밸런스가 흐트러지기 쉬우므로 즉각적인 보습 충전이 권장됩니다. "
            redness < 50 -> "피부 장벽이 약화되어 붉은기와 자극 민감도가 상승해 있습니다. 쿨링 및 피부 진정 제품을 병행해 관리해 주세요. "
            pigment < 50 -> "톤 불균일과 색소 침착 가능성이 관찰됩니다. 자외선 차단과 미백·톤업 케어로 색소 관리를 권장합니다. "
            else -> "전반적으로 피부 톤이 안정적이며 양호한 밸런스를 유지하고 있습니다. 현재의 홈케어 보습 습관을 지속하는 것이 좋습니다. "
        }

        val combined = baseText + worstDesc + poreDesc
        // The no-finding sentence is chosen for any null finding. That covers both a missing
        // interpreter and an inference that caught an exception.
        return if (aiFinding != null) {
            combined + " 온디바이스 AI 병변 분류 모델은 '${aiFinding.label.koName}' 가능성을 ${aiFinding.confidencePercent}%로 산출했습니다. 이 결과는 참고용이며, 의학적 진단은 전문가 확인이 필요합니다."
        } else {
            combined + " 현재 TFLite 모델 파일이 없어 이미지 기반 보조 분석으로 산출했습니다."
        }
    }

    /**
     * Returns two to five items in a fixed order: hydration (two items below 60, else one),
     * soothing if redness is below 60, sunscreen always, then the review notice.
     */
    internal fun generateRecommendedSolutions(
        metrics: List<SkinMetric>,
        aiFinding: SkinModelFinding?
    ): List<CareSolution> {
        val moisture = metricValue(metrics, "수분 지수")
        val redness = metricValue(metrics, "민감도 (붉은기)")
        val solutions = mutableListOf<CareSolution>()

        if (moisture < 60) {
            solutions.add(CareSolution("히알루론산 수분 앰플", "피부 진피층까지 강력한 수분을 공급하여 건조함과 당김 현상을 해소합니다."))
            solutions.add(CareSolution("세라마이드 크림", "피부 장벽의 주요 구성 성분인 세라마이드로 수분 증발을 차단하고 튼튼하게 랩핑합니다."))
        } else {
            solutions.add(CareSolution("워터-풀 수딩 에센스", "산뜻한 텍스처로 모공을 막지 않으면서 기초 수분 밸런스를 상쾌하게 유지합니다."))
        }

        if (redness < 60) {
            solutions.add(CareSolution("병풀 추출물(시카) 수딩 젤", "민감해져 붉게 달아오른 부위를 진정시키고 피부 열감을 효과적으로 내려줍니다."))
        }

        solutions.add(CareSolution("데일리 차단 썬스크린", "자외선으로 인한 멜라닌 색소 형성 및 콜라겐 파괴를 억제하기 위해 매일 자외선 차단제를 바릅니다."))

        // Raised only for the codes listed in SkinModelFinding at 35% confidence or more.
        if (aiFinding != null && aiFinding.requiresProfessionalReview) {
            solutions.add(CareSolution("전문가 확인 권장", "온디바이스 AI 모델에서 확인이 필요한 병변 가능성이 감지되었습니다. 피부과 전문 상담 또는 추가 촬영 확인을 권장합니다."))
        }

        return solutions
    }

    internal fun runTFLiteInference(bitmap: Bitmap): SkinModelFinding? {
        val currentInterpreter = interpreter ?: return null

        return try {
            val inputTensor = currentInterpreter.getInputTensor(0)
            val outputTensor = currentInterpreter.getOutputTensor(0)

            val inputShape = inputTensor.shape()
            // The input is read as [batch, height, width, channels]. 224 is used only when the
            // shape is too short to hold a dimension.
            val height = inputShape.getOrNull(1) ?: 224
            val width = inputShape.getOrNull(2) ?: 224

            val inputBuffer = bitmapToInputBuffer(bitmap, width, height, inputTensor)

            val outputShape = outputTensor.shape()
            // The last output dimension is the class count. The label list size applies only if
            // the shape is empty.
            val outputSize = outputShape.lastOrNull() ?: modelLabels.size.coerceAtLeast(1)

            val scores = runModelAndReadScores(
                interpreter = currentInterpreter,
                input = inputBuffer,
                outputTensor = outputTensor,
                outputSize = outputSize
            )

            // The arg-max class wins; an empty score array means no finding.
            val bestIndex = scores.indices.maxByOrNull { scores[it] } ?: return null
            // An index beyond the label list gets a synthetic label built from the index, such as
            // "class_7".
            val label = modelLabels.getOrNull(bestIndex)
                ?: ModelLabel("class_$bestIndex", "Class $bestIndex", "분류 $bestIndex")

            SkinModelFinding(
                label = label,
                confidence = scores[bestIndex].coerceIn(0f, 1f),
                allScores = scores.toList()
            )
        } catch (e: Exception) {
            // AI 분류는 보조 정보라 분석 전체를 실패시키지 않고 로그만 남긴다
            e.printStackTrace()
            null
        }
    }

    private fun bitmapToInputBuffer(
        bitmap: Bitmap,
        width: Int,
        height: Int,
        inputTensor: org.tensorflow.lite.Tensor
    ): ByteBuffer {
        // Bilinear scaling to the model's input size. Pixels are written row by row as interleaved
        // R, G, B.
        val resized = Bitmap.createScaledBitmap(bitmap, width, height, true)
        // Sized from the tensor. If it holds fewer values than width × height × 3, a put throws
        // and the caller's catch returns null.
        val inputBuffer = ByteBuffer.allocateDirect(inputTensor.numBytes())
            .order(ByteOrder.nativeOrder())
        val quantParams = inputTensor.quantizationParams()
        val dataType = inputTensor.dataType()
        val pixels = IntArray(width * height)
        resized.getPixels(pixels, 0, width, 0, 0, width, height)

        for (pixel in pixels) {
            val r = ((pixel shr 16) and 0xFF) / 255f
            val g = ((pixel shr 8) and 0xFF) / 255f
            val b = (pixel and 0xFF) / 255f

            putInputChannel(inputBuffer, r, dataType, quantParams)
            putInputChannel(inputBuffer, g, dataType, quantParams)
            putInputChannel(inputBuffer, b, dataType, quantParams)
        }

        resized.recycle()
        // Rewound so the interpreter reads from position 0 rather than from the end left by the
        // writes.
        inputBuffer.rewind()
        return inputBuffer
    }

    private fun putInputChannel(
        inputBuffer: ByteBuffer,
        normalizedChannel: Float,
        dataType: DataType,
        quantParams: org.tensorflow.lite.Tensor.QuantizationParams
    ) {
        when (dataType) {
            DataType.FLOAT32 -> inputBuffer.putFloat(normalizedChannel)
            // For example, with scale 1/255 and zero point 0, a channel of 0.5 becomes 127.5,
            // which rounds to 128. Values are clamped to the byte range of the type.
            DataType.UINT8 -> inputBuffer.put(quantize(normalizedChannel, quantParams).coerceIn(0, 255).toByte())
            DataType.INT8 -> inputBuffer.put(quantize(normalizedChannel, quantParams).coerceIn(-128, 127).toByte())
            else -> error("지원하지 않는 입력 타입: $dataType")
        }
    }

    private fun runModelAndReadScores(
        interpreter: Interpreter,
        input: ByteBuffer,
        outputTensor: org.tensorflow.lite.Tensor,
        outputSize: Int
    ): FloatArray {
        return when (outputTensor.dataType()) {
            DataType.FLOAT32 -> {
                // A float model writes its scores into a [1][outputSize] array; only the single
                // batch row is returned.
                val output = Array(1) { FloatArray(outputSize) }
                interpreter.run(input, output)
                output[0]
            }
            DataType.UINT8, DataType.INT8 -> {
                val output = ByteBuffer.allocateDirect(outputTensor.numBytes())
                    .order(ByteOrder.nativeOrder())
                interpreter.run(input, output)
                output.rewind()

                val quantParams = outputTensor.quantizationParams()
                val unsigned = outputTensor.dataType() == DataType.UINT8
                FloatArray(outputSize) {
                    // UINT8 bytes are masked to 0–255; INT8 keeps Kotlin's signed byte value.
                    val raw = if (unsigned) output.get().toInt() and 0xFF else output.get().toInt()
                    dequantize(raw, quantParams)
                }
            }
            else -> error("지원하지 않는 출력 타입: ${outputTensor.dataType()}")
        }
    }

    private fun quantize(
        value: Float,
        quantParams: org.tensorflow.lite.Tensor.QuantizationParams
    ): Int {
        val scale = quantParams.scale
        // With no usable scale, the value falls back to a plain 0–255 mapping.
        return if (scale > 0f) {
            (value / scale + quantParams.zeroPoint).roundToInt()
        } else {
            (value * 255f).roundToInt()
        }
    }

    private fun dequantize(
        value: Int,
        quantParams: org.tensorflow.lite.Tensor.QuantizationParams
    ): Float {
        val scale = quantParams.scale
        // Clamped to 0–1 so confidence reads as a probability. For example, raw 200 with scale
        // 1/256 and zero point 0 gives about 0.78.
        return if (scale > 0f) {
            ((value - quantParams.zeroPoint) * scale).coerceIn(0f, 1f)
        } else {
            (value / 255f).coerceIn(0f, 1f)
        }
    }

    /** "코드|영문|한글" 형식의 라벨 에셋을 읽는다. 읽지 못하면 기본 라벨을 쓴다 */
    private fun loadLabels(context: Context): List<ModelLabel> {
        return runCatching {
            context.assets.open(LABELS_ASSET).bufferedReader().useLines { lines ->
                lines.mapNotNull { line ->
                    val trimmed = line.trim()
                    // Blank lines and lines starting with # are skipped. An asset that opens but
                    // holds no label lines yields an empty list rather than the defaults, so every
                    // class then gets a synthetic label.
                    if (trimmed.isEmpty() || trimmed.startsWith("#")) return@mapNotNull null
                    val parts = trimmed.split("|")
                    // Missing fields fall back to the previous one; for example, "mel|Melanoma"
                    // gives the Korean name "Melanoma".
                    ModelLabel(
                        code = parts.getOrElse(0) { "" },
                        englishName = parts.getOrElse(1) { parts.getOrElse(0) { "" } },
                        koName = parts.getOrElse(2) { parts.getOrElse(1) { parts.getOrElse(0) { "" } } }
                    )
                }.toList()
            }
        }.getOrDefault(defaultLabels)
    }

    @Throws(IOException::class)
    private fun loadModelFile(context: Context, modelPath: String): MappedByteBuffer {
        // openFd throws FileNotFoundException when the asset is absent or stored compressed, and
        // the initializer treats that as no model.
        val fileDescriptor = context.assets.openFd(modelPath)
        return FileInputStream(fileDescriptor.fileDescriptor).use { inputStream ->
            val fileChannel = inputStream.channel
            val startOffset = fileDescriptor.startOffset
            val declaredLength = fileDescriptor.declaredLength
            // Maps only this asset's slice of the APK file. The mapping stays valid after the
            // stream is closed by use.
            fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength)
        }
    }

    /** 회전이 보정된 비트맵으로 디코드한다 */
    private fun decodeUriToBitmap(context: Context, uri: Uri): Bitmap? =
        runCatching { decodeUpright(context, uri) }.getOrNull()

    companion object {
        // A 20×24 grid over the regions' bounding box; each layer array holds rows × cols values,
        // row by row.
        private const val HEAT_COLS = 20
        private const val HEAT_ROWS = 24
        private const val MODEL_ASSET = "skin_analyzer.tflite"
        private const val LABELS_ASSET = "skin_analyzer_labels.txt"

        // Position in this list is the model's output index, so the order must match the model's
        // classes.
        val defaultLabels = listOf(
            ModelLabel("nv", "Melanocytic nevus", "양성 멜라닌 세포 모반"),
            ModelLabel("mel", "Melanoma", "흑색종 의심 병변"),
            ModelLabel("bkl", "Benign keratosis", "양성 각화 병변"),
            ModelLabel("bcc", "Basal cell carcinoma", "기저세포암 의심 병변"),
            ModelLabel("akiec", "Actinic keratosis", "광선각화증/상피내암 의심 병변"),
            ModelLabel("vasc", "Vascular lesion", "혈관성 병변"),
            ModelLabel("df", "Dermatofibroma", "피부섬유종")
        )

        /** 분석용 다운샘플 폭(px) */
        private const val SAMPLE_WIDTH = 200

        /** 영역 지표 신뢰에 필요한 최소 샘플 픽셀 — 이보다 작으면 stat이 노이즈라 제외 */
        const val MIN_REGION_PIXELS = 12
    }

    /** 모델 출력 클래스 라벨(코드/영문명/한글명) */
    data class ModelLabel(val code: String, val englishName: String, val koName: String)

    /**
     * Built from the arg-max class. allScores keeps every class score in output order.
     */
    data class SkinModelFinding(
        val label: ModelLabel,
        val confidence: Float,
        val allScores: List<Float>
    ) {
        /**
         * Truncated; for example, 0.734 becomes 73.
         */
        val confidencePercent = (confidence * 100f).toInt().coerceIn(0, 100)
        /**
         * Only these three codes can trigger the professional-review suggestion, and only at
         * confidence 0.35 or above.
         */
        val requiresProfessionalReview = label.code in setOf("mel", "bcc", "akiec") && confidence >= 0.35f

        /**
         * The metric's value is the model's confidence percent, not a skin-condition score, and it
         * is excluded from overallScore.
         */
        fun toMetric() = SkinMetric(
            label = "AI 병변 분류",
            value = confidencePercent,
            statusText = "${label.koName} ${confidencePercent}%",
            accent = brandEspresso
        )
    }

    /**
     * Row-major ARGB pixels; pixels holds w × h entries.
     */
    internal class Sample(val pixels: IntArray, val w: Int, val h: Int)

    /**
     * All statistics are computed on the light-transformed sample of one mode, over the region's
     * clamped pixel rect.
     */
    internal data class RegionStats(
        val region: FaceRegion,
        val pixelCount: Int,
        val avgLum: Float,
        val lumStdDev: Float,
        val rednessIndex: Float,
        val darkSpotRatio: Float,
        val textureDelta: Float
    ) {
        /** 유효 픽셀이 거의 없으면(빈 영역) 이 구역은 분석에서 제외한다 */
        val isValid: Boolean get() = pixelCount >= MIN_REGION_PIXELS
    }

    /**
     * The defaults let the fallback path return without region readings or a heatmap.
     */
    internal data class FaceAnalysis(
        val metrics: List<SkinMetric>,
        val detections: List<DetectionBox>,
        val worst: WorstRegion?,
        val regions: List<RegionReading> = emptyList(),
        val heatmap: SkinHeatmap? = null
    )

    /**
     * symptom is the text inserted into the summary for the region group.
     */
    internal data class WorstRegion(val group: RegionGroup, val symptom: String)

    /**
     * 광원별 이미지와 그로부터 계산된 샘플을 캐시한다.
     * 같은 비트맵을 지표 계산·히트맵 등에서 여러 번 거쳐야 하므로
     * 한 번 디코드/계산한 것은 재사용한다.
     *
     * [physicallyDistinct]는 서로 다른 이미지 URI가 둘 이상인지(=실제 다중 광원 촬영)
     * 여부를 나타낸다. false면 단일 사진으로 백색광/편광/IR/UV를 시뮬레이션한 것이라
     * 라벨에 이를 명시해 "측정된 것인 양" 오인되지 않게 한다.
     */
    internal inner class LightCaptureSet(
        private val context: Context,
        images: List<CapturedImage>
    ) {
        /**
         * If two images share a mode, associateBy keeps the later one.
         */
        private val byMode = images.associateBy { it.mode }
        /**
         * Counts distinct non-null URIs. Four modes pointing at one photo give false, so
         * transforms run at full strength and labels carry the estimated suffix.
         */
        val physicallyDistinct = images.mapNotNull { it.uri }.distinct().size > 1

        /**
         * Keyed by URI, so modes that share a photo decode and downsample it once.
         */
        private val bitmapCache = HashMap<Uri, Bitmap?>()
        private val sampleCache = HashMap<Uri, Sample?>()

        fun bitmapFor(mode: CaptureMode): Bitmap? {
            val uri = byMode[mode]?.uri ?: return null
            return bitmapCache.getOrPut(uri) { decodeUriToBitmap(context, uri) }
        }

        /**
         * Follows CaptureMode's declaration order and decodes each mode until one succeeds.
         */
        fun anyBitmap(): Bitmap? = CaptureMode.entries.firstNotNullOfOrNull { bitmapFor(it) }

        private fun sampleFor(mode: CaptureMode): Sample? {
            val uri = byMode[mode]?.uri ?: return null
            return sampleCache.getOrPut(uri) {
                // The bitmap comes through bitmapFor, so the decoded bitmap is shared with
                // bitmapCache.
                val bitmap = bitmapFor(mode) ?: return@getOrPut null
                sampleBitmap(bitmap)
            }
        }

        /** 모드별 광원 변환이 적용된 샘플([transformForLight] 결과) — 히트맵 등 시각화용 */
        fun transformedFor(mode: CaptureMode): Sample? {
            val base = sampleFor(mode) ?: return null
            // Only the base sample is cached; the light transform is recomputed on every call.
            return Sample(transformForLight(mode, base, physicallyDistinct), base.w, base.h)
        }

        /** 한 광원 이미지에 대해 모든 구역 지표를 계산한다. 이미지나 유효 구역이 없으면 null */
        fun statsFor(mode: CaptureMode, regions: List<FaceRegion>): List<RegionStats>? {
            // The transform is recomputed here as in transformedFor, and the strength depends on
            // physicallyDistinct.
            val base = sampleFor(mode) ?: return null
            val px = transformForLight(mode, base, physicallyDistinct)
            // Regions with too few pixels are dropped. If none remain, null is returned, which
            // pickLit treats as an unusable light.
            return regions.map { region -> computeRegionStats(region, px, base.w, base.h) }
                .filter { it.isValid }
                .takeIf { it.isNotEmpty() }
        }
    }
}
