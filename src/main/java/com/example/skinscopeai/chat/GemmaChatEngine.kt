package com.example.skinscopeai.chat

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Environment
import com.example.skinscopeai.core.RemoteLog
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.Message
import com.google.ai.edge.litertlm.MessageCallback
import java.io.File
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Wraps LiteRT-LM (Google AI Edge) for on-device Gemma.
 * Prefers GPU backend, falls back to CPU.
 */
class GemmaChatEngine(private val context: Context) {

    private var engine: Engine? = null
    private var conversation: Conversation? = null
    // Estimated tokens the current conversation has consumed. Reset whenever the
    // conversation is (re)created.
    private var usedTokens = 0
    /**
     * This is 0 on a fresh conversation, which is what puts the system prompt in front of the next
     * message.
     */
    private var turnCount = 0
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * This serialises every use of engine and conversation. Mutex is not reentrant, so code
     * holding it must not call another method that locks it.
     */
    private val mutex = Mutex()

    // With all-files access the models live in the public Downloads folder;
    // otherwise they go to the app-specific external directory.
    private fun getModelDir(): File {
        val hasGrant = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            // Below Android R there is no all-files grant to check, so the public folder is always
            // tried.
            true
        }

        if (hasGrant) {
            val publicDir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                PUBLIC_DIR_NAME
            )
            // mkdirs can throw SecurityException; any failure falls through to the private
            // directory.
            runCatching {
                if (!publicDir.exists()) publicDir.mkdirs()
            }
            
            // A folder that could not be created or read falls back to app-specific storage.
            if (publicDir.exists() && publicDir.canRead()) {
                return publicDir
            }
        }

        val privateDir = File(context.getExternalFilesDir(null), PRIVATE_DIR_NAME)
        privateDir.mkdirs()
        return privateDir
    }

    val modelDirPath: String get() = getModelDir().absolutePath
    fun modelDir(): File = getModelDir()
    val targetModelFile: File get() = File(getModelDir(), DEFAULT_MODEL_FILE)

    /**
     * Where [url] lands once downloaded. Keeps its own filename, with any
     * query-string stripped; names without a model extension fall back to
     * [DEFAULT_MODEL_FILE].
     */
    fun targetFileFor(url: String): File {
        // Example: ".../gemma.litertlm?download=true" becomes "gemma.litertlm", and a name without
        // ".litertlm" or ".task" becomes DEFAULT_MODEL_FILE.
        val raw = url.substringAfterLast('/').substringBefore('?')
        val name = raw.takeIf {
            it.endsWith(".litertlm", ignoreCase = true) ||
                it.endsWith(".task", ignoreCase = true)
        } ?: DEFAULT_MODEL_FILE
        return File(getModelDir(), name)
    }

    fun hasModel(): Boolean = findModelFile() != null

    /**
     * Model files currently on disk, not restricted to the curated
     * [MODEL_OPTIONS] list. Withdrawn files are left out; sorted by name.
     */
    fun installedModels(): List<File> =
        getModelDir().listFiles()
            ?.filter { it.isFile && it.extension.lowercase() in MODEL_EXTENSIONS }
            ?.filterNot { it.name in WITHDRAWN_MODEL_FILES }
            ?.sortedBy { it.name }
            .orEmpty()

    /**
     * Deletes model files listed in [WITHDRAWN_MODEL_FILES] and clears the saved
     * selection if it points at one of them.
     */
    fun purgeWithdrawnModels() {
        getModelDir().listFiles()
            ?.filter { it.name in WITHDRAWN_MODEL_FILES }
            ?.forEach { file -> log("purge withdrawn ${file.name} ok=${file.delete()}") }
        // getString returns null when nothing is saved, and null is never in the set.
        if (prefs.getString(KEY_SELECTED, null) in WITHDRAWN_MODEL_FILES) {
            prefs.edit().remove(KEY_SELECTED).apply()
        }
    }

    /**
     * The model that should actually be loaded: the user's pick if that file is
     * still on disk, otherwise the first installed model, otherwise null.
     */
    fun findModelFile(): File? {
        val installed = installedModels()
        val selected = prefs.getString(KEY_SELECTED, null)
        // A saved pick that is missing or withdrawn falls back to the first installed model by
        // name order.
        return installed.find { it.name == selected } ?: installed.firstOrNull()
    }

    suspend fun selectModel(fileName: String) {
        prefs.edit().putString(KEY_SELECTED, fileName).apply()
        log("select $fileName")
        // close() takes the mutex, so the switch waits for any turn in progress.
        close() // reload on the next ensureReady()
    }

    fun deleteModelFile(fileName: String): Boolean {
        val ok = File(getModelDir(), fileName).delete()
        log("delete $fileName ok=$ok")
        return ok
    }

    fun deleteModel(): Boolean {
        var deleted = false
        // The delete call comes before || on purpose, so every file is still deleted after the
        // first success. The result is true if any delete succeeded.
        getModelDir().listFiles()?.forEach { if (it.isFile) deleted = it.delete() || deleted }
        return deleted
    }

    /** Total device RAM in MB. */
    fun totalRamMb(): Long {
        val info = ActivityManager.MemoryInfo()
        context.getSystemService(ActivityManager::class.java)?.getMemoryInfo(info)
        // If the service lookup returns null, totalMem stays 0 and this returns 0.
        return info.totalMem / BYTES_PER_MB
    }

    /** Lazy model load — safe to call from any thread. */
    suspend fun ensureReady() = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Both must be set; a null conversation triggers a full reload even when the engine
            // exists.
            if (engine != null && conversation != null) return@withContext
            val modelFile = findModelFile()
                ?: run {
                    log("no model in $modelDirPath")
                    throw ModelMissingException(modelDirPath)
                }
            log("load ${modelFile.name} (${modelFile.length() / BYTES_PER_MB} MB) ${memoryInfo()}")
            // GPU is tried first. createEngine returns null rather than throwing, so a GPU failure
            // falls through to CPU.
            engine = createEngine(modelFile, Backend.GPU(), "GPU")
                ?: createEngine(modelFile, Backend.CPU(), "CPU")
                ?: run {
                    log("init FAILED on every backend")
                    throw IllegalStateException("LiteRT-LM 엔진을 초기화하지 못했어요.")
                }
            // The engine is non-null here, because the elvis chain above either assigned it or
            // threw.
            conversation = engine!!.createConversation(ConversationConfig())
            turnCount = 0
            usedTokens = 0
        }
    }

    private fun createEngine(file: File, backend: Backend, name: String): Engine? {
        val start = System.currentTimeMillis()
        return runCatching {
            // Pin maxNumTokens to the same budget generate() counts against.
            val config = EngineConfig(
                modelPath = file.absolutePath,
                backend = backend,
                maxNumTokens = MAX_NUM_TOKENS
            )
            Engine(config).also { it.initialize() }
        }.onSuccess {
            log("init $name ok in ${System.currentTimeMillis() - start} ms, ${memoryInfo()}")
        }.onFailure {
            log("init $name failed after ${System.currentTimeMillis() - start} ms: $it")
        }.getOrNull()
    }

    private fun memoryInfo(): String {
        val info = ActivityManager.MemoryInfo()
        context.getSystemService(ActivityManager::class.java)?.getMemoryInfo(info)
        return "ram total=${info.totalMem / BYTES_PER_MB} MB avail=${info.availMem / BYTES_PER_MB} MB"
    }

    // Forwards to RemoteLog under the "llm" tag.
    private fun log(message: String) = RemoteLog.log("llm", message)

    // Rough token estimate: characters from U+1100 up (Hangul, CJK) ~1 token each,
    // other text ~1 token per 3 chars.
    private fun estimateTokens(text: String): Int {
        val cjk = text.count { it.code >= 0x1100 }
        // Integer division truncates. Example: "ab가나다" has length 5 and cjk 3, giving (5-3)/3 + 3
        // = 3. Each surrogate half of an emoji is also at or above 0x1100, so an emoji counts as
        // 2.
        return (text.length - cjk) / 3 + cjk
    }

    /** Send a chat turn, streaming partial text to [onPartial]. Returns the full reply. */
    suspend fun generate(
        userText: String,
        systemPrompt: String? = null,
        groundingContext: String? = null,
        onPartial: (String) -> Unit = {}
    ): String = withContext(Dispatchers.IO) {
        mutex.withLock {
            var conv = conversation
                ?: throw IllegalStateException("Engine not ready — call ensureReady() first")
            // Leave headroom for the model's reply before the budget is exhausted.
            val needed = estimateTokens(userText) +
                estimateTokens(groundingContext.orEmpty()) +
                estimateTokens(systemPrompt.orEmpty()) + REPLY_RESERVE_TOKENS
            // The turnCount check means the first turn of a conversation is always sent, even if
            // it alone exceeds the budget. A fresh conversation could not hold more anyway.
            // Example: usedTokens 3500 plus needed 800 is 4300, which is over 4096, so history is
            // dropped.
            if (turnCount > 0 && usedTokens + needed > MAX_NUM_TOKENS) {
                // New conversation = empty history = full token budget. Resetting
                // turnCount makes the system prompt go in again below.
                log("context ~$usedTokens tokens, starting a fresh conversation")
                // A failed close is ignored so that a broken conversation still gets replaced.
                runCatching { conv.close() }
                conv = (engine ?: throw IllegalStateException("Engine not ready"))
                    .createConversation(ConversationConfig())
                conversation = conv
                turnCount = 0
                usedTokens = 0
            }
            val text = buildString {
                // The system prompt goes only into a conversation's first turn, because later
                // turns already carry it in the conversation's history.
                if (turnCount == 0 && !systemPrompt.isNullOrBlank()) {
                    append(systemPrompt).append("\n\n")
                }
                if (!groundingContext.isNullOrBlank()) {
                    append(groundingContext).append("\n\n")
                }
                append(userText)
            }
            val reply = streamReply(conv, text, "chat#$turnCount", onPartial)
            turnCount += 1
            // in + out, matching the current conversation.
            usedTokens += estimateTokens(text) + estimateTokens(reply)
            reply
        }
    }

    /**
     * Send a single prompt WITHOUT touching the running [conversation]. Each call
     * is a fresh conversation (no buildup), created and closed here; the main
     * chat conversation and its history are left untouched.
     */
    suspend fun generateOneShot(
        userText: String,
        systemPrompt: String? = null,
        onPartial: (String) -> Unit = {}
    ): String = withContext(Dispatchers.IO) {
        mutex.withLock {
            // This needs a prior ensureReady(). It shares the mutex, so it waits for any running
            // chat turn and blocks the next one.
            val eng = engine ?: throw IllegalStateException("Engine not ready")
            val conv = eng.createConversation(ConversationConfig())
            val text = if (systemPrompt.isNullOrBlank()) userText else "$systemPrompt\n\n$userText"
            try {
                streamReply(conv, text, "oneshot", onPartial)
            } finally {
                // The temporary conversation is closed on success, error and cancellation alike.
                runCatching { conv.close() }
            }
        }
    }

    /** Start a fresh conversation (e.g. when user clears chat). */
    suspend fun resetConversation() {
        mutex.withLock {
            runCatching { conversation?.close() }
            // With no engine, conversation stays null and generate() throws until ensureReady()
            // runs.
            conversation = engine?.createConversation(ConversationConfig())
            turnCount = 0
            usedTokens = 0
        }
    }

    suspend fun close() {
        mutex.withLock {
            // Close order: conversation → engine
            runCatching { conversation?.close() }
            runCatching { engine?.close() }
            conversation = null
            engine = null
            turnCount = 0
            usedTokens = 0
        }
    }

    /**
     * Stream a single prompt into [conversation] and return the final text.
     * Resumes with the engine's error if it fails, and cancels the engine's
     * processing when the caller is cancelled.
     */
    private suspend fun streamReply(
        conversation: Conversation,
        input: String,
        label: String,
        onPartial: (String) -> Unit
    ): String = suspendCancellableCoroutine { cont ->
        val buffer = StringBuilder()
        val start = System.currentTimeMillis()
        var firstTokenAt = 0L
        var chunks = 0

        fun report(outcome: String) {
            val end = System.currentTimeMillis()
            // Example: 51 chunks decoded over 2000 ms gives 50 * 1000 / 2000 = 25.0 chunks/s.
            // Locale.US keeps a dot as the decimal separator whatever the device locale.
            val decodeMs = if (firstTokenAt > 0) end - firstTokenAt else 0L
            // Decode throughput with the first chunk excluded (it carries prefill).
            val rate = if (decodeMs > 0 && chunks > 1)
                "%.1f".format(Locale.US, (chunks - 1) * 1000.0 / decodeMs) else "-"
            log(
                "$label $outcome: in=${input.length} chars, first=${
                    if (firstTokenAt > 0) firstTokenAt - start else -1
                } ms, out=$chunks chunks/${buffer.length} chars in ${end - start} ms, $rate chunks/s"
            )
        }

        conversation.sendMessageAsync(
            Message.user(input),
            object : MessageCallback {
                override fun onMessage(message: Message) {
                    val chunk = textContent(message)
                    // Empty chunks are skipped so firstTokenAt marks the first real text.
                    if (chunk.isEmpty()) return
                    if (firstTokenAt == 0L) firstTokenAt = System.currentTimeMillis()
                    chunks++
                    buffer.append(chunk)
                    // onPartial receives the whole reply so far, not just the new chunk.
                    onPartial(buffer.toString())
                }

                override fun onDone() {
                    report("done")
                    // These isActive checks keep a late onDone or onError from resuming a
                    // continuation that was already cancelled or completed.
                    if (cont.isActive) cont.resume(buffer.toString())
                }

                override fun onError(t: Throwable) {
                    report("error $t")
                    if (cont.isActive) cont.resumeWithException(t)
                }
            }
        )

        // Cancelling the coroutine alone would not stop native decoding, so cancelProcess is
        // called here.
        cont.invokeOnCancellation {
            report("cancelled")
            runCatching { conversation.cancelProcess() }
        }
    }

    /**
     * Non-text contents are dropped.
     */
    private fun textContent(message: Message): String =
        message.contents.contents
            .filterIsInstance<Content.Text>()
            .joinToString(separator = "") { it.text }

    data class ModelOption(
        val title: String,
        val fileName: String,
        val url: String,
        val sizeMb: Int,
        val descKey: String,
        val minRamMb: Long
    )

    class ModelMissingException(val searchPath: String) :
        Exception("No Gemma model found in $searchPath")

    companion object {
        const val DEFAULT_MODEL_FILE = "gemma-4-E2B-it.litertlm"
        private const val PREFS = "skinscope_llm"
        private const val KEY_SELECTED = "selected_model"
        /**
         * 1 MB here is 1,048,576 bytes.
         */
        private const val BYTES_PER_MB = 1L shl 20
        private const val PUBLIC_DIR_NAME = "skinscope_llm"
        private const val PRIVATE_DIR_NAME = "llm"

        private val MODEL_EXTENSIONS = setOf("litertlm", "task")

        /**
         * Token budget of the conversation. It is given to the engine explicitly
         * (see [createEngine]) so the engine's context matches what generate()
         * budgets against.
         */
        private const val MAX_NUM_TOKENS = 4096

        /**
         * Room left for the reply, on top of what the prompts have used. The limit
         * includes the model's output, so spending the whole budget on input only
         * moves the failure to the reply.
         */
        private const val REPLY_RESERVE_TOKENS = 700


        /**
         * Files that are no longer an option. Deleted by purgeWithdrawnModels and
         * hidden from installedModels.
         */
        private val WITHDRAWN_MODEL_FILES = setOf("gemma-4-E4B-it.litertlm")

        const val DEFAULT_MODEL_URL =
            "https://huggingface.co/litert-community/gemma-4-E2B-it-litert-lm/resolve/main/gemma-4-E2B-it.litertlm"

        /**
         * Curated download menu. Models already installed that are not on this
         * list are still listed and manageable — see installedModels().
         */
        val MODEL_OPTIONS = listOf(
            ModelOption(
                "Gemma 4 E2B",
                DEFAULT_MODEL_FILE,
                DEFAULT_MODEL_URL,
                2468,
                "chat_model_e2b_desc",
                minRamMb = 5_000L
            )
        )
    }
}
