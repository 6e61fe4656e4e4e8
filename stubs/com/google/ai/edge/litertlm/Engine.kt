// Stand-in for LiteRT-LM's com.google.ai.edge.litertlm (its served package loads only on Android).
// It is no language model: initialize() needs the model file to exist, and a conversation answers
// with a reply built from the message it is given.
package com.google.ai.edge.litertlm

import java.io.File

class Engine(private val config: EngineConfig) {
    private var ready = false

    fun initialize() {
        val file = File(config.modelPath)
        require(file.isFile && file.length() > 0) { "Model file not found: ${config.modelPath}" }
        ready = true
    }

    fun createConversation(config: ConversationConfig): Conversation {
        check(ready) { "Engine is not initialized" }
        return Conversation()
    }

    fun close() {
        ready = false
    }
}
