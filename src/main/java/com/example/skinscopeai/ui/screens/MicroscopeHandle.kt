package com.example.skinscopeai.ui.screens

import com.example.skinscopeai.core.MicroscopeLink
import com.example.skinscopeai.microscope.Microscope

/**
 * 현미경 연결 방식, 장치, 연결 함수를 묶은 핸들. Callers always call `connect()`; for USB it
 * requests CAMERA first when not yet granted.
 */
class MicroscopeHandle(
    val link: MicroscopeLink,
    val device: Microscope,
    val connect: () -> Unit,
) {
    /** 출처 라벨 — 어떤 경로로 받았는지. */
    val sourceLabel: String get() =
        if (link == MicroscopeLink.USB) "🔬 현미경 (USB)" else "🔬 현미경 (Wi-Fi)"
}
