/*
 * Checks that the remote log keeps a line while its endpoint is unreachable and delivers it once a
 * local server answers on the same port. The endpoint comes from a system property set before
 * init. A line is logged and one upload round is left to fail. The server is then started and
 * polled for a JSON body that carries the line and the device fields.
 */
package com.example.skinscopeai.core

import java.io.File
import localserver.LocalServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteLogTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun linesWaitWhileTheServerIsDownThenReachItAsJson() {
        // A port that nobody listens on until the server is started on it below.
        val port = LocalServer(tmp.root).use { it.port }
        // Set before init so that the log posts to the local port.
        System.setProperty("skinscope.log.url", "http://127.0.0.1:$port/api/logs")
        RemoteLog.init(RuntimeEnvironment.getApplication())
        RemoteLog.log("test", "kept while down")
        Thread.sleep(4_000) // one failed upload round (every 3 s)

        LocalServer(tmp.root, port).use { server ->
            val deadline = System.currentTimeMillis() + 10_000
            fun body() = server.received.map(::JSONObject)
                .firstOrNull { it.getJSONArray("lines").toString().contains("[test] kept while down") }
            // Polls every 100 ms for up to 10 s, because the upload runs on its own timer and not
            // in this thread.
            while (body() == null && System.currentTimeMillis() < deadline) Thread.sleep(100)
            val json = body()!!
            // 52 is the version code that the update test treats as already installed.
            assertEquals("1.7.6(52)", json.getString("app"))
            assertTrue(json.has("device") && json.has("model") && json.has("android"))
            assertTrue(File(tmp.root, "received.jsonl").readText().contains("kept while down"))
        }
    }
}
