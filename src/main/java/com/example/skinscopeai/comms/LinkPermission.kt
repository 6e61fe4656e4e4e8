package com.example.skinscopeai.comms

import android.Manifest
import android.os.Build
import androidx.compose.runtime.Composable
import com.example.skinscopeai.camera.rememberPermissions

/** Runtime permissions needed for Wi-Fi LAN / Wi-Fi Direct discovery. */
fun linkPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // From API 33 Wi-Fi peer and service discovery needs NEARBY_WIFI_DEVICES.
        arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES)
    } else {
        // Before API 33, Wi-Fi discovery needs fine location permission.
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

/**
 * Returns an action that makes sure the Wi-Fi discovery permissions are granted,
 * then invokes [onGranted]. Requests only the missing permissions; if they're
 * already granted it proceeds immediately.
 */
@Composable
fun rememberLinkPermission(onGranted: () -> Unit): () -> Unit = rememberPermissions(::linkPermissions, onGranted)
