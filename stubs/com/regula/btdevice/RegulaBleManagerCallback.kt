// Stand-in for the Regula BLE SDK's com.regula.btdevice.RegulaBleManagerCallback (the SDK is not
// served; RegulaLightController reaches it by reflection): the callbacks RegulaBleManager answers
// through.
package com.regula.btdevice

import android.bluetooth.BluetoothDevice

interface RegulaBleManagerCallback {
    fun onDeviceConnecting(device: BluetoothDevice)
    fun onDeviceConnected(device: BluetoothDevice)
    fun onDeviceReady()
    fun onDeviceDisconnected(device: BluetoothDevice)
    fun onError(device: BluetoothDevice, message: String, code: Int)
    fun onStartFlashing()
    fun onStopFlashing()
}
