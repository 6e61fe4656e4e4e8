/*
 * Checks a remote JSON document for a newer version code, downloads the APK it names into the app
 * cache, verifies that file, and hands it to the system installer through a FileProvider URI.
 * checkForUpdate returns an UpdateInfo only when the server's latestVersionCode is higher than the
 * caller's, and that result's APK URL feeds downloadApk, whose returned File feeds installApk.
 * downloadApk follows redirects itself, rejects HTML or short bodies, and returns a file only
 * after isLikelyApk accepts it. Both network calls switch to Dispatchers.IO and must be called
 * from a coroutine, while installApk runs on the caller's thread.
 */
package com.example.skinscopeai.core

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class UpdateManager(private val context: Context) {
    // Setting: a run or test points the version URL at this machine.
    private val versionUrl = System.getProperty("skinscope.update.url", "https://updates.example/app/version.json")

    /**
     * Every failure (network error, a body that is not JSON, a missing latestVersionCode) is
     * caught and returns null, so null means both "no newer version" and "check failed".
     */
    suspend fun checkForUpdate(currentVersionCode: Int, currentVersionName: String = "1.0"): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            val connection = URL(versionUrl).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS

            // The private use extension below disconnects even when readText throws.
            val responseString = connection.use { conn ->
                conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
            }

            val jsonObject = JSONObject(responseString)
            val latestVersionCode = jsonObject.getInt("latestVersionCode")

            // Example: with a current code of 12, a server value of 13 returns UpdateInfo, and 12
            // or 11 falls through to null.
            if (latestVersionCode > currentVersionCode) {
                // The arguments are positional, so their order must match UpdateInfo. Missing
                // fields fall back to the current name, 0, false, an empty URL and an empty notes
                // list.
                return@withContext UpdateInfo(
                    jsonObject.optString("latestVersionName", currentVersionName),
                    latestVersionCode,
                    jsonObject.optInt("minSupportedVersionCode", 0),
                    jsonObject.optBoolean("forceUpdate", false),
                    jsonObject.optString("apkUrl", ""),
                    jsonObject.optJSONArray("releaseNotes")?.let { array ->
                        (0 until array.length()).map { array.getString(it) }
                    } ?: emptyList()
                )
            }
            null
        } catch (e: Throwable) { null }
    }

    suspend fun downloadApk(apkUrl: String, onProgress: (Float) -> Unit = {}): File = withContext(Dispatchers.IO) {
        var url = URL(apkUrl)
        var redirects = 0
        var connection: HttpURLConnection
        // followRedirects를 끄고 수동으로 따라가 리다이렉트 응답 자체를 감지한다.
        while (true) {
            connection = url.openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.setRequestProperty("User-Agent", "SkinScopeAI-Updater")
            connection.setRequestProperty("Accept", "*/*")
            // Reading responseCode sends the request. A non-redirect status leaves this connection
            // open for the body read below.
            val code = connection.responseCode
            if (code !in REDIRECT_CODES) break
            val location = connection.getHeaderField("Location")
            connection.disconnect()
            if (location.isNullOrBlank()) {
                throw IllegalStateException("리다이렉트 위치가 없습니다 (HTTP $code)")
            }
            // Counted only after a usable Location header. Redirects 1 to 5 are followed, and the
            // sixth makes the count 6 and throws.
            redirects++
            if (redirects > MAX_REDIRECTS) {
                throw IllegalStateException("리다이렉트가 너무 많습니다")
            }
            // The two-argument constructor resolves a relative Location such as "/files/app.apk"
            // against the current address.
            url = URL(url, location)
        }

        val responseCode = connection.responseCode
        if (responseCode !in 200 until 300) {
            connection.disconnect()
            throw IllegalStateException(
                "서버 응답 오류 (HTTP $responseCode). apkUrl 경로를 확인하세요."
            )
        }

        // contentType is null when the header is absent, and orEmpty lets such responses through
        // to the checks after the download.
        val contentType = connection.contentType.orEmpty()
        if (contentType.contains("text/html", ignoreCase = true)) {
            connection.disconnect()
            throw IllegalStateException(
                "APK가 아닌 웹페이지가 반환됐습니다 (content-type=$contentType). 서버의 apkUrl 경로/파일을 확인하세요."
            )
        }

        // This is -1 when the server sends no length. Progress is then not reported until the
        // final onProgress(1f).
        val fileLength = connection.contentLengthLong // 전체 용량 (64비트 안전)
        // The file name is fixed, so each download overwrites the previous one.
        val path = File(context.cacheDir, "logichain_update.apk")
        var downloaded = 0L

        try {
            connection.inputStream.use { input ->
                FileOutputStream(path).use { output ->
                    val buffer = ByteArray(DOWNLOAD_BUFFER)
                    var len: Int
                    // read returns -1 at end of stream, so the loop stops on any value that is not
                    // positive.
                    while (input.read(buffer).also { len = it } > 0) {
                        output.write(buffer, 0, len)
                        downloaded += len
                        // 진행률 업데이트
                        if (fileLength > 0) {
                            // Example: 32 MB received of 64 MB declared gives 0.5. coerceIn caps
                            // the value at 1 if the server sends more than it declared.
                            onProgress((downloaded.toFloat() / fileLength).coerceIn(0f, 1f))
                        }
                    }
                    output.flush()
                }
            }
        } catch (e: Exception) {
            // 연결 단절 — 반쪽짜리 파일 폐기(조용히 손상된 APK가 남는 것을 방지)
            path.delete()
            throw IllegalStateException(
                "다운로드 중 연결이 끊겼습니다: ${e.localizedMessage ?: e.javaClass.simpleName}"
            )
        } finally {
            connection.disconnect()
        }

        // Content-Length 대비 실제 수신량 대조 — 서버가 조용히 잘라 보내는 경우 차단
        if (fileLength > 0 && downloaded < fileLength) {
            // This runs only when a length was declared. With no length, isLikelyApk is the only
            // check on the body's size.
            path.delete()
            throw IllegalStateException(
                "다운로드가 중간에 끊겼습니다 ($downloaded / $fileLength 바이트). 다시 시도해 주세요."
            )
        }

        // 실제 APK(zip)인지 대조한 뒤에야 반환한다. 검증을 통과해야만 파일을 돌려준다.
        if (!isLikelyApk(path)) {
            // The size is read before deletion so the message can report it.
            val size = path.length()
            path.delete() // 쓰레기 파일을 캐시에 남겨 두지 않는다
            throw IllegalStateException(
                "내려받은 파일이 올바른 APK가 아닙니다 (크기 $size 바이트)."
            )
        }
        // Sent only after verification, so reaching 1 means a usable file is being returned.
        onProgress(1f)
        path
    }

    /**
     * Errors such as a missing provider or no activity to handle the intent are printed and
     * swallowed, so the caller gets no signal.
     */
    fun installApk(apkFile: File) {
        try {
            // getUriForFile throws IllegalArgumentException unless a provider with this authority
            // is set up to share the cache directory.
            val authority = "${context.packageName}.fileprovider"
            val apkUri: Uri = FileProvider.getUriForFile(context, authority, apkFile)

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // Needed because the context may not be an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * 내려받은 파일이 실제로 설치 가능한 APK인지 대조한다 (Content-Length 신뢰 금지).
     *
     * 대조 항목(모두 통과해야 true):
     *  1. 파일이 존재하고 MIN_APK_BYTES 이상 — 오류 페이지·리다이렉트 안내 HTML은 통과 불가
     *  2. zip 시그니처("PK")로 시작 — APK는 zip 컨테이너다
     *  3. PackageManager가 패키지명을 읽을 수 있어야 하고, 패키지명이 우리 앱과 같아야 한다
     *     (읽지 못하면 이 항목은 실패로 본다)
     */
    fun isLikelyApk(apkFile: File): Boolean {
        // Example: a 999,999-byte file fails here without being opened.
        if (!apkFile.exists() || apkFile.length() < MIN_APK_BYTES) return false
        // read returns -1 on an empty stream, and any exception becomes false.
        val isZip = runCatching {
            apkFile.inputStream().use { input ->
                input.read() == 0x50 && input.read() == 0x4B // 'P', 'K'
            }
        }.getOrDefault(false)
        if (!isZip) return false
        // 패키지명을 읽지 못하면 실패, 읽었다면 우리 앱과 같아야 한다
        val packageName = runCatching {
            readArchivePackageInfo(apkFile)?.packageName
        }.getOrNull()
        // Comparing with this app's own package means only an update for this app is passed on to
        // the installer.
        return packageName != null && packageName == context.packageName
    }

    private fun readArchivePackageInfo(apkFile: File): PackageInfo? {
        val packageManager = context.packageManager
        // On API 33 and above, the flags overload replaces the deprecated int overload.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageArchiveInfo(
                apkFile.absolutePath,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
        }
    }

    /**
     * HttpURLConnection is not Closeable, so this private helper gives it use-style cleanup that
     * always disconnects.
     */
    private inline fun <T> HttpURLConnection.use(block: (HttpURLConnection) -> T): T = try {
        block(this)
    } finally {
        disconnect()
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val READ_TIMEOUT_MS = 30_000
        private const val DOWNLOAD_BUFFER = 64 * 1024
        private const val MAX_REDIRECTS = 5
        // 이보다 작은 파일은 오류 페이지로 본다.
        private const val MIN_APK_BYTES = 1_000_000L
        /**
         * Any other status, including 304, ends the redirect loop and is then judged by the 2xx
         * check.
         */
        val REDIRECT_CODES = setOf(
            HttpURLConnection.HTTP_MOVED_PERM,   // 301
            HttpURLConnection.HTTP_MOVED_TEMP,   // 302
            HttpURLConnection.HTTP_SEE_OTHER,    // 303
            307, 308
        )
    }
}
