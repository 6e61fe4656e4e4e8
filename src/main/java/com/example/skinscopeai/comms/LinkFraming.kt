package com.example.skinscopeai.comms

import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * [Frame]을 바이트 스트림으로 쓰고 읽는 성형(framing) 계층입니다.
 *
 * 와이어 포맷(한 프레임):
 *   [Int: 헤더 길이][헤더 JSON(UTF-8)][Int: 블롭 길이][블롭 바이트]
 * 수신 측은 길이를 보고 정확히 같은 크기만큼 읽어 다시 [Frame]으로 복원합니다.
 */
object LinkFraming {

    /** 헤더(JSON) 최대 크기(1MB). 이를 넘으면 손상된 스트림으로 보고 null을 반환합니다. */
    const val MAX_HEADER = 1 shl 20

    /** 블롭 최대 크기(32MB). */
    const val MAX_BLOB = 32 shl 20

    /** [frame]을 스트림에 기록합니다. 여러 스레드에서의 동시 쓰기를 막기 위해 락을 겁니다. */
    fun write(out: DataOutputStream, frame: Frame) {
        // Locking keeps one frame's length and bytes from interleaving with another writer's on
        // the same stream.
        synchronized(out) {
            val headerBytes = frame.header.toByteArray(Charsets.UTF_8)
            // This is the UTF-8 byte count, not the character count, e.g. "가" is 1 char but 3
            // bytes.
            out.writeInt(headerBytes.size)
            out.write(headerBytes)
            out.writeInt(frame.blob.size)
            // An empty blob writes only its zero length.
            if (frame.blob.isNotEmpty()) out.write(frame.blob)
            out.flush()
        }
    }

    /**
     * 스트림에서 [Frame] 하나를 읽어 반환합니다. 길이를 읽지 못했거나 길이가 범위를
     * 벗어나면 null을 반환합니다.
     */
    fun read(input: DataInputStream): Frame? {
        val headerLen = try {
            input.readInt()
        } catch (_: Throwable) {
            return null // 스트림 종료 또는 읽기 실패
        }
        // A zero length is rejected too.
        if (headerLen !in 1..MAX_HEADER) return null // 스트림 손상

        // This blocks until all bytes arrive; an early end of stream throws rather than returning
        // null.
        val headerBytes = ByteArray(headerLen).also { input.readFully(it) }

        val blobLen = input.readInt()
        // Negative lengths fail this check.
        if (blobLen !in 0..MAX_BLOB) return null // 스트림 손상

        val blob = if (blobLen == 0) Frame.EMPTY else ByteArray(blobLen).also { input.readFully(it) }

        return Frame(String(headerBytes, Charsets.UTF_8), blob)
    }
}
