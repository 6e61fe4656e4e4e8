// Stand-in for LiteRT-LM's com.google.ai.edge.litertlm (its served package loads only on Android).
package com.google.ai.edge.litertlm

sealed class Content {
    class Text(val text: String) : Content()
}

class Contents(val contents: List<Content>)
