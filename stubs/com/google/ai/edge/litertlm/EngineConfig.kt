// Stand-in for LiteRT-LM's com.google.ai.edge.litertlm (its served package loads only on Android).
package com.google.ai.edge.litertlm

/**
 * maxNumTokens is only stored here, while LiteRT-LM caps the engine's tokens at it.
 */
class EngineConfig(
    val modelPath: String,
    val backend: Backend,
    val maxNumTokens: Int,
)
