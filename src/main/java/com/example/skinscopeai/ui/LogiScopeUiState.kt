/*
 * Holds one immutable snapshot of what the app's screen shows: local capture and analysis, device
 * role and link, remote camera preview and shutter, and app updates. Because it is a data class, a
 * new state is produced with copy(), which replaces only the named fields and keeps the rest. The
 * defaults describe the starting screen: camera disconnected, nothing captured or analysed, role
 * UNSET, Wi-Fi LAN link idle, Korean language, and no update.
 */
package com.example.skinscopeai.ui

import android.graphics.Bitmap
import com.example.skinscopeai.camera.CameraConnectionState
import com.example.skinscopeai.comms.LinkState
import com.example.skinscopeai.core.AppLanguage
import com.example.skinscopeai.core.DeviceRole
import com.example.skinscopeai.core.LinkType
import com.example.skinscopeai.core.UpdateInfo
import com.example.skinscopeai.model.CapturedImage
import com.example.skinscopeai.model.DetectionBox
import com.example.skinscopeai.model.SkinAnalysisResult

/**
 * selectedImageIndex starts at 0 even while capturedImages is empty, so code that reads the
 * selected image must check the list's size first. Nullable fields such as result, remotePreview,
 * linkStatusText and updateErrorText use null to mean there is nothing to show.
 */
data class LogiScopeUiState(
    val cameraState: CameraConnectionState = CameraConnectionState.DISCONNECTED,
    val isCapturing: Boolean = false,
    val captureProgress: Float = 0f,
    val capturedImages: List<CapturedImage> = emptyList(),
    val faceDetections: List<DetectionBox> = emptyList(),
    val selectedImageIndex: Int = 0,
    val isAnalyzing: Boolean = false,
    val analysisProgress: Float = 0f,
    val result: SkinAnalysisResult? = null,

    // ── 역할 / 연결 ───────────────────────────────────
    val role: DeviceRole = DeviceRole.UNSET,
    val linkType: LinkType = LinkType.WIFI_LAN,
    val linkState: LinkState = LinkState.IDLE,
    val linkStatusText: String? = null,
    val language: AppLanguage = AppLanguage.KO,

    // ── 원격 카메라 ───────────────────────────────────
    /** 원격 카메라 미리보기 */
    val remotePreview: Bitmap? = null,
    val remoteSessionActive: Boolean = false,
    /** 원격 스트리밍 중이면 true */
    val isRemoteStreaming: Boolean = false,

    // ── 원격 셔터 ─────────────────────────────────────
    /** 원격 셔터 요청을 받으면 true */
    val remoteShutterRequested: Boolean = false,

    // ── 업데이트 ──────────────────────────────────────
    /** 업데이트 정보 (있을 때만 표시) */
    val updateInfo: UpdateInfo? = null,
    /** 업데이트 다운로드 진행도 */
    val updateProgress: Float = 0f,
    val isDownloadingUpdate: Boolean = false,
    val updateErrorText: String? = null
)
