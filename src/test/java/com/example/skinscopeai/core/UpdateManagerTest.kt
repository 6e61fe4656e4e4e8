/*
 * Tests the in-app update path against a local server that serves files from a temporary folder.
 * Before each test, start points the update URL property at that server, and stop closes it
 * afterwards. publish writes the version file that the check reads. One test drives the ViewModel:
 * only a version code above the installed one gives an offer, and a download that is not an APK
 * ends in an error and leaves no cached file. The other test calls the manager directly to
 * download a real zip and fire the installer intent.
 */
package com.example.skinscopeai.core

import android.content.Intent
import android.os.Looper
import com.example.skinscopeai.chat.waitFor
import com.example.skinscopeai.ui.LogiScopeViewModel
import java.io.File
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Recreated by start for each test, so every test gets its own port and folder.
     */
    private lateinit var server: LocalServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() {
        server = LocalServer(tmp.root)
        System.setProperty("skinscope.update.url", "${server.url}/version.json")
    }

    @After fun stop() = server.close()

    /**
     * Writes version.json into the served folder. Only the version code varies, and apkUrl points
     * back at the same server.
     */
    private fun publish(code: Int) = File(tmp.root, "version.json").writeText(
        """{"latestVersionCode":$code,"latestVersionName":"1.7.7","apkUrl":"${server.url}/app.apk","releaseNotes":["faster"]}"""
    )

    @Test fun theViewModelOffersOnlyANewerVersionAndShowsADownloadError() {
        val vm = LogiScopeViewModel(app)
        // 52 equals the installed version code, so no offer may appear.
        publish(52)
        vm.checkForAppUpdate()
        // There is no state change to wait for, so the main looper is run about a hundred times
        // over roughly a second before the test asserts that nothing was offered.
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertNull(vm.uiState.value.updateInfo)

        publish(53)
        vm.checkForAppUpdate()
        waitFor("update offer") { vm.uiState.value.updateInfo != null }
        assertEquals(53, vm.uiState.value.updateInfo!!.latestVersionCode)
        assertEquals(listOf("faster"), vm.uiState.value.updateInfo!!.releaseNotes)

        // The code checks the "PK" signature and the size: a web page is refused with its size.
        File(tmp.root, "app.apk").writeText("<p>not found</p>")
        vm.downloadAndInstallUpdate()
        waitFor("update error") { vm.uiState.value.updateErrorText != null }
        // 16 is the length in bytes of the page text written above.
        assertEquals("내려받은 파일이 올바른 APK가 아닙니다 (크기 16 바이트).", vm.uiState.value.updateErrorText)
        assertFalse(vm.uiState.value.isDownloadingUpdate)
        // A refused download leaves no file under the cache name that the download test expects.
        assertFalse(File(app.cacheDir, "logichain_update.apk").exists())
    }

    @Test fun downloadWritesTheApkAndStartsTheInstaller() = runBlocking {
        writeApk(File(tmp.root, "app.apk"))
        val progress = ArrayList<Float>()
        val manager = UpdateManager(app)
        val apk = manager.downloadApk("${server.url}/app.apk") { progress += it }
        assertEquals(File(app.cacheDir, "logichain_update.apk"), apk)
        assertEquals(File(tmp.root, "app.apk").length(), apk.length())
        // More than one callback with a final value of 1.0 shows that progress was reported during
        // the copy and ended at complete.
        assertTrue(progress.size > 1 && progress.last() == 1f)

        manager.installApk(apk)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The data URI goes through the app's file provider authority, not a plain file path.
        assertEquals("${app.packageName}.fileprovider", intent.data!!.authority)
    }

    /** An APK of this app: the build's resource APK (its manifest names this package), padded past 1 MB. */
    private fun writeApk(dest: File) {
        // Reads the path of the build's resource APK from the test config on the classpath.
        val props = Properties().apply {
            ClassLoader.getSystemResourceAsStream("com/android/tools/test_config.properties").use { load(it) }
        }
        ZipOutputStream(dest.outputStream()).use { out ->
            ZipFile(props.getProperty("android_resource_apk")).use { zip ->
                zip.entries().asSequence().forEach { e ->
                    out.putNextEntry(ZipEntry(e.name)); zip.getInputStream(e).use { it.copyTo(out) }
                }
            }
            // The fixed seed keeps the padding bytes the same on every run.
            out.putNextEntry(ZipEntry("assets/padding.bin")); out.write(Random(1).nextBytes(1_100_000))
        }
    }
}
