// Stand-in for LiteRT-LM's com.google.ai.edge.litertlm (its served package loads only on Android).
package com.google.ai.edge.litertlm

interface MessageCallback {
    fun onMessage(message: Message)
    fun onDone()
    fun onError(t: Throwable)
}
