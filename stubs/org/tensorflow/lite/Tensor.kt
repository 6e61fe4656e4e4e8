// Stand-in for TensorFlow Lite's org.tensorflow.lite.Tensor: the type, shape and quantization of
// one model input or output, as the stand-in model file declares them.
package org.tensorflow.lite

/**
 * Only a few of TensorFlow Lite's Tensor accessors exist here; name() and index() are absent.
 */
class Tensor internal constructor(
    private val type: DataType,
    private val dims: IntArray,
    private val params: QuantizationParams,
) {
    class QuantizationParams(val scale: Float, val zeroPoint: Int)

    internal val numElements: Int get() = dims.fold(1) { n, d -> n * d }

    fun shape(): IntArray = dims.copyOf()

    fun dataType(): DataType = type

    fun numBytes(): Int = numElements * type.byteSize

    fun quantizationParams(): QuantizationParams = params
}
