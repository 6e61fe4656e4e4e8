/*
 * Drives an external BLE light source through an SDK that is reached only by reflection, so the
 * code compiles without the SDK and reports when its classes are absent. A connect request picks a
 * bonded Bluetooth device by name, builds a fresh SDK manager whose callback is a dynamic proxy,
 * and starts the connection. The result comes back later through the callback, which completes the
 * stored pending request. The manager and the pending completion are shared singleton state: light
 * commands do nothing until a manager exists and reports ready, and disconnect drops the manager.
 */
package com.example.skinscopeai.regula

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Log
import java.lang.reflect.Proxy

object RegulaLightController {
    private const val TAG = "RegulaLightController"
    private const val MANAGER_CLASS = "com.regula.btdevice.RegulaBleManager"
    private const val CALLBACK_CLASS = "com.regula.btdevice.RegulaBleManagerCallback"
    const val SDK_UNAVAILABLE =
        "Regula 광원 SDK가 빌드에 포함되지 않았습니다 (gradle.properties의 useRegulaSdk=true)."

    /**
     * Set only after createManager succeeds; while it is null, isReady returns false and every
     * light command returns at once.
     */
    private var manager: Any? = null
    /**
     * Completion of the connect in flight; handleCallback calls it on onDeviceReady or onError and
     * then clears it, so a later callback can't complete the same request twice.
     */
    private var pendingConnect: ((Boolean, String?) -> Unit)? = null

    /**
     * A reflection failure or a non-Boolean result counts as not ready.
     */
    fun isReady(): Boolean =
        manager?.let { runCatching { invoke(it, "isDeviceReady") as? Boolean }.getOrNull() == true } == true

    fun connectToBondedDevice(context: Context, deviceName: String, onComplete: (Boolean, String?) -> Unit) {
        val appContext = context.applicationContext
        val adapter: BluetoothAdapter = (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
            ?: run {
                onComplete(false, "블루투스가 꺼져 있습니다")
                return
            }
        if (!adapter.isEnabled) {
            onComplete(false, "블루투스가 꺼져 있습니다")
            return
        }

        // A failure while reading the bonded list is treated as an empty set, so the caller gets
        // the not-found message with an empty list.
        val bonded: Set<BluetoothDevice> = runCatching { adapter.bondedDevices }.getOrNull() ?: emptySet()
        // Exact name or case-insensitive substring, first match wins: deviceName "lamp" matches a
        // device named "Desk LAMP 2".
        val device = bonded.firstOrNull { it.name == deviceName || it.name?.contains(deviceName, true) == true }
        if (device == null) {
            val names = bonded.joinToString(", ") { it.name ?: it.address }
            onComplete(false, "설정 > 블루투스에 페어링된 $deviceName 장비가 없습니다. 현재 목록: $names")
            return
        }
        Log.d(TAG, "connect bonded device name=${device.name} address=${device.address}")

        // A manager from an earlier connect is released first, so its connection and callback
        // can't answer this request.
        disconnect()
        // Stored before the manager exists, since the proxy callback may fire during connect and
        // must already find the completion.
        pendingConnect = onComplete
        val sdkManager = createManager(appContext) ?: run {
            pendingConnect = null
            onComplete(false, SDK_UNAVAILABLE)
            return
        }
        manager = sdkManager
        // Success here only means the call did not throw; the real outcome arrives later through
        // onDeviceReady or onError.
        val connected = runCatching { invoke(sdkManager, "connect", device) }.isSuccess
        if (!connected) {
            Log.w(TAG, "connect failed")
            pendingConnect = null
            onComplete(false, "Regula BLE 연결 오류: connect failed")
        }
    }

    /**
     * Each maps to one SDK method name; command adds the manager and readiness checks.
     */
    fun requestFullWhite() = command("requestFlashingFullWhite", "request full white")
    fun requestFullIr() = command("requestFlashingFullIR", "request full IR")
    fun requestFullUv() = command("requestFlashingFullUV", "request full UV")
    fun turnOffAll() = command("requestTurnOffAll", "request turn off all")

    fun disconnect() {
        val sdkManager = manager ?: return
        runCatching { invoke(sdkManager, "disconnect") }
        manager = null
    }

    private fun command(method: String, label: String) {
        val sdkManager = manager ?: return
        // Turning everything off skips the readiness check, so it still reaches a manager that
        // isn't reported ready; other commands are dropped silently until then.
        if (method != "requestTurnOffAll" && !isReady()) return
        Log.d(TAG, label)
        runCatching { invoke(sdkManager, method) }.onFailure { Log.e(TAG, "$label failed", it) }
    }

    private fun createManager(context: Context): Any? {
        return runCatching {
            val managerClass = Class.forName(MANAGER_CLASS)
            val callbackClass = Class.forName(CALLBACK_CLASS)
            val instance = managerClass.getConstructor(Context::class.java).newInstance(context)
            val callback = Proxy.newProxyInstance(callbackClass.classLoader, arrayOf(callbackClass)) { _, method, args ->
                handleCallback(method.name, args)
            }
            // The proxy is installed before the manager is returned, so callbacks reach
            // handleCallback from the first connect call on.
            managerClass.getMethod("setCallback", callbackClass).invoke(instance, callback)
            instance
        }.onFailure {
            // Missing classes, a missing constructor or a failing setCallback all end here and
            // give null, which the caller reports as SDK_UNAVAILABLE.
            Log.w(TAG, "Regula BT SDK unavailable: ${it.message}")
        }.getOrNull()
    }

    private fun handleCallback(name: String, args: Array<out Any?>?): Any? {
        when (name) {
            "onDeviceReady" -> {
                Log.d(TAG, "device ready")
                pendingConnect?.invoke(true, null)
                pendingConnect = null
            }
            "onDeviceConnected" -> Log.d(TAG, "connected ${args?.firstOrNull()}")
            "onDeviceDisconnected" -> Log.d(TAG, "disconnected ${args?.firstOrNull()}")
            "onDeviceSearching" -> Log.d(TAG, "searching")
            "onDeviceStopSearching" -> Log.d(TAG, "stop searching")
            "onDeviceConnecting" -> Log.d(TAG, "connecting ${args?.firstOrNull()}")
            "onDeviceDisconnecting" -> Log.d(TAG, "disconnecting ${args?.firstOrNull()}")
            "onError" -> {
                // Error arguments are read by position: device at 0, message at 1, code at 2.
                val message = args?.getOrNull(1) as? String
                Log.e(TAG, "error device=${args?.getOrNull(0)} code=${args?.getOrNull(2)} message=$message")
                pendingConnect?.invoke(false, "Regula BLE 연결 오류: $message")
                pendingConnect = null
            }
            "onGotDeviceId" -> Log.d(TAG, "deviceId=${args?.firstOrNull()}")
            "onServicesDiscovered" -> Log.d(TAG, "services discovered ${args?.firstOrNull()}")
            "onLinkLossOccurred" -> Log.d(TAG, "link loss ${args?.firstOrNull()}")
            "onMtuChanged" -> Log.d(TAG, "mtu=${args?.firstOrNull()}")
            "onBatteryValueReceived" -> Log.d(TAG, "battery=${args?.firstOrNull()}")
            "onLicenseLoaded" -> Log.d(TAG, "license loaded=${args?.getOrNull(0)} ${args?.getOrNull(1)}")
            "onStartFlashing" -> Log.d(TAG, "start flashing")
            "onStartFlashingWithDelay" -> Log.d(TAG, "start flashing with delay")
            "onStopFlashing" -> Log.d(TAG, "stop flashing")
            "onStopFlashingWithDelay" -> Log.d(TAG, "stop flashing with delay")
            "onStopBeforeFinishFlashing" -> Log.d(TAG, "stop before finish flashing")
        }
        // The proxy returns this null for every callback method, whether handled or not.
        return null
    }

    // Looks up a public method by name and argument count, since the SDK is only reachable via reflection.
    private fun invoke(target: Any, method: String, vararg args: Any?): Any? {
        // With no matching method, first throws NoSuchElementException; every caller wraps the
        // call in runCatching.
        val parameterTypes = args.map { it!!.javaClass }.toTypedArray()
        return target.javaClass.methods.first {
            it.name == method && it.parameterCount == parameterTypes.size
        }.invoke(target, *args)
    }
}
