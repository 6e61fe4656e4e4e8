package com.example.skinscopeai.model

/** 추천 관리/케어 솔루션 */
data class CareSolution(
    val title: String,
    val description: String
)
