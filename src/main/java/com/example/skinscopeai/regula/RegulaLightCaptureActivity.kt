/*
 * Shows one screen that first requests the Bluetooth permission and then asks
 * RegulaLightController to connect the bonded device named by DEVICE_NAME. The connect callback
 * either finishes the activity with RESULT_OK when the light is ready, or stores its message in
 * state so the text on screen changes from the waiting line to the failure reason.
 */
package com.example.skinscopeai.regula

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.skinscopeai.camera.rememberBlePermission
import com.example.skinscopeai.core.LanguageStore
import com.example.skinscopeai.core.Localization

/**
 * Launched from standby for a result: asks for the Bluetooth permission, connects the Regula light
 * paired in the system settings and finishes with RESULT_OK once the light is ready. A failure
 * stays on screen with its reason; leaving returns RESULT_CANCELED.
 */
class RegulaLightCaptureActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Resolved once, before setContent, in the language stored when the activity is created;
        // this text stays on screen until an error message arrives.
        val waiting = Localization.get("guide_step3_title", LanguageStore(this).language.value)
        setContent {
            var error by remember { mutableStateOf<String?>(null) }
            // The connection attempt runs inside the action that rememberBlePermission returns, so
            // it only starts when connect is invoked.
            val connect = rememberBlePermission {
                RegulaLightController.connectToBondedDevice(this, DEVICE_NAME) { ready, message ->
                    if (ready) {
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        // Writing this remembered state recomposes the Text below; a non-null
                        // message replaces the waiting text, and a null message falls back to it.
                        error = message
                    }
                }
            }
            // Keyed on Unit, so the permission-and-connect attempt starts once when the content
            // enters composition, not on every recomposition.
            LaunchedEffect(Unit) { connect() }
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(error ?: waiting, Modifier.padding(24.dp))
            }
        }
    }

    private companion object {
        /**
         * Passed as the device name to connectToBondedDevice.
         */
        const val DEVICE_NAME = "Regula"
    }
}
