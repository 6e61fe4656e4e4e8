package com.example.skinscopeai.ui.screens

import android.Manifest
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.example.skinscopeai.analysis.SkinCancerClassifier
import com.example.skinscopeai.core.MicroscopeLink
import com.example.skinscopeai.core.RemoteLog
import com.example.skinscopeai.microscope.Microscope
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope

private fun BoxScope.createPreviewView(
    lifecycleOwner: LifecycleOwner,
    imageCapture: MutableState<ImageCapture?>,
    errorText: MutableState<String?>,
    ctx: Context,
): PreviewView {
    val view = PreviewView(ctx).apply {
        // Use the TextureView-backed implementation.
        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
    }
    // The listener runs on the main executor, so the camera is bound on the main thread.
    ProcessCameraProvider.getInstance(ctx).also { future ->
        future.addListener(
            {
                bindCamera(
                    providerFuture = future,
                    lifecycleOwner = lifecycleOwner,
                    previewView = view,
                    imageCapture = imageCapture,
                    errorText = errorText,
                )
            },
            ContextCompat.getMainExecutor(ctx),
        )
    }
    // The view is returned before the camera is bound, so imageCapture stays null until binding
    // succeeds.
    return view
}

/** Binds the CameraX preview + capture use cases to the current lifecycle. */
private fun BoxScope.bindCamera(
    providerFuture: ListenableFuture<ProcessCameraProvider>,
    lifecycleOwner: LifecycleOwner,
    previewView: PreviewView,
    imageCapture: MutableState<ImageCapture?>,
    errorText: MutableState<String?>,
) {
    runCatching {
        // The listener runs only after the future completes, so get() returns at once. A provider
        // failure throws here and ends up in errorText.
        val provider = providerFuture.get()
        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }
        val capture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .build()
        // Clears any use cases bound earlier, so binding again when the view is recreated does not
        // conflict with a previous binding.
        provider.unbindAll()
        provider.bindToLifecycle(
            lifecycleOwner,
            CameraSelector.DEFAULT_BACK_CAMERA,
            preview,
            capture,
        )
        // The capture use case is published only after binding succeeds. On failure, imageCapture
        // keeps its previous value.
        setImageCapture(imageCapture, capture)
    }.onFailure { setErrorText(errorText, it.message) }
}

private fun onMicroscopeUnselected(
    microscope: Microscope,
    useMicroscope: MutableState<Boolean>,
) {
    // Pauses only when the microscope is active, so repeated unselects are no-ops.
    if (isUsingMicroscope(useMicroscope)) {
        microscope.pause()
        setUsingMicroscope(useMicroscope, false)
    }
}

private fun onMicroscopeSelected(
    microscopeLink: MicroscopeLink,
    context: Context,
    connectMicroscope: () -> Unit,
    useMicroscope: MutableState<Boolean>,
) {
    // Selecting the microscope again while it is already in use does nothing, so it is not
    // reconnected.
    if (!isUsingMicroscope(useMicroscope)) {
        RemoteLog.log("scan", "microscope selected ($microscopeLink)")
        setUsingMicroscope(useMicroscope, true)
        // Release the phone camera before connecting the microscope.
        releasePhoneCamera(context)
        connectMicroscope()
    }
}

private fun onScanClick(
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    useMicroscope: MutableState<Boolean>,
    scope: CoroutineScope,
    classifier: SkinCancerClassifier,
    errorText: MutableState<String?>,
    phase: MutableState<ScanPhase>,
    progress: MutableFloatState,
    stageText: MutableState<String>,
    microscope: Microscope,
    result: MutableState<SkinCancerInferenceResult?>,
    hasPermission: MutableState<Boolean>,
    imageCapture: MutableState<ImageCapture?>,
    context: Context,
) {
    // Microscope mode is checked first, so a microscope scan never needs camera permission.
    // Without permission, the tap only requests it and does not start a scan.
    when {
        isUsingMicroscope(useMicroscope) ->
            startMicroscopeScan(
                scope, classifier, errorText, phase, progress, stageText, microscope, result,
            )
        !hasCameraPermission(hasPermission) -> permissionLauncher.launch(Manifest.permission.CAMERA)
        else -> startScan(
            scope, useMicroscope, classifier, errorText, phase, progress, stageText,
            microscope, result, imageCapture, context,
        )
    }
}

private fun onGalleryClick(
    galleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    phase: MutableState<ScanPhase>,
) {
    // The gallery cannot be opened while a scan is in progress.
    if (currentPhase(phase) != ScanPhase.SCANNING) {
        galleryLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}
