/*
 * Tests pairing and control of a bonded Bluetooth light. Once permissions are granted, the capture
 * activity connects the bonded light and finishes with RESULT_OK, and the controller's commands
 * are then checked through its log tag. A dismissed permission request leaves the activity open
 * with nothing connected. With no bonded device, the connect callback reports the missing pairing.
 */
package com.example.skinscopeai.regula

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RegulaLightTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter.also { shadowOf(it).setEnabled(true) }

    @After
    fun tearDown() = RegulaLightController.disconnect()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Reads back the messages that the controller logged under its tag. This is how the commands
     * are checked.
     */
    private fun logged() = ShadowLog.getLogsForTag("RegulaLightController").map { it.msg }

    private fun pairLight() {
        val light = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(light).setName("Regula Light 8850")
        shadowOf(light).setBondState(BluetoothDevice.BOND_BONDED)
        // The light is bonded both on the device itself and in the adapter's bonded set.
        shadowOf(adapter).setBondedDevices(setOf(light))
    }

    @Test
    fun activityConnectsTheBondedLightThenWhiteLightOnAndAllOff() {
        // Granted before the activity starts, unlike in the dismissed-request test.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        pairLight()

        val activity = Robolectric.buildActivity(RegulaLightCaptureActivity::class.java).setup().get()
        idle()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        assertTrue(RegulaLightController.isReady())

        RegulaLightController.requestFullWhite()
        idle()
        // containsAll ignores order and any other log lines.
        assertTrue(logged().containsAll(listOf("request full white", "start flashing")))
        RegulaLightController.turnOffAll()
        idle()
        assertTrue(logged().containsAll(listOf("request turn off all", "stop flashing")))
    }

    @Test
    fun aDismissedPermissionRequestConnectsNothing() {
        pairLight()
        val activity = Robolectric.buildActivity(RegulaLightCaptureActivity::class.java).setup().get()
        idle()
        // Dismissing the system dialog answers with no permissions and no results.
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, arrayOf(), intArrayOf())
        idle()
        assertFalse(activity.isFinishing)
        assertFalse(RegulaLightController.isReady())
    }

    @Test
    fun noBondedLightReportsTheMissingPairing() {
        var result: Pair<Boolean, String?>? = null
        RegulaLightController.connectToBondedDevice(app, "Regula") { ok, message -> result = ok to message }
        // The message ends with an empty device list, because nothing is bonded in this test.
        assertEquals(false to "설정 > 블루투스에 페어링된 Regula 장비가 없습니다. 현재 목록: ", result)
    }
}
