// Stand-in for TensorFlow Lite's org.tensorflow.lite.DataType (the served library loads only with
// Android native code): the element types the app's models use, with their sizes in bytes.
package org.tensorflow.lite

/**
 * Only five element types are defined, fewer than TensorFlow Lite's enum.
 */
enum class DataType(internal val byteSize: Int) {
    FLOAT32(4), INT32(4), UINT8(1), INT64(8), INT8(1)
}
