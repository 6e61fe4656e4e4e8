/*
 * One search result: passage title, text, source name, link and score.
 */
package com.example.skinscopeai.chat.knowledge

data class KnowledgeHit(
    val title: String,
    val text: String,
    val source: String,
    val url: String,
    val score: Float,
)
