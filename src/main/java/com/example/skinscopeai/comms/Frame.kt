package com.example.skinscopeai.comms

/**
 * 전송 단위 프레임 = JSON 헤더 1개 + (선택) 바이너리 블롭.
 * 메타데이터와 JPEG 바이트를 함께 묶습니다.
 */
class Frame(
    val header: String,
    val blob: ByteArray = EMPTY,
) {
    /**
     * Shared empty array; LinkFraming.read also returns this instance for zero-length blobs.
     */
    companion object {
        /** 공유되는 빈 배열(바이너리가 없는 메시지용). */
        val EMPTY = ByteArray(0)
    }
}
