/*
 * Answers questions from a local passage index. open loads metadata, int8 row vectors with per-row
 * float scales, byte offsets into the chunk file, the tokenizer and a TensorFlow Lite embedding
 * model. search embeds the question as a unit vector and scores every row. It keeps the best k and
 * reads only those rows' JSON lines back from disk. close releases the interpreter.
 */
package com.example.skinscopeai.chat.knowledge

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import kotlin.math.sqrt
import org.json.JSONObject
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter

/** Offline RAG index: int8 vectors, JSONL chunks, and a local embedding model. */
class KnowledgeBase private constructor(
    private val dir: File,
    val count: Int,
    private val dims: Int,
    private val seqLen: Int,
    private val queryPrompt: String,
    private val sources: List<String>,
    val attribution: String,
    private val vectors: ByteArray,
    private val scales: FloatArray,
    private val offsets: IntArray,
    private val tokenizer: GemmaTokenizer,
    private val interpreter: Interpreter,
) {
    /** Top [k] passages with score >= [minScore]. */
    fun search(question: String, k: Int = 3, minScore: Float = 0f): List<KnowledgeHit> {
        val query = embed(question)
        // Slots stay in descending score order, and -1 marks a slot still empty. k must be at
        // least 1, because scores[k - 1] is read for every row.
        val indexes = IntArray(k) { -1 }
        val scores = FloatArray(k) { Float.NEGATIVE_INFINITY }
        for (row in 0 until count) {
            var dot = 0f
            val base = row * dims
            for (i in 0 until dims) dot += query[i] * vectors[base + i]
            val score = dot * scales[row]
            if (score <= scores[k - 1]) continue
            // With scores [0.9, 0.5, 0.2], a new 0.6 shifts 0.5 down and lands at index 1, giving
            // [0.9, 0.6, 0.5]. A score equal to an existing one goes after it, so earlier rows win
            // ties.
            var at = k - 1
            while (at > 0 && scores[at - 1] < score) {
                scores[at] = scores[at - 1]; indexes[at] = indexes[at - 1]; at--
            }
            scores[at] = score; indexes[at] = row
        }
        return indexes.indices
            .filter { indexes[it] >= 0 && scores[it] >= minScore }
            .map { readHit(indexes[it], scores[it]) }
    }

    private fun embed(text: String): FloatArray {
        // The question replaces {text} in queryPrompt, and the token count, BOS and EOS included,
        // is capped at seqLen.
        val ids = tokenizer.encode(queryPrompt.replace("{text}", text), seqLen)
        val arrays = arrayOfNulls<Any>(interpreter.inputTensorCount)
        // Input 0 holds the ids padded with 0 up to seqLen. A second input, if the model has one,
        // gets 1 for real tokens and 0 for padding.
        arrays[0] = tensor(0) { index -> ids.getOrElse(index) { 0 } }
        if (arrays.size > 1) arrays[1] = tensor(1) { index -> if (index < ids.size) 1 else 0 }
        val output = arrayOf(FloatArray(interpreter.getOutputTensor(0).shape().last()))
        interpreter.runForMultipleInputsOutputs(arrays, mapOf(0 to output))
        // Only the first dims outputs are kept and then scaled to unit length. The 1e-6 floor
        // avoids dividing by zero on an all-zero output.
        val result = output[0].copyOf(dims)
        var sum = 0f
        for (x in result) sum += x * x
        val norm = sqrt(sum).coerceAtLeast(1e-6f)
        for (i in result.indices) result[i] /= norm
        return result
    }

    /**
     * Builds a batch of one row of seqLen values, as longs or ints to match the model input's data
     * type.
     */
    private fun tensor(index: Int, value: (Int) -> Int): Any =
        if (interpreter.getInputTensor(index).dataType() == DataType.INT64)
            arrayOf(LongArray(seqLen) { value(it).toLong() })
        else arrayOf(IntArray(seqLen) { value(it) })

    private fun readHit(row: Int, score: Float): KnowledgeHit {
        // offsets has count + 1 entries, so row r's JSON line spans bytes offsets[r] up to
        // offsets[r + 1] of chunks.jsonl.
        val start = offsets[row]
        val end = offsets[row + 1]
        val bytes = ByteArray(end - start)
        RandomAccessFile(File(dir, CHUNKS), "r").use {
            it.seek(start.toLong())
            it.readFully(bytes)
        }
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        // A missing "s" reads as 0, and an out-of-range index gives an empty source. Other missing
        // fields become empty strings.
        return KnowledgeHit(
            json.optString("t"), json.optString("x"),
            sources.getOrNull(json.optInt("s")).orEmpty(), json.optString("u"), score,
        )
    }

    fun close() = interpreter.close()

    companion object {
        const val META = "meta.json"; const val CHUNKS = "chunks.jsonl"
        const val TOKENIZER = "tokenizer.bin"
        private const val VECTORS = "vectors.i8"; private const val SCALES = "scales.f32"
        private const val OFFSETS = "offsets.i32"

        fun isInstalled(dir: File, embedder: File) = embedder.isFile &&
            listOf(META, CHUNKS, VECTORS, SCALES, OFFSETS, TOKENIZER).all { File(dir, it).isFile }

        fun open(dir: File, embedder: File): KnowledgeBase {
            val meta = JSONObject(File(dir, META).readText())
            val count = meta.getInt("count"); val dims = meta.getInt("dims")
            val sourceArray = meta.getJSONArray("sources")
            val sources = List(sourceArray.length(), sourceArray::getString)
            val vectors = File(dir, VECTORS).readBytes()
            // Each row takes exactly dims bytes.
            require(vectors.size == count * dims) { "vectors.i8 size mismatch" }
            val scales = FloatArray(count); readLittleEndian(File(dir, SCALES)).asFloatBuffer().get(scales)
            val offsets = IntArray(count + 1)
            readLittleEndian(File(dir, OFFSETS)).asIntBuffer().get(offsets)
            val model = FileChannel.open(embedder.toPath()).use {
                it.map(FileChannel.MapMode.READ_ONLY, 0, it.size())
            }
            val interpreter = Interpreter(
                model, Interpreter.Options()
                    .setNumThreads(Runtime.getRuntime().availableProcessors().coerceIn(2, 4))
            )
            // seqLen and queryPrompt are required and throw if absent, while attribution falls
            // back to an empty string.
            return KnowledgeBase(
                dir, count, dims, meta.getInt("seqLen"), meta.getString("queryPrompt"),
                sources, meta.optString("attribution"), vectors, scales, offsets,
                GemmaTokenizer.load(File(dir, TOKENIZER)), interpreter,
            )
        }
        private fun readLittleEndian(file: File) =
            ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    }
}
