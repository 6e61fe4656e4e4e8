/*
 * Classifies skin-lesion images on the device with a TFLite model, reading its labels, input size,
 * crop fraction, malignant set and thresholds from a JSON spec asset. The constructor loads the
 * spec first, then maps the model and checks its tensors against that spec, storing the first
 * failure in initError instead of throwing. Callers crop with centreCrop, then pass the square
 * bitmap to classify, which builds the input buffer, runs the model and turns the probabilities
 * into a sorted prediction list, a verdict and a triage level. Use get to share one instance
 * across the process.
 */
package com.example.skinscopeai.analysis

import android.content.Context
import android.graphics.Bitmap
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import org.json.JSONObject
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter

/**
 * On-device (TFLite) skin-lesion classifier.
 *
 * Reads what it needs — label order, input size, crop fraction, the malignant set and the
 * decision thresholds — from `assets/lesion_classifier.json`.
 */
class SkinCancerClassifier(context: Context) {

    /**
     * Null when the model failed to map or did not pass validateModelShape.
     */
    private val interpreter: Interpreter?
    private var labels: List<LabelSpec> = emptyList()
    private var malignant: Set<String> = emptySet()
    /**
     * These defaults stay in place for any field that loadSpec had not reached before it failed.
     */
    private var inputSize = 224
    private var cropFraction = 0.72f
    private var referralThreshold = 0.25f
    private var unknownBelow = 0.40f
    private var normalAccept = 0.40f

    /** Non-null when the model or its spec file failed to load. */
    val initError: String?

    val isReady: Boolean get() = interpreter != null && labels.isNotEmpty()

    init {
        var error: String? = null
        // The spec must load before the interpreter is built, because validateModelShape reads
        // labels and inputSize.
        runCatching { loadSpec(context) }
            .onFailure { error = "모델 정보 파일을 불러오지 못했습니다: ${it.localizedMessage ?: it.javaClass.simpleName}" }
        interpreter = runCatching {
            Interpreter(
                loadModelFile(context, MODEL_ASSET),
                Interpreter.Options().setNumThreads(4).setUseXNNPACK(true),
            ).also { validateModelShape(it) }
        }.getOrElse {
            // A spec failure leaves labels empty, which also makes validation fail, so only the
            // first and more specific message is kept.
            if (error == null) error = "분류 모델 형식이 앱과 맞지 않습니다: ${it.localizedMessage ?: it.javaClass.simpleName}"
            null
        }
        initError = error
    }

    /**
     * Centre-crops a bitmap to a square region. Camera images keep the spec's crop fraction
     * of the shorter side; other images keep the whole shorter side.
     */
    fun centreCrop(bitmap: Bitmap, fromCamera: Boolean): Bitmap {
        val fraction = if (fromCamera) cropFraction else 1f
        // For example, a 1000x800 camera frame at 0.72 gives side 576, x 212 and y 112;
        // coerceAtLeast keeps createBitmap from getting a zero size.
        val side = (minOf(bitmap.width, bitmap.height) * fraction).toInt().coerceAtLeast(1)
        val x = (bitmap.width - side) / 2
        val y = (bitmap.height - side) / 2
        return Bitmap.createBitmap(bitmap, x, y, side, side)
    }

    /**
     * Runs the classifier over an already-cropped square bitmap.
     * Returns null if the model or its labels are not available.
     */
    fun classify(square: Bitmap): SkinCancerResult? {
        val interp = interpreter ?: return null
        if (labels.isEmpty()) return null

        // The shape [1, labels.size] matches the class count that validateModelShape checked.
        val output = Array(1) { FloatArray(labels.size) }
        interp.run(toFloatBuffer(square), output)
        val probs = output[0]

        val all = labels.indices
            .map { SkinCancerPrediction(labels[it].code, labels[it].ko, probs[it].coerceIn(0f, 1f)) }
            .sortedByDescending { it.confidence }
        val top = all.firstOrNull() ?: return null

        // Several malignant classes can add up past the threshold even when none of them is the
        // top class. For example, 0.15 + 0.12 = 0.27, which is at least 0.25.
        val malignantScore = labels.indices.sumOf {
            if (labels[it].code in malignant) probs[it].toDouble() else 0.0
        }.toFloat()

        val verdict = when {
            // Enough combined malignant probability flags the scan regardless of the top class.
            malignantScore >= referralThreshold -> ScanVerdict.LESION
            // This check runs before the uncertainty check, so with default thresholds a NORMAL
            // top score of exactly 0.40 gives NORMAL, not UNCERTAIN.
            top.code == NORMAL_CODE && top.confidence >= normalAccept -> ScanVerdict.NORMAL
            top.confidence < unknownBelow -> ScanVerdict.UNCERTAIN
            else -> ScanVerdict.LESION
        }

        val triage = when {
            malignantScore >= referralThreshold -> TriageLevel.HIGH
            verdict == ScanVerdict.NORMAL -> TriageLevel.NONE
            verdict == ScanVerdict.UNCERTAIN -> TriageLevel.MEDIUM
            else -> labels.first { it.code == top.code }.risk
        }

        return SkinCancerResult(
            top = top,
            all = all,
            triage = triage,
            verdict = verdict,
            malignantScore = malignantScore,
        )
    }

    private fun toFloatBuffer(bitmap: Bitmap): ByteBuffer {
        val scaled = Bitmap.createScaledBitmap(bitmap, inputSize, inputSize, true)
        // Each pixel takes 4 bytes per float times 3 channels, so a 224 input needs 602112 bytes.
        val buf = ByteBuffer.allocateDirect(4 * inputSize * inputSize * 3).order(ByteOrder.nativeOrder())
        val pixels = IntArray(inputSize * inputSize)
        scaled.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize)
        // Each pixel is an ARGB int. Alpha is dropped and R, G and B are written in the pixel
        // order that the [1,size,size,3] input expects.
        for (p in pixels) {
            // Raw 0–255 RGB channel values; no normalization is applied here.
            buf.putFloat(((p shr 16) and 0xFF).toFloat())
            buf.putFloat(((p shr 8) and 0xFF).toFloat())
            buf.putFloat((p and 0xFF).toFloat())
        }
        // createScaledBitmap can return the caller's own bitmap when it is already the right size,
        // so only a new copy is recycled.
        if (scaled !== bitmap) scaled.recycle()
        // The puts left the position at the end, so rewinding lets the interpreter read from the
        // start.
        buf.rewind()
        return buf
    }

    private fun loadSpec(context: Context) {
        val json = context.assets.open(SPEC_ASSET).bufferedReader().use { JSONObject(it.readText()) }
        inputSize = json.getJSONObject("input").getInt("width")
        // A crop string such as "72%" sets the fraction to 0.72. With no percentage, the default
        // stays.
        Regex("""(\d+)%""").find(json.getJSONObject("input").optString("crop"))
            ?.groupValues?.get(1)?.let { cropFraction = it.toFloat() / 100f }

        val labelArr = json.getJSONArray("labels")
        labels = (0 until labelArr.length()).map { i ->
            val o = labelArr.getJSONObject(i)
            LabelSpec(
                code = o.getString("code"),
                ko = o.getString("ko"),
                risk = runCatching { TriageLevel.valueOf(o.getString("risk")) }.getOrDefault(TriageLevel.LOW),
            )
        }
        val malArr = json.getJSONArray("malignant")
        malignant = (0 until malArr.length()).map { malArr.getString(it) }.toSet()

        json.getJSONObject("thresholds").let {
            referralThreshold = it.getDouble("malignant_referral").toFloat()
            unknownBelow = it.getDouble("unknown_below").toFloat()
            // When normal_accept is absent, it defaults to the unknown_below value read just
            // above.
            normalAccept = it.optDouble("normal_accept", unknownBelow.toDouble()).toFloat()
        }
    }

    private fun validateModelShape(interpreter: Interpreter) {
        require(labels.isNotEmpty()) { "라벨 목록이 비어 있습니다." }
        val input = interpreter.getInputTensor(0)
        require(input.dataType() == DataType.FLOAT32) { "입력 타입이 FLOAT32가 아닙니다: ${input.dataType()}" }
        val shape = input.shape()
        require(shape.contentEquals(intArrayOf(1, inputSize, inputSize, 3))) {
            "입력 shape가 [1,$inputSize,$inputSize,3]가 아닙니다: ${shape.joinToString(",", "[", "]")}"
        }
        val output = interpreter.getOutputTensor(0)
        require(output.dataType() == DataType.FLOAT32) { "출력 타입이 FLOAT32가 아닙니다: ${output.dataType()}" }
        // The last dimension is taken as the class count, and a scalar output gives 0.
        val classes = output.shape().lastOrNull() ?: 0
        require(classes == labels.size) { "모델 출력 클래스 수($classes)와 라벨 수(${labels.size})가 다릅니다." }
    }

    private fun loadModelFile(context: Context, modelPath: String): MappedByteBuffer {
        // openFd works only for assets stored uncompressed in the APK.
        // The mapping outlives both the stream and the asset descriptor, which are closed here.
        return context.assets.openFd(modelPath).use { fd ->
            FileInputStream(fd.fileDescriptor).use { stream ->
                stream.channel.map(FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.declaredLength)
            }
        }
    }

    private data class LabelSpec(val code: String, val ko: String, val risk: TriageLevel)

    companion object {
        private const val MODEL_ASSET = "lesion_classifier.tflite"
        private const val SPEC_ASSET = "lesion_classifier.json"
        private const val NORMAL_CODE = "NORMAL"

        /**
         * Volatile together with the second null check inside synchronized means at most one
         * instance is built. The application context keeps an Activity from being held.
         */
        @Volatile private var shared: SkinCancerClassifier? = null

        /** One classifier per process, so the model is loaded once. */
        fun get(context: Context): SkinCancerClassifier = shared ?: synchronized(this) {
            shared ?: SkinCancerClassifier(context.applicationContext).also { shared = it }
        }
    }
}
