// Stand-in for the Regula BLE SDK's com.regula.btdevice.RegulaBleManager (the SDK and the light
// are not here; RegulaLightController reaches it by reflection). It is a plain device stand-in: a
// device that is bonded (as Robolectric's Bluetooth adapter holds it) connects and becomes ready,
// any other gets onError; a light request turns that light on (onStartFlashing) and turning all
// off ends it (onStopFlashing). Every answer comes through the callback on the main thread.
package com.regula.btdevice

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper

class RegulaBleManager(@Suppress("UNUSED_PARAMETER") context: Context) {
    private val main = Handler(Looper.getMainLooper())
    private var callback: RegulaBleManagerCallback? = null
    private var device: BluetoothDevice? = null
    /** The light that is on: one of the LIGHT_ names, or null when all are off. */
    private var light: String? = null

    fun setCallback(callback: RegulaBleManagerCallback) {
        this.callback = callback
    }

    fun connect(device: BluetoothDevice) {
        main.post {
            callback?.onDeviceConnecting(device)
            if (device.bondState != BluetoothDevice.BOND_BONDED) {
                callback?.onError(device, "device ${device.address} is not bonded", ERROR_NOT_BONDED)
                return@post
            }
            this.device = device
            callback?.onDeviceConnected(device)
            callback?.onDeviceReady()
        }
    }

    fun isDeviceReady(): Boolean = device != null

    fun requestFlashingFullWhite() = turnOn(LIGHT_WHITE)
    fun requestFlashingFullIR() = turnOn(LIGHT_IR)
    fun requestFlashingFullUV() = turnOn(LIGHT_UV)

    fun requestTurnOffAll() {
        if (light == null) return
        light = null
        main.post { callback?.onStopFlashing() }
    }

    fun disconnect() {
        val d = device ?: return
        device = null
        light = null
        main.post { callback?.onDeviceDisconnected(d) }
    }

    private fun turnOn(which: String) {
        if (device == null || light == which) return
        light = which
        main.post { callback?.onStartFlashing() }
    }

    private companion object {
        const val ERROR_NOT_BONDED = 1
        const val LIGHT_WHITE = "white"
        const val LIGHT_IR = "ir"
        const val LIGHT_UV = "uv"
    }
}
