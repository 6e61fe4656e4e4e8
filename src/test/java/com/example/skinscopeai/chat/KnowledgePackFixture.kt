/*
 * Builds a knowledge pack on disk in the layout KnowledgeBase reads, and can zip it for a server.
 * build writes the embedder description, the meta JSON, newline-separated chunk JSON with byte
 * offsets, and the tokenizer. It also writes zero vectors and unit scales so that
 * KnowledgeBase.open succeeds. It then opens the pack, calls the private embed on each chunk's
 * text, quantises the results to int8 and rewrites vectors and scales. The order matters:
 * embedding needs every other file in place first. publish runs build in a work folder, copies the
 * embedder into the server root and zips everything else under "medkb/".
 */
package com.example.skinscopeai.chat

import com.example.skinscopeai.chat.knowledge.KnowledgeBase
import com.example.skinscopeai.chat.knowledge.KnowledgeManager
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/** A small knowledge pack in the format KnowledgeBase reads, embedded by the TFLite stand-in embedder. */
object KnowledgePackFixture {
    /**
     * Each triple is (title, text, source); chunks that share a source refer to one entry in the
     * meta's source list.
     */
    val chunks = listOf(
        Triple("Sunscreen", "Apply broad spectrum sunscreen every morning and reapply after two hours outdoors.", "DermNet"),
        Triple("Changing moles", "A mole that changes shape, colour or size should be checked by a dermatologist.", "NHS"),
        Triple("Dry skin", "Drink water and use a gentle moisturiser to keep dry skin hydrated.", "DermNet"),
    )
    private const val SEQ_LEN = 64
    private const val DIMS = 256
    /**
     * This text is written as the embedder file; its shapes use SEQ_LEN and DIMS, which the meta
     * repeats.
     */
    private val EMBEDDER = "tflite-standin\ninput INT32 1,$SEQ_LEN\ninput INT32 1,$SEQ_LEN\n" +
        "output FLOAT32 1,$DIMS\nop hashed_bag\n"

    /** Writes the pack and its embedder into [dir]. */
    fun build(dir: File, chunks: List<Triple<String, String, String>> = this.chunks) {
        dir.mkdirs()
        // distinct keeps first-seen order, and each chunk's "s" field is its index in this list.
        val sources = chunks.map { it.third }.distinct()
        File(dir, KnowledgeManager.EMBEDDER_FILE).writeText(EMBEDDER)
        File(dir, KnowledgeBase.META).writeText(
            JSONObject().put("count", chunks.size).put("dims", DIMS).put("seqLen", SEQ_LEN)
                .put("queryPrompt", "{text}").put("sources", JSONArray(sources)).put("attribution", "test").toString()
        )
        // Each chunk is one JSON line with keys t, x, u and s, ending in a newline.
        val lines = chunks.map { (t, x, s) ->
            (JSONObject().put("t", t).put("x", x).put("u", "https://example.org/$t").put("s", sources.indexOf(s))
                .toString() + "\n").toByteArray()
        }
        File(dir, KnowledgeBase.CHUNKS).writeBytes(lines.reduce(ByteArray::plus))
        // runningFold yields one more offset than there are lines, starting at 0. For example,
        // lines of 100 and 120 bytes give 0, 100, 220, so the last offset equals the chunks file's
        // length.
        write(dir, "offsets.i32", lines.runningFold(0) { at, l -> at + l.size }) { b, v -> b.putInt(v) }
        writeTokenizer(File(dir, KnowledgeBase.TOKENIZER), chunks)
        // Zero vectors and scales of 1 let the pack open before the real vectors exist; both files
        // are overwritten below.
        File(dir, "vectors.i8").writeBytes(ByteArray(chunks.size * DIMS))
        write(dir, "scales.f32", chunks.map { 1f }) { b, v -> b.putFloat(v) }

        // Rows are the embedder's vectors of each text, quantised to int8 with one scale per row.
        val kb = KnowledgeBase.open(dir, File(dir, KnowledgeManager.EMBEDDER_FILE))
        // embed is private, so it is reached by reflection.
        val embed = KnowledgeBase::class.java.getDeclaredMethod("embed", String::class.java).apply { isAccessible = true }
        val rows = chunks.map { embed.invoke(kb, it.second) as FloatArray }
        kb.close()
        // Each row's scale is its largest magnitude divided by 127, so that component maps to
        // ±127. For example, a maximum of 0.5 gives a scale of about 0.00394, and 0.5 / scale
        // rounds to 127.
        val scales = rows.map { row -> row.maxOf { abs(it) } / 127f }
        File(dir, "vectors.i8").writeBytes(
            rows.indices.flatMap { r -> rows[r].map { (it / scales[r]).roundToInt().toByte() } }.toByteArray()
        )
        write(dir, "scales.f32", scales) { b, v -> b.putFloat(v) }
    }

    /** The pack as the server publishes it: the embedder beside medkb-v1.zip. */
    fun publish(serverRoot: File, work: File, chunks: List<Triple<String, String, String>> = this.chunks) {
        build(work, chunks)
        File(work, KnowledgeManager.EMBEDDER_FILE).copyTo(File(serverRoot, KnowledgeManager.EMBEDDER_FILE), true)
        ZipOutputStream(File(serverRoot, "medkb-v1.zip").outputStream()).use { zip ->
            work.listFiles()!!.filter { it.name != KnowledgeManager.EMBEDDER_FILE }.forEach {
                zip.putNextEntry(ZipEntry("medkb/${it.name}")); zip.write(it.readBytes())
            }
        }
    }

    /**
     * Each value takes four little-endian bytes, so this fits only Int and Float.
     */
    private fun <T> write(dir: File, name: String, values: List<T>, put: (ByteBuffer, T) -> Unit) {
        val buffer = ByteBuffer.allocate(values.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        values.forEach { put(buffer, it) }
        File(dir, name).writeBytes(buffer.array())
    }

    /**
     * GTK2 tokenizer: every character of the texts is a symbol, and merges join each word's
     * prefixes (with the U+2581 space mark in front) so that words come out as single tokens.
     */
    private fun writeTokenizer(file: File, chunks: List<Triple<String, String, String>>) {
        // The first word of each text has no mark, and every later word gets U+2581 in front,
        // matching the space mark.
        val words = chunks.flatMap { (it.second).split(' ').mapIndexed { i, w -> if (i == 0) w else "\u2581$w" } }
        val chars = words.flatMap { w -> w.map { it.code } }.distinct().sorted()
        val ids = HashMap<String, Int>()
        // Single characters get ids from 3 upward, in code point order.
        chars.forEachIndexed { i, cp -> ids[cp.toChar().toString()] = 3 + i }
        // A key packs the left id into the high 32 bits and the right id into the low 32 bits; the
        // rank is the order in which merges were created.
        val merges = sortedMapOf<Long, Pair<Int, Int>>() // key -> (rank, result)
        // Prefixes are handled shortest first, so prefix.dropLast(1) always has an id already. A
        // new prefix gets id 1000 + ids.size and a merge of (shorter prefix, last character). For
        // example, "Apply" yields "Ap" from A and p, then "App" from "Ap" and p.
        for (length in 2..words.maxOf { it.length }) for (w in words.filter { it.length >= length }) {
            val prefix = w.take(length)
            if (prefix in ids) continue
            ids[prefix] = 1000 + ids.size
            val key = (ids.getValue(prefix.dropLast(1)).toLong() shl 32) or ids.getValue(prefix.last().toString()).toLong()
            merges[key] = merges.size to ids.getValue(prefix)
        }
        // The size is a 20-byte header (four magic bytes plus four ints), 8 bytes per symbol, 256
        // ints, and 16 bytes per merge (an 8-byte key and two ints).
        val out = ByteBuffer.allocate(20 + chars.size * 8 + 256 * 4 + merges.size * 16).order(ByteOrder.LITTLE_ENDIAN)
        out.put("GTK2".toByteArray()).putInt(2).putInt(1).putInt(chars.size).putInt(merges.size)
        chars.forEach { out.putInt(it).putInt(ids.getValue(it.toChar().toString())) }
        repeat(256) { out.putInt(500 + it) }
        // Keys, ranks and results are written as three parallel arrays, all in the sorted-map
        // order of the keys.
        merges.keys.forEach { out.putLong(it) }
        merges.values.forEach { out.putInt(it.first) }
        merges.values.forEach { out.putInt(it.second) }
        file.writeBytes(out.array())
    }
}
