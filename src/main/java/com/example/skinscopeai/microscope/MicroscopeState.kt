package com.example.skinscopeai.microscope

// 현미경 연결 상태 — Idle / Connecting / Streaming(프로토콜, 해상도) / Failed.
sealed interface MicroscopeState {
    /** 연결되지 않은 상태. */
    data object Idle : MicroscopeState

    /** 연결 진행 중. */
    data class Connecting(val message: String) : MicroscopeState

    /** 연결 실패; [message] 에 사유가 담긴다. */
    data class Failed(val message: String) : MicroscopeState

    /** 라이브 전송 중. */
    data class Streaming(val protocol: String, val width: Int, val height: Int) : MicroscopeState
}
