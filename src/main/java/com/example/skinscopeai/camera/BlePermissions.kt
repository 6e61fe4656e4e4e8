package com.example.skinscopeai.camera

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/** Runtime permissions needed for BLE. */
fun blePermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // From API 31 scanning and connecting need the dedicated Bluetooth permissions.
        arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
        )
    } else {
        // Before API 31, BLE scanning needs fine location permission.
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

/**
 * Returns an action that makes sure the BLE permissions are granted, then
 * invokes [onGranted]. Requests only the missing permissions; if they're
 * already granted it proceeds immediately.
 */
@Composable
fun rememberBlePermission(onGranted: () -> Unit): () -> Unit = rememberPermissions(::blePermissions, onGranted)

/** The same for any set of runtime [permissions] (read on each call). */
@Composable
fun rememberPermissions(permissions: () -> Array<String>, onGranted: () -> Unit): () -> Unit {
    val context = LocalContext.current
    // onGranted runs only if every requested permission was granted; an empty result, as from a
    // dismissed or cancelled request, grants nothing and does not proceed.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        if (result.isNotEmpty() && result.values.all { it }) onGranted()
    }
    return {
        val missing = permissions().filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) onGranted() else launcher.launch(missing.toTypedArray())
    }
}
