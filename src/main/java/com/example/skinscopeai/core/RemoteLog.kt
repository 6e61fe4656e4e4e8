package com.example.skinscopeai.core

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimal remote diagnostic log shipper.
 *
 * Each app event is buffered with a timestamp + tag and mirrored to logcat; a
 * crash handler synchronously flushes. A background loop uploads buffered lines
 * every few seconds; on failure the lines are kept and retried (bounded ring
 * buffer).
 */
object RemoteLog {

    private const val TAG = "SkinScope"
    // Setting: a run or test points the log endpoint at this machine.
    private val ENDPOINT: String get() = System.getProperty("skinscope.log.url", "https://logs.example/api/logs")

    private const val KEY = "YOUR_LOG_KEY"

    private const val FLUSH_MS = 3000L
    private const val MAX_BUFFER = 2000

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val buffer = ArrayList<String>()
    /**
     * Locale.US keeps digits ASCII on any device locale; the pattern has time only, no date.
     */
    private val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    @Volatile private var started = false
    @Volatile private var deviceId: String = "unknown"

    fun init(context: Context) {
        // Only the first call installs the crash handler and starts the upload loop.
        if (started) return
        started = true
        // ANDROID_ID needs no permission.
        deviceId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull() ?: "unknown"

        // Crash capture: synchronous best-effort flush before the process dies.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Chains to the previous handler so normal crash handling still runs after the flush.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            log("crash", "uncaught on ${thread.name}: ${Log.getStackTraceString(throwable)}")
            // Runs on the crashing thread and can block for both 5 s timeouts; lines are lost if
            // this upload fails.
            runCatching { upload(drain()) }
            previous?.uncaughtException(thread, throwable)
        }

        log("app", "start 1.7.6(52)" +
            " on ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}" +
            " (API ${Build.VERSION.SDK_INT})")

        // Loops for the process lifetime, uploading on IO every FLUSH_MS (3 s).
        scope.launch {
            while (true) {
                delay(FLUSH_MS)
                val lines = drain()
                if (lines.isEmpty()) continue
                val ok = runCatching { upload(lines) }.getOrDefault(false)
                if (!ok) {
                    // Put the batch back at the FRONT, keeping order, bounded.
                    synchronized(buffer) {
                        // Re-inserted at the front so these precede lines logged during the
                        // upload; trimming drops the oldest. Example: 1500 failed lines plus 800
                        // new lines make 2300, so the oldest 300 are removed.
                        buffer.addAll(0, lines)
                        while (buffer.size > MAX_BUFFER) buffer.removeAt(0)
                    }
                }
            }
        }
    }

    /** Log a diagnostic line locally (logcat) and stage it for upload. */
    fun log(tag: String, message: String) {
        Log.i(TAG, "[$tag] $message")
        // SimpleDateFormat is not thread-safe, hence the lock.
        val ts = synchronized(time) { time.format(Date()) }
        synchronized(buffer) {
            buffer.add("$ts [$tag] $message")
            // One add overflows by at most one, so a single removal keeps size within MAX_BUFFER.
            if (buffer.size > MAX_BUFFER) buffer.removeAt(0)
        }
    }

    /**
     * Copy and clear happen under one lock, so no line is lost or sent twice between them.
     */
    private fun drain(): List<String> = synchronized(buffer) {
        val copy = buffer.toList()
        buffer.clear()
        copy
    }

    /** @return true when there was nothing to send or the server answered HTTP 200. */
    private fun upload(lines: List<String>): Boolean {
        // An empty batch counts as sent without opening a connection.
        if (lines.isEmpty()) return true
        val body = JSONObject()
            .put("device", deviceId)
            .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            .put("app", "1.7.6(52)")
            .put("lines", JSONArray(lines))
            .toString()
            .toByteArray(Charsets.UTF_8)
        val conn = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 5000
            readTimeout = 5000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("X-Log-Key", KEY)
        }
        try {
            conn.outputStream.use { it.write(body) }
            // Any status other than 200 counts as failure, so the batch is retried. I/O exceptions
            // propagate to the callers' runCatching.
            return conn.responseCode == 200
        } finally {
            conn.disconnect()
        }
    }
}
