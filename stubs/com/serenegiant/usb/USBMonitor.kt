// Stand-in for the UVCCamera library's com.serenegiant.usb.USBMonitor (the library is not served).
// It works on the platform's UsbManager (Robolectric's ShadowUsbManager in tests): lists the
// attached devices, reports attach/detach broadcasts, asks for permission and opens the device.
package com.serenegiant.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Handler
import androidx.core.content.ContextCompat

/**
 * Tracks USB devices through the platform UsbManager. register() listens for attach, detach and
 * permission broadcasts, delivered on the given handler. requestPermission() opens a device at
 * once when permission is already held; otherwise it waits for the permission broadcast. Each
 * opened device is kept by name, so on detach it is closed after onDeviceClose. createNew is false
 * when that name was already open.
 */
class USBMonitor(context: Context, private val listener: OnDeviceConnectListener, private val handler: Handler) {

    interface OnDeviceConnectListener {
        fun onAttach(device: UsbDevice)
        fun onDetach(device: UsbDevice)
        fun onDeviceOpen(device: UsbDevice, ctrlBlock: UsbControlBlock, createNew: Boolean)
        fun onDeviceClose(device: UsbDevice, ctrlBlock: UsbControlBlock)
        fun onCancel(device: UsbDevice)
        fun onError(device: UsbDevice, e: USBException)
    }

    /** An opened device: what UVCCamera.open works on. */
    class UsbControlBlock internal constructor(val device: UsbDevice, internal val connection: UsbDeviceConnection) {
        internal fun close() = connection.close()
    }

    class USBException(message: String) : Exception(message)

    private val app = context.applicationContext
    private val usbManager = app.getSystemService(UsbManager::class.java)!!
    private val opened = HashMap<String, UsbControlBlock>()

    var isRegistered = false
        private set

    val deviceList: List<UsbDevice>
        get() = usbManager.deviceList.values.toList()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> listener.onAttach(device)
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    opened.remove(device.deviceName)?.let { listener.onDeviceClose(device, it); it.close() }
                    listener.onDetach(device)
                }
                ACTION_USB_PERMISSION ->
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) open(device)
                    else listener.onCancel(device)
            }
        }
    }

    fun register() {
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(ACTION_USB_PERMISSION)
        }
        ContextCompat.registerReceiver(app, receiver, filter, null, handler, ContextCompat.RECEIVER_NOT_EXPORTED)
        isRegistered = true
    }

    fun unregister() {
        app.unregisterReceiver(receiver)
        isRegistered = false
    }

    /** Opens the device at once when permission is held; else asks the system, which answers by broadcast. */
    fun requestPermission(device: UsbDevice) {
        handler.post {
            if (usbManager.hasPermission(device)) {
                open(device)
                return@post
            }
            val intent = Intent(ACTION_USB_PERMISSION).setPackage(app.packageName)
            val pending = PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_MUTABLE)
            runCatching { usbManager.requestPermission(device, pending) }
                .onFailure { listener.onError(device, USBException("permission request failed: $it")) }
        }
    }

    private fun open(device: UsbDevice) {
        val connection = usbManager.openDevice(device)
            ?: return listener.onError(device, USBException("cannot open ${device.deviceName}"))
        val block = UsbControlBlock(device, connection)
        val createNew = opened.put(device.deviceName, block) == null
        listener.onDeviceOpen(device, block, createNew)
    }

    private companion object {
        const val ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION"
    }
}
