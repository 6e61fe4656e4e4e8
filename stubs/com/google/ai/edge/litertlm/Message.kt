// Stand-in for LiteRT-LM's com.google.ai.edge.litertlm (its served package loads only on Android).
package com.google.ai.edge.litertlm

class Message internal constructor(val contents: Contents) {
    companion object {
        fun user(text: String) = Message(Contents(listOf(Content.Text(text))))
        internal fun model(text: String) = Message(Contents(listOf(Content.Text(text))))
    }
}
