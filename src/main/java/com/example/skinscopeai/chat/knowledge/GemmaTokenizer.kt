/*
 * Turns text into token ids using tables read from a binary file. load parses the file once into
 * sorted lookup arrays. encode then maps each code point to an id, merges adjacent pairs by rank
 * until none match, and wraps the result in BOS and EOS.
 */
package com.example.skinscopeai.chat.knowledge

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/**
 * Pure-Kotlin encoder for the `GTK2` tokenizer file used by the Gemma
 * embedding model.
 */
class GemmaTokenizer private constructor(
    private val bos: Int,
    private val eos: Int,
    private val charCodepoints: IntArray,
    private val charIds: IntArray,
    private val byteIds: IntArray,
    private val mergeKeys: LongArray,
    private val mergeRanks: IntArray,
    private val mergeResults: IntArray,
) {
    /** [maxLength] counts BOS and EOS; the default does not truncate. */
    fun encode(text: String, maxLength: Int = Int.MAX_VALUE): IntArray {
        val symbols = ArrayList<Int>(text.length + 8)
        val normalized = text.replace(' ', '\u2581')
        var i = 0
        while (i < normalized.length) {
            val cp = normalized.codePointAt(i)
            // binarySearch needs charCodepoints in ascending order. A code point missing from the
            // table is emitted as its UTF-8 bytes, each mapped through the 256-entry byteIds
            // table.
            val index = charCodepoints.binarySearch(cp)
            if (index >= 0) symbols.add(charIds[index])
            else normalized.substring(i, i + Character.charCount(cp))
                .toByteArray(Charsets.UTF_8).forEach { b ->
                    symbols.add(byteIds[b.toInt() and 0xFF])
                }
            i += Character.charCount(cp)
        }
        // Repeatedly apply the lowest-ranked merge among adjacent pairs
        while (symbols.size > 1) {
            var bestRank = Int.MAX_VALUE
            var best = -1
            var bestResult = -1
            for (i in 0 until symbols.lastIndex) {
                // The pair key packs the left id into the high 32 bits and the right id into the
                // low 32 bits, so mergeKeys must be sorted as such longs.
                val key = (symbols[i].toLong() shl 32) or symbols[i + 1].toLong()
                val m = mergeKeys.binarySearch(key)
                // Strict < keeps the leftmost pair when ranks tie. Example: [a, b, c] with (a, b)
                // at rank 5 and (b, c) at rank 2 merges b and c, giving [a, bc].
                if (m >= 0 && mergeRanks[m] < bestRank) {
                    bestRank = mergeRanks[m]; best = i; bestResult = mergeResults[m]
                }
            }
            if (best < 0) break
            symbols[best] = bestResult
            symbols.removeAt(best + 1)
        }
        // At most maxLength - 2 symbols are kept, so maxLength 10 keeps 8, and any maxLength below
        // 2 still yields [bos, eos].
        return (listOf(bos) + symbols.take((maxLength - 2).coerceAtLeast(0)) + eos).toIntArray()
    }

    companion object {
        fun load(file: File): GemmaTokenizer {
            val map = FileChannel.open(file.toPath()).use {
                it.map(FileChannel.MapMode.READ_ONLY, 0, it.size())
            }.order(ByteOrder.LITTLE_ENDIAN)
            require(ByteArray(4).also(map::get).toString(Charsets.US_ASCII) == "GTK2") { "Unknown tokenizer format" }
            val bos = map.int; val eos = map.int; val chars = map.int; val merges = map.int
            // Character table is stored as interleaved (codepoint, id) pairs
            val cps = IntArray(chars)
            val ids = IntArray(chars)
            for (i in 0 until chars) { cps[i] = map.int; ids[i] = map.int }
            // asIntBuffer and asLongBuffer views start at the current position but do not advance
            // it, so each read needs a manual skip. Layout after the header: id pairs, 256 byte
            // ids, merge keys, ranks, results.
            val byteIds = IntArray(256).also(map.asIntBuffer()::get); map.skip(256 * 4)
            val keys = LongArray(merges).also(map.asLongBuffer()::get); map.skip(merges * 8)
            val ranks = IntArray(merges).also(map.asIntBuffer()::get); map.skip(merges * 4)
            val results = IntArray(merges).also(map.asIntBuffer()::get)
            return GemmaTokenizer(bos, eos, cps, ids, byteIds, keys, ranks, results)
        }
        private fun ByteBuffer.skip(bytes: Int) { position(position() + bytes) }
    }
}
