package com.example.skinscopeai.microscope

import android.content.Context
import android.graphics.Bitmap
import com.example.skinscopeai.core.MicroscopeLink
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 링크와 무관한 디지털 현미경 소스. USB / Wi-Fi ([WifiMicroscope]) 구현이 이 계약을 따르고,
 * [MicroscopeLink] 설정에 따라 [get] 이 구현체를 고른다.
 */
interface Microscope {

    /** 현미경 연결 상태. */
    val state: StateFlow<MicroscopeState>

    /** 연결된 장치가 있으면 `true`. */
    val linked: StateFlow<Boolean>

    /** 최신 현미경 프레임(RGB [Bitmap]). */
    val frame: StateFlow<Bitmap?>

    /** 촬영 요청마다 한 번 방출된다. */
    val shutter: SharedFlow<Unit>

    /**
     * Returns nothing; progress and failure are observed through state.
     */
    fun connect()
    fun disconnect()

    /** 라이브 스트림을 멈춘다. */
    fun pause()

    /** 캡처 결과 이미지를 반환한다. */
    fun capture(): Bitmap?

    companion object {
        /** 현재 설정된 링크에 매칭된 구현체를 돌려준다. */
        fun get(context: Context, link: MicroscopeLink): Microscope = when (link) {
            // The when has no else branch, so a new MicroscopeLink value fails compilation until
            // it is mapped here.
            MicroscopeLink.USB -> UsbMicroscope.get(context)
            MicroscopeLink.WIFI -> WifiMicroscope.get(context)
        }
    }
}
