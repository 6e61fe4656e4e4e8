package com.example.skinscopeai.core

/** Display languages. Codes: ko(한국어), en(English), ja(日本語), zh(中文), vi(Tiếng Việt). */
enum class AppLanguage(val code: String, val label: String) {
    /**
     * LanguageStore saves entry names, so renaming one resets saved choices to KO.
     */
    KO("ko", "한국어"),
    EN("en", "English"),
    JA("ja", "日本語"),
    ZH("zh", "中文"),
    VI("vi", "Tiếng Việt"),
}
