package com.example.skinscopeai.comms

import com.example.skinscopeai.core.DeviceRole
import com.example.skinscopeai.data.SampleData
import com.example.skinscopeai.model.CaptureMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 콘솔과 원격 카메라 양쪽 UI를 돌려볼 수 있도록 하는 in-process 가짜 링크.
 *
 * 콘솔에서 [LinkMessage.Shutter] / [LinkMessage.Trigger]를 보내면
 * 원격이 모드별 `Status` 업데이트를 보낸 뒤, 샘플 분석 결과와
 * 모드마다 빈 이미지 페이로드로 응답하는 것처럼 시뮬레이션한다.
 */
class LoopbackLink(
    private val scope: CoroutineScope,
) : DeviceLink {

    private val _state = MutableStateFlow(LinkState.IDLE)
    override val state: StateFlow<LinkState> = _state.asStateFlow()

    /**
     * With no replay, messages emitted while nothing collects are dropped; once 32 are buffered
     * for a slow collector, emit suspends.
     */
    private val _incoming = MutableSharedFlow<LinkMessage>(extraBufferCapacity = 32)
    override val incoming: Flow<LinkMessage> = _incoming.asSharedFlow()

    private var role: DeviceRole = DeviceRole.UNSET

    override suspend fun start(role: DeviceRole) {
        this.role = role
        _state.value = LinkState.CONNECTED
        // 원격 카메라가 "켜지기를" 기다리지 않고, 콘솔에서 "발견된" 것처럼 시뮬레이션.
        _incoming.emit(LinkMessage.Hello(role.peer))
    }

    override suspend fun send(message: LinkMessage) {
        // Sends are ignored unless connected, and only the console role gets simulated replies.
        if (_state.value != LinkState.CONNECTED) return
        if (role != DeviceRole.CONSOLE) return // 이 버전은 콘솔이 보낸 메시지만 루프백
        when (message) {
            // Replies run on scope, so send returns before any Status arrives.
            LinkMessage.OpenCamera -> scope.launch {
                _incoming.emit(LinkMessage.Status("원격 카메라 연결 중…", 0f))
            }
            is LinkMessage.Shutter -> scope.launch { simulateCaptureResponse(message.lightModes) }
            is LinkMessage.Trigger -> scope.launch { simulateCaptureResponse(message.lightModes) }
            else -> Unit
        }
    }

    override suspend fun stop() {
        _state.value = LinkState.IDLE
        role = DeviceRole.UNSET
    }

    private suspend fun simulateCaptureResponse(requested: List<CaptureMode>) {
        // An empty request means every CaptureMode.
        val modes = if (requested.isEmpty()) CaptureMode.entries.toList() else requested
        modes.forEachIndexed { i, mode ->
            delay(420)
            // Progress runs 1/n to 1. For 3 modes: 0.33, 0.67, 1.0.
            _incoming.emit(
                LinkMessage.Status(
                    "${mode.displayName} 촬영 중…",
                    (i + 1).toFloat() / modes.size,
                ),
            )
        }
        // For 3 modes the result arrives about 3×420+500+700 = 2460 ms after the request.
        delay(500)
        _incoming.emit(LinkMessage.Status("AI 분석 중…", 1f))
        delay(700)

        // 페이크이므로 이미지는 빈 Frame으로, 결과는 샘플 분석(SampleData)으로 대신한다.
        // The count goes out before the payloads, which carry indexes 0 to count−1.
        _incoming.emit(LinkMessage.ResultMeta(SampleData.sampleAnalysisResult, modes.size))
        modes.forEachIndexed { i, mode ->
            _incoming.emit(LinkMessage.ImagePayload(i, mode, Frame.EMPTY))
        }
    }
}
