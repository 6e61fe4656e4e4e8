// Stand-in for LiteRT-LM's com.google.ai.edge.litertlm (its served package loads only on Android).
// Only the members GemmaChatEngine calls.
package com.google.ai.edge.litertlm

/** Where the engine runs; the stand-in computes on the JVM whichever is asked for. */
sealed class Backend {
    class GPU : Backend()
    class CPU : Backend()
}
