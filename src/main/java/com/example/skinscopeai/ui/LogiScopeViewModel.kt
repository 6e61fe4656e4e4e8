/*
 * Holds a single UI state flow for a skin-analysis screen and drives everything that changes it.
 * Role, link type and language are saved to their stores and copied into that state. Local photos
 * go through ML Kit face detection and then the on-device analyzer. Between two devices, a
 * DeviceLink carries capture requests, progress, results and downscaled JPEG frames, and incoming
 * messages are routed by the role fixed when the link started. `_uiState`, `incomingImages` and
 * `link` are shared by all paths, and every link action does nothing until `startLink` has set
 * `link`. Update checks and downloads, and PDF reports saved to Downloads, also run here.
 */
package com.example.skinscopeai.ui

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.skinscopeai.analysis.OnDeviceSkinAnalyzer
import com.example.skinscopeai.analysis.SkinAnalyzer
import com.example.skinscopeai.camera.CameraConnectionState
import com.example.skinscopeai.camera.CameraSource
import com.example.skinscopeai.camera.MockCameraSource
import com.example.skinscopeai.comms.DeviceLink
import com.example.skinscopeai.comms.LinkMessage
import com.example.skinscopeai.comms.LinkState
import com.example.skinscopeai.comms.LoopbackLink
import com.example.skinscopeai.comms.WifiDirectLink
import com.example.skinscopeai.comms.WifiLanLink
import com.example.skinscopeai.core.AppLanguage
import com.example.skinscopeai.core.DeviceRole
import com.example.skinscopeai.core.LanguageStore
import com.example.skinscopeai.core.LinkType
import com.example.skinscopeai.core.RoleStore
import com.example.skinscopeai.core.UpdateManager
import com.example.skinscopeai.data.SampleData
import com.example.skinscopeai.model.CaptureMode
import com.example.skinscopeai.model.CapturedImage
import com.example.skinscopeai.model.DetectionBox
import com.example.skinscopeai.model.SkinAnalysisResult
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class LogiScopeViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * `createCameraSource` ignores its argument and returns a MockCameraSource, so `capture()` and
     * the Trigger branch of `onCaptureMessage` both read from that source.
     */
    private val camera: CameraSource = createCameraSource(app)
    /**
     * One analyzer instance serves `analyze()`, the Trigger branch and `onRemotePhotoCaptured`,
     * each passing it the image list and at most one face box.
     */
    private val analyzer: SkinAnalyzer = OnDeviceSkinAnalyzer(app)

    /** 기기 역할(촬영/콘솔)과 링크 종류 저장소. */
    val roleStore = RoleStore(app)

    /** 사용자가 고른 앱 표시 언어 저장소. */
    val languageStore = LanguageStore(app)

    /**
     * `updateCheck` keeps the running check's Job so `checkForAppUpdate` can tell whether a check
     * is still active.
     */
    private val updateManager = UpdateManager(app)
    private var updateCheck: Job? = null

    /** 콘솔이 원격 기기에서 받아 모은 이미지. */
    private val incomingImages = mutableListOf<CapturedImage>()

    /**
     * The state starts from the values the stores hold at construction. Every method here changes
     * it through `update {}`, which reapplies the copy if another writer got in first, so
     * concurrent progress callbacks do not lose each other's fields.
     */
    internal val _uiState = MutableStateFlow(
        LogiScopeUiState(
            role = roleStore.role.value,
            linkType = roleStore.linkType.value,
            language = languageStore.language.value,
        ),
    )
    val uiState: StateFlow<LogiScopeUiState> = _uiState.asStateFlow()

    private fun createCameraSource(app: Application): CameraSource = MockCameraSource()

    /** 기기 역할 설정 — RoleStore 에 저장하고 uiState 에 반영. */
    fun setRole(role: DeviceRole) {
        // `startLink` reads the role from `roleStore`, not from `uiState`, so both must be written
        // for the next link to use the new role.
        roleStore.setRole(role)
        _uiState.update { it.copy(role = role) }
    }

    fun setOnboardingCompleted(completed: Boolean) {
        // The onboarding flag goes only to `RoleStore`; `uiState` carries no copy of it.
        roleStore.setOnboardingCompleted(completed)
    }

    /** 앱 표시 언어 변경 — LanguageStore 에 영속, uiState 에 반영. */
    fun setLanguage(lang: AppLanguage) {
        languageStore.setLanguage(lang)
        _uiState.update { it.copy(language = lang) }
    }

    fun setLinkType(type: LinkType) {
        // The new type applies at the next `startLink`; a link that is already running keeps its
        // transport.
        roleStore.setLinkType(type)
        _uiState.update { it.copy(linkType = type) }
    }

    /**
     * The index is stored as given, with no range check against `capturedImages`.
     */
    fun selectImage(index: Int) = _uiState.update { it.copy(selectedImageIndex = index) }

    fun reset() {
        // Clearing the buffer means the next ImagePayload starts a new image list instead of
        // appending to the old one. The link itself stays open.
        incomingImages.clear()
        _uiState.update {
            // Keeps role, link type (as stored), link state and language. Everything else reverts to
            // the LogiScopeUiState defaults.
            LogiScopeUiState(role = it.role, linkType = it.linkType, linkState = it.linkState, language = it.language)
        }
    }

    fun checkForAppUpdate() {
        val state = _uiState.value
        // A new check is skipped while one is still running, while an update is already on offer,
        // or while a download is in progress. After `dismissUpdateDialog` clears `updateInfo`, a
        // later call can check again.
        if (updateCheck?.isActive == true || state.updateInfo != null || state.isDownloadingUpdate) return
        updateCheck = viewModelScope.launch {
            val info = updateManager.checkForUpdate(
                currentVersionCode(),
                currentVersionName(),
            )
            // A null answer leaves the state unchanged, so no dialog appears.
            if (info != null) {
                _uiState.update { it.copy(updateInfo = info) }
            }
        }
    }

    fun downloadAndInstallUpdate() {
        // A download needs an offered update; repeat calls during a download return here.
        val info = _uiState.value.updateInfo ?: return
        if (_uiState.value.isDownloadingUpdate) return

        // The flag is set before the coroutine starts, so a second tap arriving before the
        // download begins is stopped by the check above.
        _uiState.update {
            it.copy(
                isDownloadingUpdate = true,
                updateProgress = 0f,
                updateErrorText = null,
            )
        }

        viewModelScope.launch {
            runCatching {
                // Each progress value reported by the download is written straight into
                // `updateProgress`.
                updateManager.downloadApk(info.apkUrl) { progress ->
                    _uiState.update { it.copy(updateProgress = progress) }
                }
            }.onSuccess { apk ->
                _uiState.update { it.copy(isDownloadingUpdate = false, updateProgress = 1f) }
                updateManager.installApk(apk)
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isDownloadingUpdate = false,
                        updateErrorText = error.localizedMessage ?: "다운로드 실패",
                    )
                }
            }
        }
    }

    fun dismissUpdateDialog() {
        _uiState.update {
            // `isDownloadingUpdate` is not touched here, so a running download carries on after
            // the dialog is closed.
            it.copy(
                updateInfo = null,
                updateErrorText = null,
            )
        }
    }

    /**
     * On API 28 and above, `toInt()` keeps the low 32 bits of `longVersionCode`, which is the
     * plain `versionCode` when no major version is set. Any failure of the lookup gives 0.
     */
    private fun currentVersionCode(): Int = runCatching {
        val packageInfo = getApplication<Application>().packageManager
            .getPackageInfo(getApplication<Application>().packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode
        }
    }.getOrDefault(0)

    /**
     * A missing version name or a failed lookup both give "1.0".
     */
    private fun currentVersionName(): String = runCatching {
        getApplication<Application>().packageManager
            .getPackageInfo(getApplication<Application>().packageName, 0).versionName ?: "1.0"
    }.getOrDefault("1.0")

    // ───────────────────── 촬영 / 전송 ─────────────────────

    /** 버튼 트리거 → 로컬 카메라로 촬영 */
    fun capture() {
        // Only one local capture runs at a time, judged by the `isCapturing` flag.
        if (_uiState.value.isCapturing) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(isCapturing = true, captureProgress = 0f)
            }
            // The camera connects only when it is not already connected, and its new state is then
            // copied into `uiState`.
            if (camera.connectionState.value != CameraConnectionState.CONNECTED) {
                camera.connect()
                _uiState.update { it.copy(cameraState = camera.connectionState.value) }
            }

            val images = camera.capture { p ->
                _uiState.update { it.copy(captureProgress = p) }
            }
            // The first image is selected, and the progress bar is set to full, whatever the last
            // reported value was.
            _uiState.update {
                it.copy(
                    isCapturing = false,
                    captureProgress = 1f,
                    capturedImages = images,
                    selectedImageIndex = 0,
                )
            }
        }
    }

    fun acceptCapturedPhoto(context: Context, photoUri: Uri) {
        viewModelScope.launch {
            val detected = detectFaces(context, photoUri)
            // One photo is spread across every CaptureMode, and all entries share the same uri.
            // The seed comes from `SampleData.captureSet` at the same index, falling back to the
            // index itself. For example, with two sample entries and four modes, images 2 and 3
            // get seeds 2L and 3L. This path does not start analysis.
            val images = CaptureMode.entries.mapIndexed { i, mode ->
                CapturedImage(i, mode, SampleData.captureSet.getOrNull(i)?.seed ?: i.toLong(), photoUri)
            }
            _uiState.update {
                it.copy(
                    isCapturing = false,
                    captureProgress = 1f,
                    capturedImages = images,
                    faceDetections = detected,
                    selectedImageIndex = 0,
                )
            }
        }
    }

    fun analyzeRegulaCapture(context: Context, whiteUri: Uri, uvUri: Uri) {
        viewModelScope.launch {
            // Faces are detected only on the white-light photo. It backs the first three modes,
            // and the UV photo backs the fourth.
            val detected = detectFaces(context, whiteUri)
            val images = listOf(
                CapturedImage(0, CaptureMode.NORMAL, 11L, whiteUri),
                CapturedImage(1, CaptureMode.POLARIZED, 23L, whiteUri),
                CapturedImage(2, CaptureMode.IR, 37L, whiteUri),
                CapturedImage(3, CaptureMode.UV, 53L, uvUri),
            )
            _uiState.update {
                it.copy(
                    capturedImages = images,
                    faceDetections = detected,
                    selectedImageIndex = 0,
                )
            }
            // `analyze()` is called after the state update, so it sees these four images. If an
            // analysis is already running, it returns without starting another.
            analyze()
        }
    }

    /** 촬영된 이미지로 AI 분석. */
    fun analyze() {
        val images = _uiState.value.capturedImages
        // Nothing happens when there are no images or an analysis is already running.
        if (images.isEmpty() || _uiState.value.isAnalyzing) return
        viewModelScope.launch {
            // The previous result is cleared so the screen does not show stale data while the new
            // analysis runs.
            _uiState.update { it.copy(isAnalyzing = true, analysisProgress = 0f, result = null) }
            // Only the first detected face, or null if there is none, is handed to the analyzer.
            val face = _uiState.value.faceDetections.firstOrNull()
            val result = analyzer.analyze(images, face) { p ->
                _uiState.update { it.copy(analysisProgress = p) }
            }
            // Detections from the result replace the face boxes only when the result has some;
            // otherwise the earlier ML Kit boxes stay.
            _uiState.update {
                it.copy(
                    isAnalyzing = false,
                    analysisProgress = 1f,
                    result = result,
                    faceDetections = result.detections.ifEmpty { it.faceDetections },
                )
            }
        }
    }

    suspend fun detectFaces(context: Context, photoUri: Uri): List<DetectionBox> {
        // A photo that cannot be opened yields an empty list before any detector is created.
        val image = runCatching { InputImage.fromFilePath(context, photoUri) }.getOrNull()
            ?: return emptyList()
        val options = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .enableTracking()
            .build()
        val detector = FaceDetection.getClient(options)
        // Success and failure each resume the coroutine once, so a failed detection gives an empty
        // list rather than an exception.
        return suspendCancellableCoroutine { continuation ->
            detector.process(image)
                .addOnSuccessListener { faces ->
                    val imageWidth = image.width.toFloat()
                    val imageHeight = image.height.toFloat()
                    val boxes = faces.mapIndexed { faceIndex, face ->
                        val bounds = face.boundingBox
                        // Pixel bounds become fractions of the image size, clamped to 0..1, and
                        // width and height are kept at least 0.02. For example, in a 1000×800
                        // image a box (-50, 100, 300, 500) gives left 0, top 0.125, width 0.3 and
                        // height 0.5. A box lying wholly past the right edge gives left 1 and a
                        // width of 0.02.
                        val left = (bounds.left / imageWidth).coerceIn(0f, 1f)
                        val top = (bounds.top / imageHeight).coerceIn(0f, 1f)
                        val right = (bounds.right / imageWidth).coerceIn(0f, 1f)
                        val bottom = (bounds.bottom / imageHeight).coerceIn(0f, 1f)
                        DetectionBox(
                            left = left,
                            top = top,
                            width = (right - left).coerceIn(0.02f, 1f),
                            height = (bottom - top).coerceIn(0.02f, 1f),
                        )
                    }
                    continuation.resume(boxes)
                }
                .addOnFailureListener {
                    continuation.resume(emptyList())
                }
                // The detector is made for this one photo and released once it has answered.
                .addOnCompleteListener { detector.close() }
        }
    }

    // ───────────────────── 링크 생명주기 ─────────────────────

    private var link: DeviceLink? = null

    /** 역할에 맞는 링크를 열고, 메시지를 라우팅한다. */
    fun startLink(loopback: Boolean = false) {
        // Only one live link at a time; one that has dropped to IDLE or failed is stopped and replaced.
        link?.let { if (it.state.value != LinkState.IDLE && it.state.value != LinkState.ERROR) return else stopLink() }
        // No link is created until a role has been chosen.
        val role = roleStore.role.value
        if (role == DeviceRole.UNSET) return

        // A loopback request takes precedence over the stored link type; otherwise Wi-Fi Direct is
        // used only when selected, and LAN in every other case.
        val newLink: DeviceLink = when {
            loopback -> LoopbackLink(viewModelScope)
            roleStore.linkType.value == LinkType.WIFI_DIRECT -> WifiDirectLink(getApplication(), viewModelScope)
            else -> WifiLanLink(getApplication(), viewModelScope)
        }
        // `link` is set before the collectors start, so the handlers that read `link` find this
        // instance.
        link = newLink

        viewModelScope.launch { collectLinkStates(this@LogiScopeViewModel, newLink) }
        // The role is captured once here, so a later `setRole` does not change how this link's
        // messages are routed.
        viewModelScope.launch { collectIncomingMessages(this@LogiScopeViewModel, newLink, role) }

        viewModelScope.launch {
            // Starting runs in its own coroutine, after both collectors have been launched.
            startDeviceLink(newLink, role)
        }
    }

    fun stopLink() {
        val currentLink = link ?: return
        // The field is cleared first, so any action called afterwards returns early; the stopping
        // itself runs in a coroutine through the overload that takes the link.
        link = null
        viewModelScope.launch { stopLink(currentLink) }
    }

    // ───────── 콘솔 쪽 액션 ─────────

    fun triggerRemoteCapture() {
        val currentLink = link ?: return
        // The buffer and the shown images are cleared before the request goes out, so the replies
        // build a new list from scratch.
        incomingImages.clear()
        _uiState.update {
            it.copy(
                isCapturing = true,
                captureProgress = 0f,
                capturedImages = emptyList(),
                result = null,
                linkStatusText = "촬영 요청 전송…",
            )
        }
        viewModelScope.launch { triggerRemoteCapture(currentLink) }
    }

    /** 원격 카메라 세션 시작 — 촬영 기기에 카메라를 열도록 요청한다. */
    fun startRemoteSession() {
        val currentLink = link ?: return
        // The session is marked active locally before the OpenCamera message is sent, without
        // waiting for any reply.
        _uiState.update { it.copy(linkStatusText = "원격 카메라 연결 중…", remoteSessionActive = true) }
        viewModelScope.launch { currentLink.send(LinkMessage.OpenCamera) }
    }

    fun remoteShutter() {
        val currentLink = link ?: return
        // Old images and the old result are cleared before the shutter message, so payloads that
        // follow replace them.
        incomingImages.clear()
        _uiState.update { it.copy(capturedImages = emptyList(), result = null) }
        viewModelScope.launch { sendShutter(currentLink) }
    }

    /** 원격 카메라 세션 종료. */
    fun endRemoteSession() {
        val currentLink = link ?: return
        _uiState.update {
            it.copy(remoteSessionActive = false, isRemoteStreaming = false, remotePreview = null)
        }
        viewModelScope.launch { currentLink.send(LinkMessage.StopCamera) }
    }

    /** 원격 스트리밍 화면을 벗어날 때 스트림을 멈춘다 — 상태만 정리하고 링크는 유지한다. */
    fun stopRemoteStreaming() {
        // Only the flag changes; the session stays active and no message is sent.
        _uiState.update { it.copy(isRemoteStreaming = false) }
    }

    /** 촬영 기기 쪽: 미리보기 프레임을 콘솔로 전송한다. */
    fun sendRemotePreviewFrame(jpeg: ByteArray) {
        val currentLink = link ?: return
        // Each frame is sent from its own coroutine.
        viewModelScope.launch { currentLink.send(LinkMessage.PreviewFrame(jpeg)) }
    }

    /** 콘솔이 보낸 셔터 요청을 처리했음을 표시한다. */
    fun consumeRemoteShutter() {
        _uiState.update { it.copy(remoteShutterRequested = false) }
    }

    // ───────── 수신 라우팅 ─────────

    internal suspend fun handleIncoming(role: DeviceRole, message: LinkMessage) {
        // A link started with the UNSET role is never created, so the UNSET branch only guards the
        // `when`.
        when (role) {
            DeviceRole.CONSOLE -> onConsoleMessage(message)
            DeviceRole.CAPTURE -> onCaptureMessage(message)
            DeviceRole.UNSET -> Unit
        }
    }

    /**
     * On the console, Status progress below 1 means a capture is still running. For example, 0.6
     * keeps `isCapturing` true, and 1 clears it. ResultMeta replaces the face boxes wholesale,
     * even with an empty list.
     */
    private fun onConsoleMessage(message: LinkMessage) = when (message) {
        is LinkMessage.Status -> _uiState.update {
            it.copy(
                isCapturing = message.progress < 1f,
                captureProgress = message.progress,
                linkStatusText = message.text,
            )
        }
        is LinkMessage.ResultMeta -> _uiState.update {
            it.copy(result = message.result, faceDetections = message.result.detections)
        }
        is LinkMessage.ImagePayload -> {
            // Payloads are appended in arrival order and the newest one is selected; the third
            // payload, for example, selects index 2.
            incomingImages += payloadToImage(message)
            _uiState.update {
                it.copy(
                    capturedImages = incomingImages.toList(),
                    selectedImageIndex = (incomingImages.size - 1).coerceAtLeast(0),
                )
            }
        }
        is LinkMessage.PreviewFrame -> {
            // 원격 카메라의 라이브 프레임 — 디코딩해 콘솔 화면에 표시한다.
            val bmp = if (message.bytes.isNotEmpty()) {
                runCatching { BitmapFactory.decodeByteArray(message.bytes, 0, message.bytes.size) }.getOrNull()
            } else null
            // An empty or undecodable frame keeps the previous bitmap but still marks the stream
            // as live.
            _uiState.update { it.copy(isRemoteStreaming = true, remotePreview = bmp ?: it.remotePreview) }
        }
        else -> Unit
    }

    private suspend fun onCaptureMessage(message: LinkMessage) {
        // Messages that arrive after `stopLink` has cleared `link` are dropped.
        val currentLink = link ?: return
        when (message) {
            LinkMessage.OpenCamera -> {
                // 콘솔이 원격 카메라 세션을 시작했다.
                _uiState.update { it.copy(remoteSessionActive = true) }
            }
            LinkMessage.StopCamera -> {
                _uiState.update { it.copy(remoteSessionActive = false, isRemoteStreaming = false) }
            }
            is LinkMessage.Shutter -> {
                // 콘솔이 셔터를 눌렀다 — 화면이 촬영하도록 표시한다.
                _uiState.update { it.copy(remoteShutterRequested = true) }
            }
            is LinkMessage.Trigger -> {
                // The reply order matters: ResultMeta sets the console's result, each ImagePayload
                // adds an image, and the closing Status at 1 clears the console's `isCapturing`.
                _uiState.update { it.copy(isCapturing = true, captureProgress = 0f) }
                val images = camera.capture { p ->
                    _uiState.update { it.copy(captureProgress = p) }
                    // Each progress tick is sent from its own coroutine, so the capture callback
                    // never suspends.
                    viewModelScope.launch { sendCaptureStatus(currentLink, p) }
                }
                // 로컬 미리보기용
                _uiState.update { it.copy(capturedImages = images, isCapturing = false) }
                // 분석 후 결과/이미지를 콘솔로 전송
                currentLink.send(LinkMessage.Status("AI 분석 중…", 0.6f))
                // This path runs no face detection; it uses whatever boxes the state already
                // holds.
                val face = _uiState.value.faceDetections.firstOrNull()
                val result = analyzer.analyze(images, face) { p ->
                    _uiState.update { it.copy(isAnalyzing = true, analysisProgress = p) }
                }
                _uiState.update { it.copy(result = result, isAnalyzing = false) }
                // The image count is sent with the result, ahead of the images themselves.
                currentLink.send(LinkMessage.ResultMeta(result, images.size))
                images.forEachIndexed { i, img ->
                    currentLink.send(LinkMessage.ImagePayload(i, img.mode, frameBytes(img)))
                }
                currentLink.send(LinkMessage.Status("✓ 결과 전송 완료", 1f))
            }
            else -> Unit
        }
    }

    /**
     * 촬영 기기에서 사진을 [photoUri]에 저장한 뒤 호출된다. 로컬 분석 흐름과 같이 처리하고,
     * 링크로 콘솔에 결과/이미지를 전송한다.
     */
    fun onRemotePhotoCaptured(context: Context, photoUri: Uri) {
        val currentLink = link ?: return
        viewModelScope.launch {
            // 사진에서 얼굴을 감지해 분석 기준 박스로 쓴다.
            val detected = detectFaces(context, photoUri)
            // The images are built in the same way as in `acceptCapturedPhoto`, followed by the
            // same send sequence as the Trigger branch, using the face just detected.
            val images = CaptureMode.entries.mapIndexed { i, mode ->
                CapturedImage(i, mode, SampleData.captureSet.getOrNull(i)?.seed ?: i.toLong(), photoUri)
            }
            _uiState.update {
                it.copy(
                    capturedImages = images,
                    faceDetections = detected,
                )
            }
            currentLink.send(LinkMessage.Status("AI 분석 중…", 0.6f))
            val face = detected.firstOrNull()
            val result = analyzer.analyze(images, face) { p ->
                _uiState.update { it.copy(isAnalyzing = true, analysisProgress = p) }
            }
            _uiState.update { it.copy(result = result, isAnalyzing = false) }
            currentLink.send(LinkMessage.ResultMeta(result, images.size))
            images.forEachIndexed { i, img ->
                currentLink.send(LinkMessage.ImagePayload(i, img.mode, frameBytes(img)))
            }
            currentLink.send(LinkMessage.Status("✓ 결과 전송 완료", 1f))
        }
    }

    // ───────────────────── 이미지 대용량 전송 최적화 ─────────────────────

    companion object {
        /** PDF 리포트 A4 용지 규격(pt). */
        private const val A4_WIDTH = 595
        /**
         * 595 × 842 pt is A4 at 72 points per inch.
         */
        private const val A4_HEIGHT = 842

        /** PDF 요약 문단의 한 줄 글자 수. */
        private const val SUMMARY_CHARS_PER_LINE = 42

        /** 전송용 다운스케일 — 긴 변 픽셀 상한. 클수록 세밀, 작을수록 가벼움. */
        const val TRANSFER_IMAGE_MAX_SIDE = 1280

        /** 전송용 JPEG 품질 % — 낮을수록 용량↓ 품질↓. */
        const val TRANSFER_JPEG_QUALITY = 82

        /** BLE 카메라 사용 여부. */
        const val USE_BLE_CAMERA = false
    }

    /**
     * 원본 사진을 콘솔 전송용으로 가볍게 변환한 JPEG 바이트를 만든다.
     *
     * 전송 전 `BitmapFactory` 를 `inSampleSize` 로 축소 디코딩해 긴 변이
     * `TRANSFER_IMAGE_MAX_SIDE` 이하가 되게 하고, `TRANSFER_JPEG_QUALITY` JPEG 로 압축한다.
     *
     * [CapturedImage.uri] 가 없으면 빈 배열을 반환한다.
     * 디코딩 실패 시에도 예외 대신 빈 배열을 반환해 전송 전체가 멎지 않게 한다.
     */
    fun frameBytes(frame: CapturedImage): ByteArray {
        val uri = frame.uri ?: return ByteArray(0)
        // Any failure is caught here, including a uri that cannot be opened, not only a failed
        // decode.
        return runCatching { compressedFrameBytes(uri) }.getOrElse { ByteArray(0) }
    }

    /** [uri] 이미지를 축소 디코딩 → JPEG 압축해 바이트로 반환한다. */
    private fun compressedFrameBytes(uri: Uri): ByteArray {
        val resolver = getApplication<Application>().contentResolver

        // 1) 헤더만 읽어 원본 크기를 파악한다(픽셀을 디코딩하지 않아 메모리를 쓰지 않음).
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The stream is opened twice because decoding the bounds consumes the first one.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }

        // 2) 긴 변이 상한 이하가 되도록 2의 거듭제곱 inSampleSize 를 정한다.
        val sampleOptions = BitmapFactory.Options().apply {
            // When the bounds are unknown, `inSampleSize` keeps its default of 1 and the image is
            // decoded at full size.
            if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                val longSide = maxOf(bounds.outWidth, bounds.outHeight)
                var sample = 1
                // Integer halving continues until the long side fits. For example, 4032 gives 2016
                // at 2 and 1008 at 4, so the sample is 4 and a 4032×3024 photo decodes to about
                // 1008×756.
                while (longSide / sample > TRANSFER_IMAGE_MAX_SIDE) sample *= 2
                inSampleSize = sample
            }
        }

        // A stream that cannot be opened, or a decode that fails, gives an empty array.
        val scaled = resolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, sampleOptions)
        } ?: return ByteArray(0)

        // 3) JPEG 로 손실 압축한다. 디코딩한 비트맵은 더 쓰지 않으므로 즉시 회수한다.
        return ByteArrayOutputStream().use { out ->
            scaled.compress(Bitmap.CompressFormat.JPEG, TRANSFER_JPEG_QUALITY, out)
            // The compressed bytes are already in `out`, so the bitmap can be recycled before they
            // are copied out.
            scaled.recycle()
            out.toByteArray()
        }
    }

    private fun payloadToImage(payload: LinkMessage.ImagePayload): CapturedImage {
        // The seed uses the same lookup as the local capture paths, keyed by the payload index.
        val seed = SampleData.captureSet.getOrNull(payload.index)?.seed ?: payload.index.toLong()
        val frameUri = if (payload.bytes.isEmpty()) null else runCatching {
            // The file name depends only on index and mode, so a later payload with the same pair
            // overwrites the earlier file. Empty bytes, or a failed write, leave the uri null.
            val file = File(getApplication<Application>().cacheDir, "frame_${payload.index}_${payload.mode.name}.jpg")
            FileOutputStream(file).use { it.write(payload.bytes) }
            Uri.fromFile(file)
        }.getOrNull()
        return CapturedImage(payload.index, payload.mode, seed, frameUri)
    }

    // ───────────────────── 리포트 다운로드 (PDF 생성) ─────────────────────

    fun downloadPdfReport(context: Context, result: SkinAnalysisResult) {
        val pdfDocument = PdfDocument()
        // The `finally` closes the document on every exit, including exceptions other than
        // IOException.
        try {
            // A4 용지 규격 (595 x 842 pt)
            val pageInfo = PdfDocument.PageInfo.Builder(A4_WIDTH, A4_HEIGHT, 1).create()
            val page = pdfDocument.startPage(pageInfo)
            val canvas = page.canvas

            val paint = Paint()

            // Everything is drawn on a single page, and `currentY` only moves downward as each
            // block is placed.
            var currentY = 60f

            // 1. 헤더
            paint.color = android.graphics.Color.BLACK
            paint.textSize = 24f
            paint.isFakeBoldText = true
            canvas.drawText("SKIN CHECK AI 피부 분석 보고서", 40f, currentY, paint)
            
            currentY += 25f
            paint.textSize = 10f
            paint.isFakeBoldText = false
            paint.color = android.graphics.Color.GRAY
            // The issue time is the current time, formatted with the Korean locale.
            val issueDate = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA).format(Date())
            canvas.drawText("SKIN CHECK 온디바이스 AI 분석 | 일시: $issueDate", 40f, currentY, paint)

            // 디바이더
            currentY += 15f
            paint.color = android.graphics.Color.LTGRAY
            canvas.drawLine(40f, currentY, 555f, currentY, paint)

            // 2. 종합 진단 요약
            currentY += 30f
            paint.color = android.graphics.Color.BLACK
            paint.textSize = 15f
            paint.isFakeBoldText = true
            canvas.drawText("1. 종합 진단 요약", 40f, currentY, paint)

            currentY += 30f
            paint.textSize = 11f
            paint.isFakeBoldText = false
            paint.color = android.graphics.Color.DKGRAY
            
            // 긴 텍스트를 직접 줄바꿈하여 PDF에 배치 (42자 단위)
            val summary = result.summary
            var start = 0
            // Lines are cut by character count, not by drawn width. For example, a 100-character
            // summary gives lines of 42, 42 and 16 characters and moves `currentY` down 60. An
            // empty summary draws no line.
            while (start < summary.length) {
                val end = minOf(start + SUMMARY_CHARS_PER_LINE, summary.length)
                val sub = summary.substring(start, end)
                canvas.drawText(sub, 40f, currentY, paint)
                currentY += 20f
                start = end
            }

            currentY += 10f
            paint.color = android.graphics.Color.LTGRAY
            canvas.drawLine(40f, currentY, 555f, currentY, paint)

            // 3. 상세 진단 지표 (Metric Table)
            currentY += 30f
            paint.color = android.graphics.Color.BLACK
            paint.textSize = 15f
            paint.isFakeBoldText = true
            canvas.drawText("2. 상세 진단 지표", 40f, currentY, paint)

            currentY += 25f
            paint.textSize = 11f
            paint.isFakeBoldText = false
            // Each metric takes one 20 pt line.
            result.metrics.forEach { metric ->
                canvas.drawText("- ${metric.label}: ${metric.value}점 (${metric.statusText})", 50f, currentY, paint)
                currentY += 20f
            }

            currentY += 10f
            paint.color = android.graphics.Color.LTGRAY
            canvas.drawLine(40f, currentY, 555f, currentY, paint)

            // 4. 홈케어 솔루션
            currentY += 30f
            paint.color = android.graphics.Color.BLACK
            paint.textSize = 15f
            paint.isFakeBoldText = true
            canvas.drawText("3. 전문 홈케어 제안", 40f, currentY, paint)

            currentY += 25f
            paint.textSize = 11f
            paint.isFakeBoldText = false
            paint.color = android.graphics.Color.DKGRAY
            // Each solution takes 40 pt: a title line, then a description line.
            result.solutions.forEach { solution ->
                canvas.drawText("• ${solution.title}", 50f, currentY, paint)
                currentY += 18f
                canvas.drawText("  : ${solution.description}", 50f, currentY, paint)
                currentY += 22f
            }

            // The page must be finished before `writeTo` is called.
            pdfDocument.finishPage(page)

            // 5. PDF 파일로 직접 저장 및 Downloads 다운로드
            val fileName = "SKIN_CHECK_Report_${System.currentTimeMillis()}.pdf"
            try {
                // From API 29 the file goes into the shared Downloads collection. It stays pending
                // while being written and is then made visible.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val resolver = context.contentResolver
                    val contentValues = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                    val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                        ?: throw IOException("다운로드 파일을 생성할 수 없습니다.")
                    // A write that fails removes its pending entry before the failure is reported.
                    runCatching {
                        val outputStream = resolver.openOutputStream(uri)
                            ?: throw IOException("다운로드 파일을 열 수 없습니다.")
                        outputStream.use { pdfDocument.writeTo(it) }
                    }.onFailure { resolver.delete(uri, null, null) }.getOrThrow()
                    // The values are cleared so the update changes only `IS_PENDING`.
                    contentValues.clear()
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(uri, contentValues, null, null)
                } else {
                    // Below API 29 the file goes into the app's own external Downloads folder.
                    // `getExternalFilesDir` returns null when that storage is not available.
                    val downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                        ?: throw IOException("다운로드 폴더를 찾을 수 없습니다.")
                    val outFile = File(downloadsDir, fileName)
                    FileOutputStream(outFile).use { pdfDocument.writeTo(it) }
                }
                Toast.makeText(context, "PDF 리포트가 다운로드되었습니다:\n$fileName", Toast.LENGTH_LONG).show()
            } catch (e: IOException) {
                e.printStackTrace()
                Toast.makeText(context, "PDF 다운로드 실패: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
            }

        } finally {
            pdfDocument.close()
        }
    }
}
