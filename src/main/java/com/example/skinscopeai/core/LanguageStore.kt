package com.example.skinscopeai.core

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Persists the chosen display language and exposes it as a reactive StateFlow. */
class LanguageStore(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Seeded from prefs once per instance; separate instances hold independent flows.
     */
    private val _language = MutableStateFlow(read())
    val language = _language.asStateFlow()

    /** True once a language has been saved. */
    val isConfigured: Boolean get() = prefs.contains(KEY_LANG)

    fun setLanguage(lang: AppLanguage) {
        // apply() writes in the background; observers see the new value immediately.
        prefs.edit().putString(KEY_LANG, lang.name).apply()
        _language.value = lang
    }

    /**
     * A missing or unrecognised stored name falls back to KO; isConfigured still reports true.
     */
    private fun read(): AppLanguage =
        prefs.getString(KEY_LANG, null)
            ?.let { runCatching { AppLanguage.valueOf(it) }.getOrNull() }
            ?: AppLanguage.KO

    private companion object {
        const val PREFS = "logiscope_lang"
        const val KEY_LANG = "app_language"
    }
}
