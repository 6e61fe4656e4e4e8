package com.example.skinscopeai.comms

import com.example.skinscopeai.core.DeviceRole
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * 두 스마트폰을 이어주는 통신 채널의 공통 계약입니다.
 *
 * 한 폰은 SERVER, 맞은편은 CLIENT로 동작하지만 그 차이는 [start] 때만 나타나고,
 * 이후 송신/수신/상태 관찰은 두 폰에서 대칭입니다. UI 레이어는 실제 링크 구현을
 * 알지 못하며 이 인터페이스만 봅니다.
 */
interface DeviceLink {

    /** 현재 연결 상태. */
    val state: StateFlow<LinkState>

    /** 수신된 메시지 스트림. */
    val incoming: Flow<LinkMessage>

    /**
     * 지정한 [role]로 연결을 시작합니다.
     *  - SERVER: 상대방의 접속을 기다립니다.
     *  - CLIENT: 상대 폰에 접속을 시도합니다.
     */
    suspend fun start(role: DeviceRole)

    /** 메시지를 상대 폰으로 전송합니다. */
    suspend fun send(message: LinkMessage)

    /** 연결을 닫습니다. */
    suspend fun stop()
}
