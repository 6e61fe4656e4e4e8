// Stand-in for TensorFlow Lite's org.tensorflow.lite.Interpreter (the served library loads only with
// Android native code). It runs models in a small text format of its own, not .tflite flatbuffers:
//
//   tflite-standin
//   input <FLOAT32|INT32|INT64|UINT8|INT8> <d0,d1,...> [scale zeroPoint]   (one line per input)
//   output <type> <d0,...,K> [scale zeroPoint]
//   op pooled_dense     then K lines "bias w1 .. w3C": for an NHWC image input, features are the
//                       per-channel means of the whole image, of its centre half and the
//                       per-channel standard deviations; output = softmax(bias + w . features)
//   op hashed_bag       token ids (input 0, id 0 = padding; input 1, if any, a 0/1 mask) are summed
//                       as hashed +-1 vectors of the output's last dimension and averaged
//
// Lines starting with '#' are comments. Quantized tensors are read and written with their scale and
// zero point, as TensorFlow Lite does.
package org.tensorflow.lite

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.exp
import kotlin.math.sqrt

class Interpreter(model: ByteBuffer, options: Options) {

    class Options {
        /**
         * Both option setters ignore their argument and just return this, unlike TensorFlow Lite,
         * where they set the thread count and whether the XNNPACK delegate is used; in this stub,
         * options have no effect on how a model runs.
         */
        fun setNumThreads(numThreads: Int): Options = this
        fun setUseXNNPACK(useXNNPACK: Boolean): Options = this
    }

    private val inputs = mutableListOf<Tensor>()
    private val outputs = mutableListOf<Tensor>()
    private val op: String
    private val weights = mutableListOf<FloatArray>()

    init {
        val bytes = ByteArray(model.limit()).also { model.duplicate().apply { rewind() }.get(it) }
        val lines = String(bytes, Charsets.UTF_8).lines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
        require(lines.firstOrNull() == MAGIC) { "Not a TensorFlow Lite stand-in model" }
        var opName: String? = null
        for (line in lines.drop(1)) {
            val f = line.split(Regex("\\s+"))
            when {
                f[0] == "input" || f[0] == "output" -> {
                    val tensor = Tensor(
                        DataType.valueOf(f[1]), f[2].split(",").map { it.toInt() }.toIntArray(),
                        Tensor.QuantizationParams(f.getOrNull(3)?.toFloat() ?: 0f, f.getOrNull(4)?.toInt() ?: 0),
                    )
                    if (f[0] == "input") inputs += tensor else outputs += tensor
                }
                f[0] == "op" -> opName = f[1]
                else -> weights += f.map { it.toFloat() }.toFloatArray()
            }
        }
        op = requireNotNull(opName) { "Model has no op" }
        require(inputs.isNotEmpty() && outputs.size == 1) { "Model needs inputs and one output" }
        when (op) {
            "pooled_dense" -> {
                val shape = inputs[0].shape()
                require(shape.size == 4) { "pooled_dense needs an NHWC input" }
                require(weights.size == outputs[0].shape().last() && weights.all { it.size == 1 + 3 * shape[3] }) {
                    "pooled_dense needs one weight row of 1 + 3C values per class"
                }
            }
            "hashed_bag" -> Unit
            else -> throw IllegalArgumentException("Unknown op: $op")
        }
    }

    val inputTensorCount: Int get() = inputs.size

    /**
     * An index out of range fails here with the list's IndexOutOfBoundsException, whereas
     * TensorFlow Lite throws IllegalArgumentException for an invalid tensor index.
     */
    fun getInputTensor(index: Int): Tensor = inputs[index]

    fun getOutputTensor(index: Int): Tensor = outputs[index]

    fun run(input: Any, output: Any) = runForMultipleInputsOutputs(arrayOf(input), mapOf(0 to output))

    /**
     * Only the map entry under key 0 is ever filled, and any other entries are ignored; TensorFlow
     * Lite copies every output named in the map.
     */
    fun runForMultipleInputsOutputs(inputs: Array<out Any?>, outputs: Map<Int, Any>) {
        val values = this.inputs.indices.map { i ->
            read(requireNotNull(inputs.getOrNull(i)) { "Input $i is missing" }, this.inputs[i])
        }
        val result = if (op == "pooled_dense") pooledDense(values[0]) else hashedBag(values)
        write(result, requireNotNull(outputs[0]) { "Output 0 is missing" }, this.outputs[0])
    }

    /**
     * This close releases nothing and leaves the interpreter usable, unlike TensorFlow Lite's,
     * which frees the native interpreter.
     */
    fun close() = Unit

    private fun pooledDense(pixels: FloatArray): FloatArray {
        val (_, h, w, c) = inputs[0].shape()
        val mean = DoubleArray(c); val centre = DoubleArray(c); val sq = DoubleArray(c)
        var centreCount = 0
        for (y in 0 until h) for (x in 0 until w) {
            val inCentre = y >= h / 4 && y < h - h / 4 && x >= w / 4 && x < w - w / 4
            if (inCentre) centreCount++
            for (ch in 0 until c) {
                val v = pixels[(y * w + x) * c + ch].toDouble()
                mean[ch] += v; sq[ch] += v * v
                if (inCentre) centre[ch] += v
            }
        }
        val n = (h * w).toDouble()
        val features = FloatArray(3 * c)
        for (ch in 0 until c) {
            val m = mean[ch] / n
            features[ch] = m.toFloat()
            features[c + ch] = (centre[ch] / centreCount.coerceAtLeast(1)).toFloat()
            features[2 * c + ch] = sqrt((sq[ch] / n - m * m).coerceAtLeast(0.0)).toFloat()
        }
        val logits = weights.map { row -> row[0] + features.indices.sumOf { (row[it + 1] * features[it]).toDouble() }.toFloat() }
        val top = logits.max()
        val e = logits.map { exp((it - top).toDouble()) }
        val sum = e.sum()
        return FloatArray(e.size) { (e[it] / sum).toFloat() }
    }

    private fun hashedBag(values: List<FloatArray>): FloatArray {
        val dims = outputs[0].shape().last()
        val out = FloatArray(dims)
        var count = 0
        for (i in values[0].indices) {
            val id = values[0][i].toInt()
            if (id == 0 || (values.size > 1 && values[1][i] == 0f)) continue
            count++
            for (d in 0 until dims) {
                var hash = id * -0x61c88647 xor d * -0x7a143589
                hash = (hash xor (hash ushr 15)) * 0x2c1b3c6d
                hash = hash xor (hash ushr 12)
                out[d] += if (hash and 1 == 0) 1f else -1f
            }
        }
        if (count > 0) for (d in 0 until dims) out[d] /= count
        return out
    }

    /** The tensor's values as real numbers, from a ByteBuffer or (nested) arrays. */
    private fun read(src: Any, tensor: Tensor): FloatArray {
        val q = tensor.quantizationParams()
        fun real(raw: Int) = if (q.scale > 0f) (raw - q.zeroPoint) * q.scale else raw.toFloat()
        val out = FloatArray(tensor.numElements)
        if (src is ByteBuffer) {
            require(src.capacity() == tensor.numBytes()) {
                "Input buffer has ${src.capacity()} bytes, the tensor needs ${tensor.numBytes()}"
            }
            val b = src.duplicate().order(src.order()).apply { rewind() }
            for (i in out.indices) out[i] = when (tensor.dataType()) {
                DataType.FLOAT32 -> b.float
                DataType.INT32 -> b.int.toFloat()
                DataType.INT64 -> b.long.toFloat()
                DataType.UINT8 -> real(b.get().toInt() and 0xFF)
                DataType.INT8 -> real(b.get().toInt())
            }
            return out
        }
        var n = 0
        fun walk(a: Any?) {
            when (a) {
                is FloatArray -> a.forEach { out[n++] = it }
                is IntArray -> a.forEach { out[n++] = it.toFloat() }
                is LongArray -> a.forEach { out[n++] = it.toFloat() }
                is ByteArray -> a.forEach { out[n++] = real(if (tensor.dataType() == DataType.UINT8) it.toInt() and 0xFF else it.toInt()) }
                is Array<*> -> a.forEach { walk(it) }
                else -> throw IllegalArgumentException("Unsupported input: ${a?.javaClass}")
            }
        }
        try { walk(src) } catch (e: ArrayIndexOutOfBoundsException) { n = -1 }
        require(n == out.size) { "Input does not match the tensor shape ${tensor.shape().contentToString()}" }
        return out
    }

    /** Writes [values] into the caller's output, quantized when the tensor is. */
    private fun write(values: FloatArray, dst: Any, tensor: Tensor) {
        val q = tensor.quantizationParams()
        fun quantized(v: Float) = if (q.scale > 0f) Math.round(v / q.scale) + q.zeroPoint else Math.round(v * 255f)
        if (dst is ByteBuffer) {
            require(dst.capacity() == tensor.numBytes()) { "Output buffer does not match the tensor" }
            dst.rewind()
            for (v in values) when (tensor.dataType()) {
                DataType.FLOAT32 -> dst.putFloat(v)
                DataType.INT32 -> dst.putInt(v.toInt())
                DataType.INT64 -> dst.putLong(v.toLong())
                DataType.UINT8 -> dst.put(quantized(v).coerceIn(0, 255).toByte())
                DataType.INT8 -> dst.put(quantized(v).coerceIn(-128, 127).toByte())
            }
            return
        }
        var n = 0
        fun walk(a: Any?) {
            when (a) {
                is FloatArray -> for (i in a.indices) a[i] = values[n++]
                is Array<*> -> a.forEach { walk(it) }
                else -> throw IllegalArgumentException("Unsupported output: ${a?.javaClass}")
            }
        }
        try { walk(dst) } catch (e: ArrayIndexOutOfBoundsException) { n = -1 }
        require(n == values.size) { "Output does not match the tensor shape ${tensor.shape().contentToString()}" }
    }

    private companion object {
        const val MAGIC = "tflite-standin"
    }
}
