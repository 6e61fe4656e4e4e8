/*
 * Drives model downloads end to end. ChatViewModel fetches from a LocalServer that serves a
 * temporary folder, then the test lists, switches and deletes installed models. A second test
 * checks that a missing file on the server surfaces the downloader's 404 message. A third calls
 * ModelDownloader directly against a raw socket that sends a short body, and expects a specific
 * error and no file left behind.
 */
package com.example.skinscopeai.chat

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatModelsTest {
    /**
     * The temporary folder is the server's root and is deleted after each test.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * ChatViewModel's model storage needs primary external storage, which Robolectric lacks until
     * it is added.
     */
    @Before fun storage() = addPrimaryStorage()

    @Test fun downloadWithProgressThenSwitchAndDelete() {
        // it.toByte() wraps, so the 700,000 bytes repeat the pattern -128..127.
        File(tmp.root, "small.litertlm").writeBytes(ByteArray(700_000) { it.toByte() })
        LocalServer(tmp.root).use { server ->
            val vm = ChatViewModel(app)
            // A sorted set keeps distinct progress values in order, so last() is the highest one
            // seen.
            val progress = sortedSetOf<Float>()
            // The query string must not become part of the stored name; activeModel is checked
            // against the bare file name.
            vm.downloadModel("${server.url}/small.litertlm?download=true")
            waitFor("download") {
                progress += vm.uiState.value.downloadProgress
                // The view model returns to IDLE once the download has finished.
                vm.uiState.value.status == ModelStatus.IDLE
            }
            assertEquals(1f, progress.last())
            assertEquals("small.litertlm", vm.uiState.value.activeModel)

            // A second file placed straight into the engine's model directory should be found by
            // refreshModels.
            File(GemmaChatEngine(app).modelDir(), "other.task").writeText("stand-in model")
            vm.refreshModels()
            assertEquals(listOf("other.task", "small.litertlm"), vm.uiState.value.installedModels)
            vm.switchModel("other.task")
            waitFor("switch") { vm.uiState.value.activeModel == "other.task" }
            vm.deleteModelFile("other.task") // the active model is kept
            vm.deleteModelFile("small.litertlm")
            assertEquals(listOf("other.task"), vm.uiState.value.installedModels)
        }
    }

    @Test fun aWrongFileNameShowsTheServersError() {
        LocalServer(tmp.root).use { server ->
            val vm = ChatViewModel(app)
            vm.downloadModel("${server.url}/wrong-name.litertlm")
            waitFor("error") { vm.uiState.value.status == ModelStatus.ERROR }
            // The server has no file by this name, so the view model shows ModelDownloader's text
            // for 404.
            assertEquals(ModelDownloader().messageFor(404), vm.uiState.value.errorText)
        }
    }

    @Test fun aTruncatedBodyFailsAndLeavesNoFile() = runBlocking {
        // Port 0 picks a free port, the backlog is one connection, and the socket binds to
        // loopback only.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { socket ->
            thread {
                socket.accept().use {
                    // The request is read (up to 4096 bytes) before any reply is sent.
                    it.getInputStream().read(ByteArray(4096))
                    // The headers promise 1000 bytes, but only 100 follow before the socket
                    // closes, so the client hits end of stream early.
                    it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n".toByteArray() + ByteArray(100))
                }
            }
            val dest = File(tmp.root, "m.litertlm")
            val error = runCatching {
                ModelDownloader().download("http://127.0.0.1:${socket.localPort}/m.litertlm", dest) { _, _ -> }
            }.exceptionOrNull()
            // The exact message string is asserted.
            assertEquals("다운로드가 중간에 끊겼습니다. 다시 시도해 주세요.", error?.message)
            // Neither the destination nor its ".part" file may remain after the failure.
            assertFalse(dest.exists() || File("${dest.path}.part").exists())
        }
    }
}
