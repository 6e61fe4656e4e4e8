package com.example.skinscopeai.model

import android.net.Uri

/**
 * 촬영된 이미지 1장. [uri] 는 실제 캡처가 없으면 null 이다.
 */
data class CapturedImage(
    val id: Int,
    val mode: CaptureMode,
    val seed: Long,
    val uri: Uri? = null
)
