package com.example.skinscopeai.core

/** A device's job in the two-device setup. */
enum class DeviceRole(val label: String) {
    CAPTURE("촬영·분석 기기"),
    CONSOLE("조작·전달 기기"),
    UNSET("미설정");

    /** The role on the other side. */
    val peer: DeviceRole get() = when (this) {
        CAPTURE -> CONSOLE
        CONSOLE -> CAPTURE
        UNSET -> UNSET
    }
}
