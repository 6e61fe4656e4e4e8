/*
 * Holds the version, update-policy, download and release-note fields describing an available app
 * update.
 */
package com.example.skinscopeai.core

data class UpdateInfo(
    val latestVersionName: String,
    val latestVersionCode: Int,
    val minSupportedVersionCode: Int,
    val forceUpdate: Boolean,
    val apkUrl: String,
    val releaseNotes: List<String>
)
