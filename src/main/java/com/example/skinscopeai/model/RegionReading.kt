package com.example.skinscopeai.model

/**
 * 부위별 측정값 — 부위 이름, 영역([rect]), 점수([score])와 홍조/색소/결 지표.
 */
data class RegionReading(
    val name: String,
    val rect: DetectionBox,
    val score: Int,
    val redness: Int,
    val pigment: Int,
    val texture: Int,
)
