/*
 * Compose helpers for choosing, connecting and showing a microscope video source next to the phone
 * camera. rememberMicroscope reads the configured link from MicroscopeStore, obtains the matching
 * Microscope and builds a connect action for it. For USB that action first makes sure CAMERA is
 * granted; for WiFi it goes through rememberLinkPermission. MicroscopeView draws a device's state
 * and latest frame, SourceChips switches between phone and microscope, and MicroscopeLinkRow uses
 * a handle to run a short probe connect that pauses the device once streaming starts.
 * saveMicroscopeFrame and releasePhoneCamera are standalone helpers that only need a Context.
 */
package com.example.skinscopeai.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.skinscopeai.comms.rememberLinkPermission
import com.example.skinscopeai.core.MicroscopeLink
import com.example.skinscopeai.core.MicroscopeStore
import com.example.skinscopeai.core.RemoteLog
import com.example.skinscopeai.microscope.Microscope
import com.example.skinscopeai.microscope.MicroscopeState
import com.example.skinscopeai.ui.theme.accentHighlight
import com.example.skinscopeai.ui.theme.brandNude
import com.example.skinscopeai.ui.theme.cardSurface
import com.example.skinscopeai.ui.theme.detectionGreen
import com.example.skinscopeai.ui.theme.errorCoral
import com.example.skinscopeai.ui.theme.outlineSoft
import com.example.skinscopeai.ui.theme.surfaceSoft
import com.example.skinscopeai.ui.theme.textDark
import com.example.skinscopeai.ui.theme.textMuted
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Obtain the microscope bound to the app's configured [MicroscopeLink] (read live from [MicroscopeStore]).
 * USB connect also requests CAMERA; WiFi never does.
 */
@Composable
fun rememberMicroscope(): MicroscopeHandle {
    val ctx = LocalContext.current
    // The store is remembered without a key, so it is created once per call site with the first
    // composition's context, and later link changes arrive only through its flow.
    val store = remember { MicroscopeStore(ctx) }
    val link by store.link.collectAsState()
    // Re-acquire whenever the link changes.
    val microscope = remember(link) { Microscope.get(ctx, link) }

    val wifiConnect = rememberLinkPermission { microscope.connect() }
    // The result callback connects only when permission is granted; a denial is logged and leaves
    // the microscope state untouched, so the card or view keeps offering its connect button.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        RemoteLog.log("microscope", "CAMERA permission for USB microscope granted=$granted")
        if (granted) microscope.connect()
    }
    // When CAMERA is already granted this connects directly, so the system dialog appears only the
    // first time or after a denial.
    val usbConnect: () -> Unit = {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            microscope.connect()
        else
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }
    // A when expression over the enum must be exhaustive, so a new MicroscopeLink value will not
    // compile until it gets its own connect branch here.
    val connect = when (link) {
        MicroscopeLink.WIFI -> wifiConnect
        MicroscopeLink.USB -> usbConnect
    }
    return MicroscopeHandle(link, microscope, connect)
}

/**
 * Unbinds all CameraX use cases so the phone camera is released.
 */
fun releasePhoneCamera(context: Context) {
    // getInstance returns a future, so this function returns before unbinding happens. The
    // listener then runs on the main thread once the provider is ready, and runCatching drops any
    // failure without notifying the caller.
    val providerFuture = ProcessCameraProvider.getInstance(context)
    providerFuture.addListener(
        { runCatching { providerFuture.get().unbindAll() } },
        ContextCompat.getMainExecutor(context),
    )
}

/**
 * Save the microscope's latest frame to the cache dir as a JPEG and return its file URI, or null when
 * there is no frame or saving fails.
 */
suspend fun saveMicroscopeFrame(context: Context, microscope: Microscope): Uri? = withContext(Dispatchers.IO) {
    // If capture yields no bitmap, this returns null before any file is created.
    val bmp = microscope.capture() ?: return@withContext null
    // The file lives in the app cache dir, which the system may clear, so the URI is meant for
    // short-lived use such as handing the image straight to the next step.
    val file = File(context.cacheDir, "microscope_${System.currentTimeMillis()}.jpg")
    // Any exception while opening the stream or compressing becomes null through getOrNull.
    // Quality 95 is on JPEG's 0 to 100 scale.
    val uri = runCatching {
        FileOutputStream(file).use { out -> bmp.compress(Bitmap.CompressFormat.JPEG, 95, out) }
        Uri.fromFile(file)
    }.getOrNull()
    // The bitmap is recycled in both outcomes, after compress has finished with it; the returned
    // URI points only at the file on disk.
    bmp.recycle()
    uri
}

/** Microscope video surface: shows [frame] while streaming, otherwise a status message with a connect
 *  button when idle or failed. */
@Composable
fun MicroscopeView(state: MicroscopeState, frame: Bitmap?, link: MicroscopeLink, onConnect: () -> Unit) {
    val streaming = state is MicroscopeState.Streaming
    // The frame is shown only while streaming and when a frame exists. Streaming without a frame
    // falls through to the waiting message, and Crop fills the box by trimming the edges.
    if (streaming && frame != null) {
        Image(
            bitmap = frame.asImageBitmap(),
            contentDescription = "현미경 화면",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        return
    }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // For example, Failed("timeout") shows "timeout" in errorCoral, while Idle shows a
        // power-on hint for WiFi or a cable hint for USB.
        val (text, color) = when (state) {
            MicroscopeState.Idle -> when (link) {
                MicroscopeLink.WIFI -> "현미경 전원을 켠 뒤 연결해 주세요" to Color.White
                MicroscopeLink.USB -> "현미경 USB 케이블을 폰에 꽂은 뒤 연결해 주세요" to Color.White
            }
            is MicroscopeState.Connecting -> state.message to Color.White
            is MicroscopeState.Streaming -> "영상 수신 대기 중…" to Color.White
            is MicroscopeState.Failed -> state.message to errorCoral
        }
        Text(text, color = color, fontSize = 13.sp, lineHeight = 19.sp)
        // No button appears during Connecting or Streaming, so this view cannot start a second
        // connect while one is already under way.
        if (state is MicroscopeState.Idle || state is MicroscopeState.Failed) {
            Spacer(Modifier.height(14.dp))
            TextButton(onClick = onConnect) { Text("연결") }
        }
    }
}

/** Two-way source picker: phone camera or microscope. */
@Composable
fun SourceChips(
    microscopeLabel: String,
    useMicroscope: Boolean,
    enabled: Boolean = true,
    onPhone: () -> Unit,
    onMicroscope: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The phone chip is selected exactly when the microscope one is not, so one chip is always
        // highlighted, and enabled applies to both.
        SourceChip("📷 폰 카메라", !useMicroscope, enabled, Modifier.weight(1f), onPhone)
        SourceChip(microscopeLabel, useMicroscope, enabled, Modifier.weight(1f), onMicroscope)
    }
}

@Composable
private fun SourceChip(label: String, selected: Boolean, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Selected chips get a translucent accent fill and an accent border; unselected ones use the
    // soft surface and outline.
    val bg = if (selected) accentHighlight.copy(alpha = 0.16f) else surfaceSoft
    val border = if (selected) accentHighlight else outlineSoft
    Surface(
        onClick = onClick, enabled = enabled, modifier = modifier,
        shape = RoundedCornerShape(12.dp), color = bg,
        border = BorderStroke(1.dp, border),
    ) {
        Box(Modifier.padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
            Text(
                label,
                color = if (selected) accentHighlight else textMuted,
                fontSize = 12.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}

/**
 * Connection status card. Tapping starts a probe connect; once the stream arrives the microscope is
 * paused again, and it is also paused when the card leaves composition mid-probe.
 */
@Composable
fun MicroscopeLinkRow() {
    val handle = rememberMicroscope()
    val microscope = handle.device
    val state by microscope.state.collectAsState()
    val linked by microscope.linked.collectAsState()
    // The flag is keyed by the device, so a link change that yields a new Microscope starts with
    // no probe in progress.
    var probing by remember(microscope) { mutableStateOf(false) }
    // The effect restarts on every state or flag change. As soon as a probe sees Streaming, it
    // pauses the device and clears the flag, so the check proves the link without keeping the
    // stream open.
    LaunchedEffect(state, probing) {
        if (probing && state is MicroscopeState.Streaming) {
            RemoteLog.log("microscope", "standby link check ok (${handle.link})")
            microscope.pause()
            probing = false
        }
    }
    DisposableEffect(microscope) {
        // The delegated flag is read at disposal time, so the device is paused only if a probe is
        // still pending when the card leaves or the device changes.
        onDispose { if (probing) microscope.pause() }
    }

    // Branch order matters: linked wins unless a probe is running, and Failed is shown whether
    // probing or not. The explicit casts are needed because a delegated property cannot be smart
    // cast. For example, probing with Connecting("searching") gives the connecting title with
    // "searching" underneath.
    val (label, sub, accent) = when {
        linked && !probing -> Triple("현미경 연결됨 · ${handle.link.label}", "단독 피부 촬영·피부암 진단에서 현미경 화면을 사용합니다", detectionGreen)
        probing && state is MicroscopeState.Connecting ->
            Triple("현미경 연결 중…", (state as MicroscopeState.Connecting).message, accentHighlight)
        state is MicroscopeState.Failed ->
            Triple("현미경 연결 실패", (state as MicroscopeState.Failed).message, errorCoral)
        else -> Triple("현미경 미연결", "눌러서 ${handle.link.label} 현미경 연결 · 방식은 설정에서 변경", textMuted)
    }

    Surface(
        onClick = {
            if (!probing || state is MicroscopeState.Failed) {
                RemoteLog.log("microscope", "standby connect (${handle.link}) linked=$linked")
                probing = true
                handle.connect()
            }
        },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = cardSurface,
        border = BorderStroke(1.dp, if (linked) detectionGreen.copy(alpha = 0.5f) else brandNude),
    ) {
        // The trailing chevron only marks the card as tappable; the whole Surface handles the
        // click.
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("🔬", fontSize = 20.sp)
            Spacer(Modifier.padding(start = 12.dp))
            Column(Modifier.weight(1f)) {
                // A muted accent would make the title too faint, so it uses textDark instead.
                Text(label, color = if (accent == textMuted) textDark else accent,
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(sub, color = textMuted, fontSize = 11.sp, lineHeight = 15.sp)
            }
            Text("›", color = textMuted, fontSize = 18.sp)
        }
    }
}
