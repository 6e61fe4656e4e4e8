package com.example.skinscopeai.core

/** How the two devices connect to each other. */
enum class LinkType(val label: String) {
    /**
     * Labels are fixed Korean text and do not follow AppLanguage.
     */
    WIFI_LAN("Wi-Fi LAN (공유기 연결)"),
    WIFI_DIRECT("Wi-Fi Direct (다이렉트 연결)"),
}
