package com.example.skinscopeai.chat.knowledge

import com.example.skinscopeai.chat.ModelDownloader
import com.example.skinscopeai.core.RemoteLog
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 의료 지식 팩의 다운로드·설치·삭제와, 질문에 대한 검색을 한곳에서 맡아요.
 *
 *  · 설치 시 임시 디렉터리에 받고 무결성을 확인한 뒤에야 canonical 경로로 옮겨요.
 *    다운로드 도중 실패해도 canonical 팩은 건드려지지 않아요.
 */
class KnowledgeManager(modelDir: () -> File) {

  private val baseDir: () -> File = modelDir

  private val dir: File get() = File(baseDir(), DIR_NAME)
  private val embedderFile: File get() = File(dir, EMBEDDER_FILE)

  private val downloader = ModelDownloader()
  private val mutex = Mutex()
  private var kb: KnowledgeBase? = null

  fun isInstalled(): Boolean = KnowledgeBase.isInstalled(dir, embedderFile)

  /**
   * 팩을 내려받아 깔아요.
   *
   * [embedder .tflite 179,131,736 B] + [지식 팩 zip 15,243,598 B] = 총
   * [TOTAL_MB]≈185MB 예요. [onProgress]는 (누적바이트, 총바이트)예요.
   *
   * 원자적 교체: 이 zip을 canonical [dir]에 곧바로 풀지 않아요. 인접한
   * `kb.part` 임시 디렉터리에 embedder + zip을 모두 받고, zip 압축 해제,
   * [KnowledgeBase.isInstalled] 확인까지 통과해야만 canonical 경로로 rename해요.
   */
  suspend fun install(onProgress: (Long, Long) -> Unit) = withContext(Dispatchers.IO) {
    // The loaded index is released first so no open handle is left on files that get replaced, and
    // the next search reopens the new pack.
    close()
    val partDir = File(baseDir(), "$DIR_NAME.part")
    // Leftovers from an earlier failed install are wiped so they can't pass the integrity check.
    partDir.deleteRecursively()
    partDir.mkdirs()

    // 누적 진행률: embedder를 먼저 받고, 그 다음 zip을 받아요. onProgress가 둘 합산을
    // 받도록 zip 진행률에는 EMBEDDER_BYTES를 더해서 넘겨요.
    val grandTotal = EMBEDDER_BYTES + PACK_BYTES

    downloader.download(
      url = EMBEDDER_URL,
      dest = File(partDir, EMBEDDER_FILE),
    ) { done, _ -> onProgress(done, grandTotal) }

    val zipFile = downloader.download(
      url = PACK_URL,
      dest = File(partDir, "pack.zip"),
    ) { done, _ -> onProgress(EMBEDDER_BYTES + done, grandTotal) }

    // zip 안의 파일을 한 단계(평면)로 풀어요.
    ZipInputStream(zipFile.inputStream().buffered()).use { zin ->
      while (true) {
        val entry = zin.nextEntry ?: break
        // Folders are flattened, so two entries with the same leaf name in different folders
        // overwrite each other, and the later one wins.
        val name = File(entry.name).name // 안전하게 leaf 이름만 써요 (경로 traversal 방지)
        if (entry.isDirectory || name.isEmpty()) continue
        File(partDir, name).outputStream().use { out -> zin.copyTo(out) }
      }
    }
    zipFile.delete() // 용량 아끼려고 zip은 풀고 나면 바로 지워요

    // 무결성 확인 — 통과해야만 canonical로 옮겨요
    if (!KnowledgeBase.isInstalled(partDir, File(partDir, EMBEDDER_FILE))) {
      throw IllegalStateException("지식 팩 파일이 올바르지 않아요.")
    }

    // 원자적 교체 — 기존 canonical을 비우고, 검증된 임시 디렉터리를 rename해요.
    // Under the search lock, with an index that a search opened during the download released, so
    // the next search opens the new pack.
    mutex.withLock {
      runCatching { kb?.close() }; kb = null
      dir.deleteRecursively()
      if (!partDir.renameTo(dir)) {
        throw IllegalStateException("지식 팩을 저장하지 못했어요. 저장 공간을 확인해 주세요.")
      }
    }
    log("installed ${dir.absolutePath}")
  }

  /**
   * 팩 파일을 통째 제거해요.
   */
  suspend fun delete() = withContext(Dispatchers.IO) {
    close()
    log("delete ok=${dir.deleteRecursively()}")
  }

  /**
   * 질문 근거를 찾아요. 팩이 안 깔려 있거나 로드·검색에 실패하면 빈 리스트예요.
   *
   * 처음 호출 때만 인덱스를 읽어 메모리에 올리고(load), 그 뒤로는 재사용해요.
   */
  suspend fun search(question: String): List<KnowledgeHit> = withContext(Dispatchers.Default) {
    if (!isInstalled()) return@withContext emptyList()
    mutex.withLock {
      // A failed load isn't cached, so the next call tries again.
      val current = kb ?: runCatching {
        val t0 = System.currentTimeMillis()
        KnowledgeBase.open(dir, embedderFile).also {
          val ms = System.currentTimeMillis() - t0
          log("load ${it.count} passages in $ms ms")
        }
      }.onFailure { log("load failed: $it") }.getOrNull()
        ?.also { kb = it } ?: return@withLock emptyList()

      val t0 = System.currentTimeMillis()
      runCatching { current.search(question, k = TOP_K, minScore = MIN_SCORE) }
        .onSuccess {
          val ms = System.currentTimeMillis() - t0
          log("search $ms ms: ${it.joinToString { h -> "%.2f %s".format(h.score, h.title.take(40)) }.ifEmpty { "no hit" }}")
        }
        .onFailure { log("search failed: $it") }
        .getOrElse { emptyList() }
    }
  }

  /**
   * Taking the mutex makes this wait for a running search, and runCatching makes sure kb is
   * cleared even if closing throws.
   */
  suspend fun close() = mutex.withLock {
    runCatching { kb?.close() }; kb = null
  }

  private fun log(msg: String) = RemoteLog.log("kb", msg)

  companion object {
    private const val DIR_NAME = "kb"
    // Setting: a run or test points the pack's download base at this machine.
    private val BASE_URL: String get() =
      System.getProperty("skinscope.kb.url", "https://kb-files.example/downloads/kb")
    const val EMBEDDER_FILE =
      "embeddinggemma-300M_seq256_mixed-precision.tflite"

    const val EMBEDDER_BYTES = 179_131_736L
    const val PACK_BYTES = 15_243_598L
    private val EMBEDDER_URL get() = "$BASE_URL/$EMBEDDER_FILE"
    private val PACK_URL get() = "$BASE_URL/medkb-v1.zip"

    private const val MIN_SCORE = 0.47f

    private const val TOP_K = 3

    /** embedder + zip 합산 총용량(MB). */
    val TOTAL_MB: Int get() = ((EMBEDDER_BYTES + PACK_BYTES) / (1024L * 1024L)).toInt()
  }
}
