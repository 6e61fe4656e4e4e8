package com.example.skinscopeai.model

/**
 * 피부 특징 감지 박스. 정규화 좌표(0~1)를 쓴다.
 */
data class DetectionBox(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float
)
