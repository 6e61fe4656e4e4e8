/*
 * Keeps the chosen MicroscopeLink in shared preferences and mirrors it in one process-wide
 * StateFlow, so every store instance reads and writes the same observable value.
 */
package com.example.skinscopeai.core

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Persists the selected microscope link and exposes it as a reactive StateFlow. */
class MicroscopeStore(context: Context) {

    /**
     * Using the application context keeps the store from holding on to an Activity.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Process-wide shared flow so every store instance observes the same value.
    private val _link: MutableStateFlow<MicroscopeLink> = shared ?: synchronized(MicroscopeStore::class) {
        // This is a double-checked init. The first instance reads the preferences and creates the
        // flow, and later instances reuse that flow without calling read().
        shared ?: MutableStateFlow(read()).also { shared = it }
    }

    val link: StateFlow<MicroscopeLink> = _link.asStateFlow()

    fun setLink(link: MicroscopeLink) {
        // apply() writes to disk asynchronously, so collectors see the new value before the write
        // finishes.
        prefs.edit().putString(KEY_LINK, link.name).apply()
        _link.value = link
    }

    /**
     * A missing or unrecognised stored name falls back to USB instead of throwing.
     */
    private fun read(): MicroscopeLink =
        prefs.getString(KEY_LINK, null)
            ?.let { runCatching { MicroscopeLink.valueOf(it) }.getOrNull() }
            ?: MicroscopeLink.USB

    private companion object {
        const val PREFS = "logiscope_microscope"
        const val KEY_LINK = "microscope_link"
        @Volatile var shared: MutableStateFlow<MicroscopeLink>? = null
    }
}
