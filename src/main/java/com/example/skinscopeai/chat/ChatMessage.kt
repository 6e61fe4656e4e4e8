package com.example.skinscopeai.chat

/** One turn in the conversation. [streaming] marks a message still being produced. */
data class ChatMessage(
    val author: Author,
    val text: String,
    val streaming: Boolean = false,
    /** Names of the sources attached to this message. */
    val sources: List<String> = emptyList(),
)
