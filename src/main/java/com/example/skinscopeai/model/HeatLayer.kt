package com.example.skinscopeai.model

/** 히트맵 표시 레이어 */
enum class HeatLayer {
    /**
     * Matches RegionReading's redness, pigment and texture fields, one layer each.
     */
    REDNESS,   // 홍조·붉은 반응
    PIGMENT,   // 색소 침착·반점
    TEXTURE    // 모공·결·텍스처 거칠기
}
