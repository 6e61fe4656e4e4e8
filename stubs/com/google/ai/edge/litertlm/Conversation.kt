// Stand-in for LiteRT-LM's com.google.ai.edge.litertlm (its served package loads only on Android).
// The reply is computed from the message: the question (its last paragraph) is restated and each
// reference passage given with it ("[n] title (source)" and its text) contributes its first
// sentence. The reply is streamed word by word on a worker thread, paced like a decoder.
package com.google.ai.edge.litertlm

class Conversation internal constructor() {
    @Volatile private var cancelled = false
    @Volatile private var closed = false

    fun sendMessageAsync(message: Message, callback: MessageCallback) {
        check(!closed) { "Conversation is closed" }
        cancelled = false
        val input = message.contents.contents.filterIsInstance<Content.Text>().joinToString("") { it.text }
        Thread {
            try {
                for (piece in Regex("""\S+\s*""").findAll(reply(input))) {
                    Thread.sleep(PIECE_MS)
                    if (cancelled || closed) return@Thread
                    callback.onMessage(Message.model(piece.value))
                }
                callback.onDone()
            } catch (t: Throwable) {
                callback.onError(t)
            }
        }.start()
    }

    fun cancelProcess() {
        cancelled = true
    }

    fun close() {
        closed = true
    }

    private fun reply(input: String): String {
        val question = input.trim().substringAfterLast("\n\n").trim()
        val lines = input.lines()
        val references = lines.indices.mapNotNull { i ->
            val head = REFERENCE.matchEntire(lines[i].trim()) ?: return@mapNotNull null
            val sentence = lines.getOrNull(i + 1).orEmpty().trim()
                .split(Regex("""(?<=[.!?])\s+""")).first()
            "- **${head.groupValues[1]}**: $sentence"
        }
        return buildString {
            append("You asked: ").append(question)
            if (references.isNotEmpty()) append("\n\n").append(references.joinToString("\n"))
        }
    }

    private companion object {
        const val PIECE_MS = 10L
        val REFERENCE = Regex("""\[\d+] (.+)""")
    }
}
