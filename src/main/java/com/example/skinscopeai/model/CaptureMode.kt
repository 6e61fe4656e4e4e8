package com.example.skinscopeai.model

/** 촬영 모드 — 4장 촬영 세트의 각 슬롯. */
enum class CaptureMode(val displayName: String) {
    /**
     * Declaration order matches the capture-set ids 0 to 3 in SampleData.
     */
    NORMAL("일반광"),
    POLARIZED("편광"),
    IR("IR"),
    UV("자외선(UV)")
}
