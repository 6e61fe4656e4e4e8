/*
 * Wraps View.performHapticFeedback with two fixed constants, so the view's and the system's haptic
 * settings still decide whether anything is felt.
 */
package com.example.skinscopeai.util

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/** Short haptic cues: a light tick per step, a firmer confirm at the end. */
object Haptics {
    fun tick(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }

    // CONFIRM exists from Android 11; older devices get the long-press buzz.
    fun confirm(view: View) {
        view.performHapticFeedback(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM
            else HapticFeedbackConstants.LONG_PRESS
        )
    }
}
