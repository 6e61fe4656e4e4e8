/*
 * Checks that one key resolves in every app language, in the enum's declaration order, and that an
 * unknown key comes back unchanged.
 */
package com.example.skinscopeai.core

import org.junit.Assert.assertEquals
import org.junit.Test

class LocalizationTest {
    @Test
    fun keyInEveryLanguageAndFallbackToTheKey() {
        assertEquals(
            listOf("설정", "Settings", "設定", "设置", "Cài đặt"),
            AppLanguage.entries.map { Localization.get("settings_title", it) },
        )
        assertEquals("no_such_key", Localization.get("no_such_key", AppLanguage.JA))
    }
}
