/*
 * Helpers shared by the chat and comms tests. waitFor pumps Robolectric's main looper until a
 * condition holds or ten seconds pass, privateField reads a field by reflection, and
 * addPrimaryStorage gives Robolectric the external storage a device has.
 */
package com.example.skinscopeai.chat

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** Runs the main looper (viewModelScope) until [done] holds, for at most 10 s. */
fun waitFor(what: String, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        // The deadline is checked before each pump, so a condition that never holds fails with the
        // name of what was awaited.
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        // idle runs the tasks queued on the main looper, which is where viewModelScope coroutines
        // continue.
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep lets IO threads and sockets make progress between checks.
        Thread.sleep(5)
    }
}

/** Reads the private field [name] of [owner]. */
fun privateField(owner: Any, name: String): Any? =
    owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

/** A device always has primary external storage; Robolectric starts without one. */
fun addPrimaryStorage() {
    ShadowEnvironment.addExternalDir("emulated-0")
}
