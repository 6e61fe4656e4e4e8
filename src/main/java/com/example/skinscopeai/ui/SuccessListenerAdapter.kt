/*
 * Adapts a plain function into a Play Services success listener, passing the task result through,
 * which may be null.
 */
package com.example.skinscopeai.ui

import com.google.android.gms.tasks.OnSuccessListener

internal class SuccessListenerAdapter(
    private val function: (Any?) -> Unit,
) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) {
        function(result)
    }
}
