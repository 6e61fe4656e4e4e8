package com.example.skinscopeai.chat

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 모델 파일을 `.part` 임시 파일로 한 번에 받은 뒤 최종 파일로 재명명한다.
 * 토큰은 선택 사항이며, 있으면 처음 요청한 URL과 같은 출처(scheme/host/port)로 가는 요청에만 Authorization 헤더로 보낸다.
 *
 * 작업은 [Dispatchers.IO]에서 두 단계로 진행한다:
 *  1) 리디렉션을 자동으로 따라가지 않고(instanceFollowRedirects=false) 직접 따라가며 최종 응답을 구한다.
 *  2) 최종 응답 본문을 단일 스트림으로 `.part` 파일에 기록한다.
 *
 *  - connectTimeout 15s / readTimeout 60s
 *  - 받은 바이트 수가 Content-Length보다 적으면 잘린 것으로 보고 `.part`를 지운다.
 *  - 진행률은 [onProgress]로 보낸다.
 */
class ModelDownloader {

    suspend fun download(
        url: String,
        dest: File,
        token: String? = null,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        // 1) 리디렉션을 한 단계씩 직접 따라가며 최종 URL의 응답을 구한다.
        val origin = URL(url)
        var current = origin
        var conn: HttpURLConnection
        var hops = 0
        while (true) {
            conn = current.openConnection() as HttpURLConnection
            // Redirects are followed by hand so that the origin check below runs on every hop.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.setRequestProperty("User-Agent", "SkinScopeAI")
            // The token goes only to the scheme, host and port of the first URL, so a redirect to
            // another host never receives the Authorization header.
            if (!token.isNullOrBlank() && sameOrigin(origin, current)) {
                conn.setRequestProperty("Authorization", "Bearer ${token.trim()}")
            }
            val code = conn.responseCode
            if (code !in REDIRECT_CODES) break
            val location = conn.getHeaderField("Location")
            conn.disconnect()
            // Five redirects are allowed and the sixth fails. A redirect with no Location also
            // fails, reporting the redirect status.
            if (location.isNullOrBlank() || ++hops > MAX_REDIRECTS) {
                throw DownloadException(code, messageFor(code))
            }
            // A relative Location is resolved against the URL that returned it.
            current = URL(current, location)
        }

        // 2) 최종 URL 커넥션에서 실제 파일 본문을 받는다.
        val finalConn = conn
        val code = finalConn.responseCode
        if (code !in 200..299) {
            finalConn.disconnect()
            throw DownloadException(code, messageFor(code))
        }
        val totalReported = finalConn.contentLengthLong

        dest.parentFile?.mkdirs()
        val part = File("${dest.path}.part")

        var downloaded = 0L
        try {
            finalConn.inputStream.use { input ->
                part.outputStream().use { out ->
                    val buf = ByteArray(BUFFER)
                    while (true) {
                        val n = input.read(buf)
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        downloaded += n
                        onProgress(downloaded, totalReported)
                    }
                    out.flush()
                }
            }
        } catch (e: Exception) {
            // The partial file is removed so a retry starts empty, and the original exception is
            // rethrown.
            part.delete()
            throw e
        } finally {
            finalConn.disconnect()
        }
        // contentLengthLong is -1 when the server sends no length, so the truncation check runs
        // only for a positive length.
        if (totalReported > 0L && downloaded < totalReported) {
            part.delete()
            throw DownloadException(
                httpCode = 0,
                message = "다운로드가 중간에 끊겼습니다. 다시 시도해 주세요.",
            )
        }
        // 기존 파일을 지우고 `.part` 파일을 최종 파일로 바꾼다.
        dest.delete()
        if (!part.renameTo(dest)) {
            part.delete()
            throw DownloadException(0, "모델 파일을 저장하지 못했어요. 저장 공간을 확인해 주세요.")
        }
        dest
    }

    private fun sameOrigin(a: URL, b: URL): Boolean {
        val portA = if (a.port == -1) a.defaultPort else a.port
        val portB = if (b.port == -1) b.defaultPort else b.port
        return a.protocol.equals(b.protocol, ignoreCase = true) &&
            a.host.equals(b.host, ignoreCase = true) &&
            portA == portB
    }

    fun messageFor(code: Int): String = when (code) {
        HttpURLConnection.HTTP_NOT_FOUND ->
            "모델 파일을 찾을 수 없어요 (404). 다운로드 URL을 확인해 주세요."
        HttpURLConnection.HTTP_UNAUTHORIZED,
        HttpURLConnection.HTTP_FORBIDDEN ->
            "모델 접근 권한이 필요해요 (HTTP $code). 라이선스 약관 동의 또는 허깅페이스 토큰이 필요한 모델일 수 있어요."
        else ->
            "다운로드에 실패했어요 (HTTP $code)."
    }

    /**
     * httpCode is 0 for failures that have no HTTP status, such as truncation or a failed rename.
     */
    class DownloadException(val httpCode: Int, message: String) : Exception(message)

    private companion object {
        private const val BUFFER = 256 * 1024
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 60_000
        private const val MAX_REDIRECTS = 5
        val REDIRECT_CODES = setOf(
            HttpURLConnection.HTTP_MOVED_PERM,      // 301
            HttpURLConnection.HTTP_MOVED_TEMP,      // 302
            HttpURLConnection.HTTP_SEE_OTHER,       // 303
            307,
            308,
        )
    }
}
