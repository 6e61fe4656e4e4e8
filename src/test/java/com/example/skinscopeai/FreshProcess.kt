package com.example.skinscopeai

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment

/**
 * Outer rule for a test that launches MainActivity: the host as a fresh app process finds it, then
 * [seed] writes what an earlier run saved. A device has primary external storage (the chat keeps
 * its model there); Robolectric starts without one. Lifecycle keeps the first Application's
 * ViewModel factory in a static field, which would hand an earlier test's Application (and its
 * saved settings) to this test's ViewModels; a new process starts without it.
 */
fun freshProcess(seed: (Application, Description) -> Unit = { _, _ -> }) = TestRule { base, description ->
    object : Statement() {
        override fun evaluate() {
            ShadowEnvironment.addExternalDir("emulated-0")
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            seed(RuntimeEnvironment.getApplication(), description)
            base.evaluate()
        }
    }
}
