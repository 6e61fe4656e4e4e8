/*
 * Returns a JUnit rule that resets static state, which Robolectric carries between tests in one
 * JVM, before running the seed and the wrapped statement. It must sit outside the activity rule in
 * the chain, so the reset and the seed happen before MainActivity launches.
 */
package com.example.skinscopeai

import android.app.Application
import androidx.core.content.FileProvider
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
 * saved settings) to this test's ViewModels; a new process starts without it, and without
 * FileProvider's cached roots.
 */
fun freshProcess(seed: (Application, Description) -> Unit = { _, _ -> }) = TestRule { base, description ->
    object : Statement() {
        override fun evaluate() {
            ShadowEnvironment.addExternalDir("emulated-0")
            // The static field is nulled through reflection, so the next AndroidViewModelFactory
            // lookup builds one for this test's Application.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            // The seed runs before any activity exists, so stores read at startup see what it
            // wrote.
            seed(RuntimeEnvironment.getApplication(), description)
            // FileProvider keeps the first test's roots (its cache dir) in a static map: cleared
            // for this test and for the next one.
            val roots = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>
            roots.clear()
            // The finally clears the roots after a failing test too.
            try { base.evaluate() } finally { roots.clear() }
        }
    }
}
