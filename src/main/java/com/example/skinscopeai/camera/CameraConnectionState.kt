/*
 * Three connection states a CameraSource exposes through its connectionState flow.
 */
package com.example.skinscopeai.camera

enum class CameraConnectionState { DISCONNECTED, CONNECTING, CONNECTED }
