/*
 * Runs a chat screen backed by an on-device language model. It loads, downloads, switches and
 * deletes model files through GemmaChatEngine and ModelDownloader, installs a knowledge base
 * through KnowledgeManager, and streams replies into one ChatUiState flow. Every state change goes
 * through _uiState.update, and the status field gates the rest: messages are sent only in READY,
 * and loads start only from IDLE. A scan result becomes a language-specific context string that
 * reaches the engine twice, in the system prompt and in the grounding text, next to numbered
 * passages from a knowledge search. Replies stream into the newest BOT message marked streaming,
 * and professional reports go either to a separate report field or into the chat.
 */
package com.example.skinscopeai.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.skinscopeai.analysis.ScanVerdict
import com.example.skinscopeai.analysis.SkinCancerResult
import com.example.skinscopeai.analysis.TriageLevel
import com.example.skinscopeai.chat.knowledge.KnowledgeHit
import com.example.skinscopeai.chat.knowledge.KnowledgeManager
import com.example.skinscopeai.core.AppLanguage
import com.example.skinscopeai.model.SkinAnalysisResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Owns one engine, one downloader and one knowledge manager for its whole lifetime and releases
 * them in onCleared; each UI change replaces the immutable ChatUiState with a copy.
 */
class ChatViewModel(app: Application) : AndroidViewModel(app) {

    private val engine = GemmaChatEngine(app)
    private val downloader = ModelDownloader()
    /**
     * The manager gets a lambda rather than a directory, so the engine's model directory is read
     * whenever the manager invokes it, not fixed when this object is built.
     */
    private val knowledge = KnowledgeManager { engine.modelDir() }

    /**
     * update applies each copy against the latest value, so progress callbacks, streaming
     * callbacks and user actions running in different coroutines do not overwrite each other's
     * fields.
     */
    private val _uiState = MutableStateFlow(ChatUiState())
    val uiState: StateFlow<ChatUiState> = _uiState.asStateFlow()

    /** 진단 결과에서 만들어진 컨텍스트 — 시스템 프롬프트와 참고 근거에 함께 쓰인다. */
    private var diagnosisContext: String? = null

    /** 현재 UI 언어 — 컨텍스트 라벨·응답 언어 결정에 사용. */
    private var currentLanguage: AppLanguage = AppLanguage.KO

    /**
     * Withdrawn models are purged before the first refresh, so the initial installed list and
     * active model are read after the purge.
     */
    init {
        engine.purgeWithdrawnModels()
        refreshModels()
    }

    // ──────────────────────────────────────────────
    //  모델 로드 / 관리
    // ──────────────────────────────────────────────

    fun initModel() {
        // LOADING is set before the coroutine starts so the UI reacts at once; the refresh inside
        // the coroutine keeps LOADING, because refreshModels only switches between MISSING and
        // IDLE.
        _uiState.update { it.copy(status = ModelStatus.LOADING, errorText = null) }
        viewModelScope.launch {
            val dirPath = engine.modelDirPath
            refreshModels()
            // If no model file is present, status drops to MISSING with the directory path for the
            // install screen, and the engine is never asked to load.
            if (!engine.hasModel()) {
                _uiState.update { it.copy(status = ModelStatus.MISSING, modelDirPath = dirPath) }
                return@launch
            }
            // Load exceptions are captured rather than thrown; success goes through greet to
            // READY, and failure shows the exception's localized message or, if it has none, its
            // class name.
            val result = runCatching { engine.ensureReady() }
            result.onSuccess { greet() }
            result.onFailure { e ->
                _uiState.update {
                    it.copy(
                        status = ModelStatus.ERROR,
                        modelDirPath = dirPath,
                        errorText = e.localizedMessage ?: e.javaClass.simpleName,
                    )
                }
            }
        }
    }

    /** 모델 파일 유무에 따라 MISSING ↔ IDLE 상태를 맞추고 설치된 모델 목록을 갱신한다. */
    fun refreshModels() {
        // update may run its lambda more than once under contention, so the engine lookups inside
        // it can repeat; hasModel is read once before it so the status decision uses a single
        // check.
        val hasModel = engine.hasModel()
        _uiState.update { s ->
            val status = when {
                // Transition table: MISSING with a file becomes IDLE, IDLE without a file becomes
                // MISSING, and LOADING, READY, DOWNLOADING and ERROR stay as they are, so this can
                // run during a load or download without changing its status.
                s.status == ModelStatus.MISSING && hasModel -> ModelStatus.IDLE
                s.status == ModelStatus.IDLE && !hasModel -> ModelStatus.MISSING
                else -> s.status
            }
            // The file-derived fields are rebuilt on each call from the engine and the knowledge
            // manager: directory path, active file name, installed file names, device RAM and the
            // knowledge install flag.
            s.copy(
                status = status,
                modelDirPath = engine.modelDirPath,
                activeModel = engine.findModelFile()?.name,
                installedModels = engine.installedModels().map { it.name },
                deviceRamMb = engine.totalRamMb(),
                knowledgeInstalled = knowledge.isInstalled(),
            )
        }
    }

    /** 설치된 다른 모델로 전환한다. */
    fun switchModel(fileName: String) {
        // markIdle drops a READY status back to IDLE and empties the messages, so sendMessage
        // rejects input until ensureLoaded or initModel loads the model again.
        viewModelScope.launch {
            engine.selectModel(fileName)
            markIdle()   // 새 모델은 다음 로드 때 적용된다
        }
    }

    /** 비활성 모델 파일 1개 삭제 후 목록 갱신. */
    fun deleteModelFile(fileName: String) {
        // Only inactive files are deleted; a name equal to the active model returns without any
        // change, and the refresh afterwards removes the deleted name from installedModels.
        if (fileName == _uiState.value.activeModel) return
        engine.deleteModelFile(fileName)
        refreshModels()
    }

    /** 지식 베이스 다운로드/설치. */
    fun downloadKnowledge() {
        // Blocks a second concurrent install; the flag is cleared only after the coroutine
        // finishes, whether the install succeeded or failed.
        if (_uiState.value.knowledgeDownloading) return
        _uiState.update { it.copy(knowledgeDownloading = true, knowledgeProgress = 0f, knowledgeError = null) }
        viewModelScope.launch {
            runCatching {
                knowledge.install { done, total ->
                    _uiState.update {
                        // Progress is done divided by total, clamped to 0..1; for example 30 of
                        // 120 gives 0.25, and a total of zero or less shows 0.
                        it.copy(knowledgeProgress = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f)
                    }
                }
            }.onFailure { e ->
                _uiState.update { it.copy(knowledgeError = e.message ?: e.javaClass.simpleName) }
            }
            // Runs after both outcomes; the refresh that follows re-reads knowledgeInstalled from
            // the manager, so the flag reflects whatever state the attempt left behind.
            _uiState.update { it.copy(knowledgeDownloading = false) }
            refreshModels()
        }
    }

    /** 설치된 지식 베이스 삭제. */
    fun deleteKnowledge() {
        viewModelScope.launch {
            // The refresh comes after the delete so that knowledgeInstalled is read once the
            // removal has finished.
            knowledge.delete()
            refreshModels()
        }
    }

    /**
     * Retrying reruns the full load path, including the check for a missing file, so it also works
     * from ERROR.
     */
    fun retryLoad() = initModel()

    /** 어느 화면에서 진입하든 IDLE 모델을 LOADING→READY로 올린다(이미 로드됐으면 스킵). */
    fun ensureLoaded() {
        // Only IDLE triggers a load; READY and LOADING need nothing, while MISSING, DOWNLOADING
        // and ERROR are left to downloadModel or retryLoad.
        if (_uiState.value.status == ModelStatus.IDLE) initModel()
    }

    /**
     * Default arguments supply the built-in model address and MODEL_TOKEN; callers can pass a
     * different URL and token.
     */
    fun downloadModel(
        url: String = "https://huggingface.co/litert-community/gemma-4-E2B-it-litert-lm/resolve/main/gemma-4-E2B-it.litertlm",
        token: String? = MODEL_TOKEN,
    ) {
        // The progress fields are zeroed before the transfer starts, so numbers from an earlier
        // download are never shown for the new one.
        _uiState.update {
            it.copy(status = ModelStatus.DOWNLOADING, errorText = null,
                downloadProgress = 0f, downloadedMb = 0, totalMb = 0)
        }
        viewModelScope.launch {
            // The engine picks the destination file from the URL; its file name is passed to
            // selectModel once the transfer completes.
            val dest = engine.targetFileFor(url)
            val result = runCatching {
                // MB values use integer division by BYTES_PER_MB. For example, 5,767,168 of
                // 10,485,760 bytes shows 5 of 10 MB with progress 0.55, and a total of zero or
                // less gives progress 0.
                downloader.download(url, dest, token) { done, total ->
                    _uiState.update {
                        it.copy(
                            downloadProgress = if (total > 0) (done.toFloat() / total)
                                .coerceIn(0f, 1f) else 0f,
                            downloadedMb = (done / BYTES_PER_MB).toInt(),
                            totalMb = (total / BYTES_PER_MB).toInt(),
                        )
                    }
                }
                // Selection is inside runCatching, so a selection failure is reported as a
                // download error as well.
                engine.selectModel(dest.name) // 다운로드한 모델을 활성 모델로 전환
            }
            // On success the new file is active and the status is IDLE with an empty chat; the
            // model is still unloaded until the next load.
            result.onSuccess { markIdle() }
            // A DownloadException's own message is shown as is; other errors use the localized
            // message or, failing that, the class name.
            result.onFailure { e ->
                val msg = if (e is ModelDownloader.DownloadException) e.message
                          else e.localizedMessage ?: e.javaClass.simpleName
                // The refresh runs first so installedModels and activeModel are current; it keeps
                // DOWNLOADING, and the update below then replaces that with ERROR.
                refreshModels()
                _uiState.update {
                    it.copy(status = ModelStatus.ERROR,
                        modelDirPath = engine.modelDirPath, errorText = msg)
                }
            }
        }
    }

    /** 모델 파일 유무에 따라 IDLE/MISSING 상태로 되돌리고 대화를 비운다. */
    private fun markIdle() {
        // Refreshes first, then sets the status from the file check whatever the previous value
        // was, unlike refreshModels, which only toggles MISSING and IDLE; this also clears the
        // error and the message list.
        refreshModels()
        _uiState.update {
            it.copy(status = if (engine.hasModel()) ModelStatus.IDLE else ModelStatus.MISSING,
                    messages = emptyList(), errorText = null)
        }
    }

    /** 엔진을 닫고 모델을 삭제한 뒤 설치 화면(MISSING)으로 되돌린다. */
    fun clearModel() {
        viewModelScope.launch {
            // Closing is best-effort: an exception from close is ignored so that the delete still
            // runs.
            runCatching { engine.close() }
            engine.deleteModel()
            refreshModels()
            // The status is set to MISSING without checking hasModel, and download progress is
            // reset so the install screen starts from zero.
            _uiState.update {
                it.copy(status = ModelStatus.MISSING, messages = emptyList(),
                        modelDirPath = engine.modelDirPath, errorText = null,
                        downloadProgress = 0f, downloadedMb = 0, totalMb = 0)
            }
        }
    }

    /**
     * Both callers invoke this only after ensureReady succeeds; it replaces the whole message list
     * with a single greeting, so earlier messages are dropped.
     */
    private fun greet() {
        refreshModels()
        _uiState.update {
            it.copy(
                status = ModelStatus.READY,
                messages = listOf(ChatMessage(Author.BOT, readyGreeting())),
                modelDirPath = engine.modelDirPath, errorText = null,
            )
        }
    }

    // ──────────────────────────────────────────────
    //  진단 결과 연동
    // ──────────────────────────────────────────────
    private enum class DxSource { FACE, SKIN_CANCER, NONE }
    /**
     * Records which kind of result produced diagnosisContext; applyContext compares it together
     * with the text to detect a repeat, and applyDiagnosis(null) checks it to keep a skin-cancer
     * context.
     */
    private var dxSource: DxSource = DxSource.NONE

    /** 현재 언어 변경을 반영한다. 이후 만들어지는 컨텍스트와 응답에 적용된다. */
    fun applyLanguage(lang: AppLanguage) {
        // Only the field changes: a context that is already built, and a greeting already on
        // screen, keep their old language until a new context is applied or the chat restarts. The
        // base prompt, the header and the fixed texts switch on their next use.
        if (lang == currentLanguage) return
        currentLanguage = lang
    }

    /**
     * 분석 결과가 들어오면 컨텍스트를 갱신한다.
     * - result==null: 피부암 선별 컨텍스트는 보존하고, 그 외에는 컨텍스트를 비운다.
     */
    fun applyDiagnosis(result: SkinAnalysisResult?) {
        // For example, with SKIN_CANCER as the source, null returns at once; with FACE or NONE as
        // the source, null clears the context and the topic becomes GENERAL.
        if (result == null) {
            if (dxSource == DxSource.SKIN_CANCER) return
            applyContext(null, DxSource.NONE)
            return
        }
        // The face context is rendered in the language current at this moment; a later
        // applyLanguage does not rebuild it.
        applyContext(buildDiagnosisContext(result, currentLanguage), DxSource.FACE)
    }

    /** 온디바이스 피부암 선별 결과를 컨텍스트로 등록한다(챗봇이 결과를 이해·설명하도록). */
    fun applySkinCancerDiagnosis(result: SkinCancerResult) {
        // Replaces any current context, including one from a face result, and records SKIN_CANCER
        // as the source.
        applyContext(buildSkinCancerContext(result, currentLanguage), DxSource.SKIN_CANCER)
    }

    /** 컨텍스트를 교체·초기화한다. context 가 바뀌고 모델이 준비된 상태면
     *  대화를 새 인사로 다시 시작해 LLM 기억도 초기화한다. 같은 결과가 다시 들어오면 보존. */
    private fun applyContext(newContext: String?, source: DxSource) {
        // == compares string content, so the same result rendered again in the same language
        // changes nothing and keeps the conversation; identical text from a different source still
        // counts as a change.
        if (newContext == diagnosisContext && source == dxSource) return
        // Both fields are written before any greeting is built, because readyGreeting reads
        // diagnosisContext to choose its text.
        diagnosisContext = newContext
        dxSource = source
        // 컨텍스트 소스에 따라 대화 주제를 정한다.
        val topic = when (source) {
            DxSource.FACE -> ChatTopic.FACE
            DxSource.SKIN_CANCER -> ChatTopic.SKIN_CANCER
            DxSource.NONE -> ChatTopic.GENERAL
        }
        val s = _uiState.value
        // Only a READY model has a conversation to reset; in other states only the topic changes,
        // and the matching greeting appears when greet runs after the next load.
        if (s.status == ModelStatus.READY) {
            // 대화 중: 대화를 초기화하고 새 컨텍스트에 맞는 인사로 다시 시작한다.
            viewModelScope.launch {
                // A reset failure is ignored so the UI still switches; messages, report, report
                // error and topic are replaced together in one update.
                runCatching { engine.resetConversation() }
                _uiState.update {
                    it.copy(
                        messages = listOf(ChatMessage(Author.BOT, readyGreeting())),
                        professionalReport = null,
                        reportErrorText = null,
                        topic = topic,
                    )
                }
            }
        } else {
            // The messages are left as they are, so any earlier chat stays visible until a load
            // replaces it with a greeting.
            _uiState.update { it.copy(topic = topic) }
        }
    }

    // ──────────────────────────────────────────────
    //  전송 / 대화 초기화
    // ──────────────────────────────────────────────

    fun sendMessage(text: String) {
        // Whitespace-only input is dropped; the trimmed text is both shown in the chat and sent to
        // the engine.
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        val s = _uiState.value
        // One generation at a time: isGenerating, set just below and also by generateReportInChat,
        // makes every further send return until the coroutine clears it.
        if (s.status != ModelStatus.READY || s.isGenerating) return

        // The user message and an empty BOT bubble with streaming set are appended in one update,
        // so the streaming helpers have a bubble to write into.
        _uiState.update {
            it.copy(
                messages = it.messages +
                    ChatMessage(Author.USER, trimmed) +
                    ChatMessage(Author.BOT, "", streaming = true),
                isGenerating = true,
            )
        }

        viewModelScope.launch {
            // The search runs on each message using the trimmed text; its hits feed both the
            // grounding block and the source list.
            val hits = knowledge.search(trimmed)                       // RAG 검색
            // Joins the context and the reference block with a blank line, skipping either one
            // when null; with no context and no hits the result is empty, and ifBlank turns it
            // into null, so no grounding is passed.
            val grounding = listOfNotNull(diagnosisContext, buildReferenceBlock(hits, currentLanguage))
                .joinToString("\n\n")
                .ifBlank { null }
            // Built after the search, with the diagnosis context appended again, so the context
            // reaches the engine in both the system prompt and the grounding.
            val sysPrompt = currentSystemPrompt()

            val result = runCatching {
                // Partial text streams through updateStreamingBot, and the returned value is the
                // full reply used to finalize the bubble.
                engine.generate(trimmed, sysPrompt, grounding,
                    this@ChatViewModel::updateStreamingBot)
            }
            // A blank reply is shown as the failure text; otherwise each hit becomes one source
            // line in the form title (source), in hit order.
            result.onSuccess { full ->
                val text = full.ifBlank { generationFailedText(currentLanguage) }
                // 출처(문서 제목과 출처) — 응답이 비어 있지 않을 때만 첨부
                val sources = if (full.isBlank()) emptyList()
                              else hits.map { "${it.title} (${it.source})" }
                replaceStreamingBot(text, streaming = false, sources = sources)
            }
            result.onFailure {
                // An exception ends with the same failure text, and the bubble is finalized so it
                // stops counting as streaming.
                replaceStreamingBot(generationFailedText(currentLanguage), streaming = false)
            }
            // Cleared after either branch, which re-enables sending and in-chat report generation.
            _uiState.update { it.copy(isGenerating = false) }
        }
    }

    /** 대화를 비우고 인사말로 다시 시작한다. 진단 컨텍스트와 주제는 유지된다. */
    fun clearConversation() {
        // Unlike applyContext, this resets whatever the status is; the greeting still depends on
        // whether a diagnosis context is set.
        viewModelScope.launch {
            runCatching { engine.resetConversation() }   // LLM 대화 기억 초기화
            _uiState.update { it.copy(messages = listOf(ChatMessage(Author.BOT, readyGreeting()))) }
        }
    }

    // ──────────────────────────────────────────────
    //  스트리밍 콜백에서 호출하는 헬퍼
    // ──────────────────────────────────────────────

    /** 진행 중인 봇 버블의 텍스트를 누적값으로 통째 교체한다. */
    fun updateStreamingBot(partial: String) {
        // partial is the accumulated text, not a delta, so each call overwrites the bubble.
        // indexOfLast picks the newest streaming BOT message, and if there is none, for example
        // after a context change replaced the list, the state is copied unchanged.
        _uiState.update { state ->
            val msgs = state.messages.toMutableList()
            val idx = msgs.indexOfLast { it.author == Author.BOT && it.streaming }
            if (idx >= 0) msgs[idx] = msgs[idx].copy(text = partial)
            state.copy(messages = msgs)
        }
    }

    /**
     * 진행 중인 봇 버블을 최종 텍스트와 출처로 교체한다.
     * [streaming]=false 이면 버블이 확정된다.
     */
    fun replaceStreamingBot(text: String, streaming: Boolean, sources: List<String> = emptyList()) {
        _uiState.update { state ->
            val msgs = state.messages.toMutableList()
            val idx = msgs.indexOfLast { it.author == Author.BOT && it.streaming }
            // Builds a new ChatMessage with text, streaming and sources passed by position, so
            // this depends on the order of that constructor's parameters. With streaming false,
            // the bubble no longer matches the search, and later partial updates skip it.
            if (idx >= 0) msgs[idx] = ChatMessage(Author.BOT, text, streaming, sources)
            state.copy(messages = msgs)
        }
    }

    // ──────────────────────────────────────────────
    //  전문 피부 상담 리포트 생성 (스트리밍)
    // ──────────────────────────────────────────────

    /**
     * 진단 컨텍스트를 기반으로 전문 피부 상담 리포트를 스트리밍으로 생성한다.
     */
    fun generateProfessionalReport(result: SkinAnalysisResult) {
        // Duplicate guard for this path only; it does not check isGenerating, so it does not wait
        // for a chat reply to finish.
        if (_uiState.value.isGeneratingReport) return // 중복 요청 차단

        // Built from the passed result rather than from the stored diagnosisContext, so a report
        // can cover a result that was never applied to the chat.
        val diagContext = buildDiagnosisContext(result, currentLanguage)
        val s = _uiState.value
        // IDLE is accepted because the coroutine loads the model first; MISSING, LOADING,
        // DOWNLOADING and ERROR fail at once with the model-missing text.
        if (s.status != ModelStatus.READY && s.status != ModelStatus.IDLE) {
            // 모델이 없거나 로드·다운로드 중이거나 에러 상태일 때
            _uiState.update { it.copy(reportErrorText = modelMissingText(currentLanguage)) }
            return
        }

        // professionalReport starts as an empty string, which differs from null, the value after a
        // failure or a context change.
        _uiState.update {
            it.copy(
                isGeneratingReport = true,
                professionalReport = "",       // 스트리밍 누적 텍스트 비우기
                reportErrorText = null
            )
        }

        viewModelScope.launch {
            val result = runCatching {
                // 모델 로드가 되어있지 않다면 로드 시도
                if (_uiState.value.status != ModelStatus.READY) {
                    engine.ensureReady()
                    greet()
                }

                val userPrompt = buildProfessionalReportPrompt(diagContext, currentLanguage)
                val sysPrompt = getProfessionalReportSystemPrompt(currentLanguage)

                // Each partial overwrites professionalReport with the accumulated text, and the
                // full text returned is written once more on success.
                engine.generateOneShot(userPrompt, sysPrompt) { partial ->
                    _uiState.update { it.copy(professionalReport = partial) }
                }
            }

            result.onSuccess { full ->
                _uiState.update { it.copy(isGeneratingReport = false, professionalReport = full) }
            }
            // On failure the partial report is cleared to null and the localized failure text is
            // set.
            result.onFailure {
                _uiState.update { 
                    it.copy(
                        isGeneratingReport = false, 
                        professionalReport = null,
                        reportErrorText = reportFailedText(currentLanguage)
                    ) 
                }
            }
        }
    }

    /** 채팅창에 전문 리포트를 대화 형식으로 실시간 삽입한다. */
    fun generateReportInChat(result: SkinAnalysisResult) {
        val s = _uiState.value
        // Requires READY, unlike the separate report path, and shares isGenerating with
        // sendMessage so the two cannot overlap.
        if (s.status != ModelStatus.READY || s.isGenerating) return

        val diagContext = buildDiagnosisContext(result, currentLanguage)
        // The request appears as a user message in the current language, followed by an empty
        // streaming BOT bubble that the report fills.
        _uiState.update {
            it.copy(
                messages = it.messages +
                    ChatMessage(Author.USER, reportRequestText(currentLanguage)) +
                    ChatMessage(Author.BOT, "", streaming = true),
                isGenerating = true
            )
        }

        viewModelScope.launch {
            // Uses generateOneShot with the report prompts instead of generate, so no knowledge
            // search, grounding or chat system prompt takes part.
            val result = runCatching {
                val userPrompt = buildProfessionalReportPrompt(diagContext, currentLanguage)
                val sysPrompt = getProfessionalReportSystemPrompt(currentLanguage)
                // 스트리밍 중간 결과는 채팅 버블에 바로 반영한다.
                engine.generateOneShot(userPrompt, sysPrompt, this@ChatViewModel::updateStreamingBot)
            }
            // A blank result and an exception both end with the in-chat failure text, and no
            // sources are attached to report bubbles.
            result.onSuccess { full ->
                replaceStreamingBot(full.ifBlank { reportInChatFailedText(currentLanguage) }, streaming = false)
            }
            result.onFailure {
                replaceStreamingBot(reportInChatFailedText(currentLanguage), streaming = false)
            }
            // 전송 버튼/입력창 잠금 해제
            _uiState.update { it.copy(isGenerating = false) }
        }
    }

    // ──────────────────────────────────────────────
    //  프롬프트 빌더
    // ──────────────────────────────────────────────

    /** 현재 인사말: 진단 컨텍스트가 없으면 기본, 있으면 결과 연동 안내 (언어별). */
    fun readyGreeting(): String = when (currentLanguage) {
        // Each language has two greetings, chosen by whether a context is set; callers therefore
        // build the greeting after diagnosisContext is updated.
        AppLanguage.EN -> if (diagnosisContext != null)
            "Hello! I will consult with you based on your recent skin analysis results. 😊\nPlease feel free to tell me what you want to know more about the results or your skin concerns."
            else "Hello! I'm your AI health & skin mentor. 😊\nAsk me about skin care, symptoms, illnesses or everyday health — whatever is on your mind."
        AppLanguage.JA -> if (diagnosisContext != null)
            "こんにちは！先ほど受けられた肌診断結果を参考にして相談に乗ります。 😊\n結果についてもっと知りたいことや、最近一番気になる肌の悩みを気軽にお話しください。"
            else "こんにちは！AIヘルス＆スキンメンターです。 😊\n肌のお手入れはもちろん、気になる症状や病気、日々の健康のことも気軽に聞いてください。"
        AppLanguage.ZH -> if (diagnosisContext != null)
            "您好！我将根据您刚才的皮肤诊断结果为您提供咨询。 😊\n对于诊断结果，如果您有想进一步了解的地方，或者有最近最担心的皮肤问题，请随时告诉我。"
            else "您好！我是 AI 健康与皮肤导师。 😊\n除了护肤，您也可以问我关于症状、疾病和日常健康的问题。"
        AppLanguage.VI -> if (diagnosisContext != null)
            "Xin chào! Tôi sẽ tư vấn cho bạn dựa trên kết quả phân tích da vừa rồi. 😊\nBạn cứ thoải mái hỏi thêm về kết quả hoặc vấn đề da khiến bạn băn khoăn nhất gần đây nhé."
            else "Xin chào! Tôi là AI tư vấn sức khỏe và làn da. 😊\nBạn có thể hỏi về chăm sóc da, triệu chứng, bệnh lý hay sức khỏe hằng ngày nhé."
        AppLanguage.KO -> if (diagnosisContext != null)
            "안녕하세요! 방금 받으신 피부 진단 결과를 참고해서 상담해 드릴게요. 😊\n결과에서 더 알고 싶은 점이나, 요즘 가장 신경 쓰이는 피부 고민을 편하게 말씀해 주세요."
            else "안녕하세요! 저는 AI 헬스·스킨 멘토예요. 😊\n피부 관리는 물론, 신경 쓰이는 증상이나 질환, 생활 건강에 대해서도 편하게 물어보세요."
    }

    /** 현재 언어에 맞는 시스템 프롬프트(+진단 컨텍스트). */
    fun currentSystemPrompt(): String {
        // Without a context the base prompt is returned alone; with one, a language-specific
        // header and the context text are appended, in that order.
        val base = getSystemPrompt(currentLanguage)
        val ctx = diagnosisContext ?: return base
        val header = when (currentLanguage) {
            AppLanguage.EN -> "\n\n=== The user's skin analysis results (base every answer on this; cite specific scores/metrics) ===\n"
            AppLanguage.JA -> "\n\n=== ユーザーの肌診断結果（毎回これに基づき、具体的な点数・指標を引用して回答） ===\n"
            AppLanguage.ZH -> "\n\n=== 用户的皮肤诊断结果（每次回答都基于此，并引用具体分数/指标） ===\n"
            AppLanguage.VI -> "\n\n=== Kết quả phân tích da của người dùng (dựa vào đây cho mọi câu trả lời; nêu cụ thể điểm số/chỉ số) ===\n"
            AppLanguage.KO -> "\n\n=== 사용자의 피부 진단 결과 (매 답변을 이 결과에 근거하고, 구체적인 점수·지표를 언급) ===\n"
        }
        return base + header + ctx
    }

    /** 언어별 기본 시스템 프롬프트. */
    private fun getSystemPrompt(lang: AppLanguage): String = when (lang) {
        // These rules tell the model how to treat the block from buildReferenceBlock, so the name
        // used for that block here and in its header should stay matched in each language.
        AppLanguage.EN -> """You are 'SKIN CHECK AI Health & Skin Mentor', a warm and careful health and skin-care consultant.
Besides skin concerns, you also answer questions about symptoms, illnesses and everyday health, step by step in plain English.

Rules to follow:
- When 'Reference material' is provided, base your answer on it first and never invent facts that are not in it.
- If the reference material does not match the question, ignore it and answer cautiously from general knowledge.
- Do not diagnose, prescribe or give medication doses; recommend seeing a doctor when symptoms are severe or persistent.
- For emergency signs (chest pain, trouble breathing, fainting, heavy bleeding, severe allergic reaction) tell the user to call emergency services right away.
- Talk like a conversation: ask a short follow-up question when the situation is unclear, and suggest practical things to do in daily life.
- Keep answers concise, friendly and warm. Use short lists when helpful.
- Answer in English."""

        AppLanguage.JA -> """あなたは「SKIN CHECK AIヘルス＆スキンメンター」という、温かく慎重な健康・肌の相談AIです。
肌の悩みだけでなく、症状や病気、日々の健康についての質問にも、分かりやすい日本語で順を追って答えてください。

守るべき原則:
- 「参考資料」が与えられたら、その内容を優先して根拠とし、資料にない事実は作らないでください。資料が英語でも日本語で分かりやすく説明してください。
- 参考資料が質問と合わない場合は無視し、一般的な知識で慎重に答えてください。
- 診断・処方・薬の用量の指示はせず、症状が重い場合や続く場合は医療機関の受診を勧めてください。
- 胸の痛み、呼吸困難、意識障害、大量出血、重いアレルギー反応などの緊急サインがあれば、すぐに救急(119)へ連絡するよう案内してください。
- 状況が分からないときは短く質問しながら会話するように答え、日常で実践できる具体的な方法を提案してください。
- 回答は長くなりすぎないよう、親しみやすく温かいトーンで。必要に応じて短いリストを使ってください。
- 日本語で回答してください。"""

        AppLanguage.ZH -> """你是名为“SKIN CHECK AI 健康与皮肤导师”的温暖而谨慎的健康与护肤咨询 AI。
除了皮肤问题，你也回答关于症状、疾病和日常健康的问题，用通俗易懂的中文一步步说明。

守则：
- 如果提供了“参考资料”，请优先以其为依据，不要编造资料中没有的事实。资料是英文时，请用中文解释清楚。
- 如果参考资料与问题无关，请忽略它，并根据一般知识谨慎回答。
- 不要做诊断、开处方或给出药物剂量；症状严重或持续时，建议就医。
- 出现胸痛、呼吸困难、意识不清、大量出血、严重过敏等紧急情况时，请提醒用户立即拨打急救电话。
- 像对话一样回答：情况不清楚时简短追问，并提出日常生活中可以实践的具体建议。
- 回答不要太长，语气友好温暖。必要时使用简短列表。
- 用中文回答。"""

        AppLanguage.VI -> """Bạn là 'SKIN CHECK AI tư vấn sức khỏe & da', một trợ lý tư vấn sức khỏe và chăm sóc da ấm áp, cẩn trọng.
Ngoài vấn đề về da, bạn còn trả lời các câu hỏi về triệu chứng, bệnh lý và sức khỏe hằng ngày, giải thích từng bước bằng tiếng Việt dễ hiểu.

Nguyên tắc cần tuân thủ:
- Khi có 'Tài liệu tham khảo', hãy ưu tiên dựa vào đó và không bịa ra thông tin không có trong tài liệu. Nếu tài liệu bằng tiếng Anh, hãy giải thích lại bằng tiếng Việt.
- Nếu tài liệu không liên quan đến câu hỏi, hãy bỏ qua và trả lời thận trọng theo kiến thức chung.
- Không chẩn đoán, kê đơn hay đưa liều thuốc; khuyên người dùng đi khám khi triệu chứng nặng hoặc kéo dài.
- Với dấu hiệu cấp cứu (đau ngực, khó thở, ngất, chảy máu nhiều, dị ứng nặng), hãy hướng dẫn gọi cấp cứu ngay.
- Trả lời như trò chuyện: hỏi lại ngắn gọn khi chưa rõ tình huống và gợi ý cách làm cụ thể trong sinh hoạt hằng ngày.
- Trả lời ngắn gọn, giọng thân thiện và ấm áp. Dùng danh sách ngắn khi cần.
- Trả lời bằng tiếng Việt."""

        AppLanguage.KO -> """너는 'SKIN CHECK AI 헬스·스킨 멘토'라는 이름의 따뜻하고 신중한 건강·피부 상담 AI야.
피부 고민뿐 아니라 증상, 질환, 생활 건강에 대한 질문에도 이해하기 쉬운 한국어로 차근차근 답해 줘.

지켜야 할 원칙:
- '참고 자료'가 함께 주어지면 그 내용을 우선 근거로 삼고, 자료에 없는 사실은 지어내지 마. 자료가 영어여도 한국어로 풀어서 설명해.
- 참고 자료가 질문과 맞지 않으면 무시하고 일반적인 지식으로 조심스럽게 답해.
- 진단이나 처방, 약 용량 지시는 하지 말고, 증상이 심하거나 오래가면 병원 진료를 권해.
- 가슴 통증, 호흡 곤란, 의식 저하, 심한 출혈이나 알레르기 같은 응급 신호가 있으면 바로 119에 연락하라고 안내해.
- 상황이 분명하지 않으면 짧게 되물어 가며 대화하듯 답하고, 일상에서 실천할 수 있는 구체적인 방법을 제안해.
- 답변은 너무 길지 않게, 친근하고 따뜻한 말투로. 필요하면 짧은 목록을 활용해.
- 한국어로 답해."""
    }

    /** RAG로 검색된 자료를 현재 언어 머리말로 감싼다. 항목별 [n]으로 묶어 근거 추적이 쉽게 한다. */
    private fun buildReferenceBlock(hits: List<KnowledgeHit>, lang: AppLanguage): String? {
        // No hits means no block, which lets sendMessage drop grounding entirely when there is no
        // context either.
        if (hits.isEmpty()) return null
        val header = when (lang) {
            AppLanguage.EN -> "=== Reference material (use it when it fits the question; do not invent anything beyond it) ==="
            AppLanguage.JA -> "=== 参考資料（質問に合う場合に根拠として使い、資料以外の事実は作らないこと。英語の資料は日本語で説明） ==="
            AppLanguage.ZH -> "=== 参考资料（与问题相关时作为依据，不要编造资料以外的事实；英文资料请用中文说明） ==="
            AppLanguage.VI -> "=== Tài liệu tham khảo (dùng khi phù hợp với câu hỏi; không bịa thêm; tài liệu tiếng Anh hãy giải thích bằng tiếng Việt) ==="
            AppLanguage.KO -> "=== 참고 자료 (질문과 맞을 때 근거로 쓰고, 자료에 없는 사실은 지어내지 마. 영어 자료는 한국어로 풀어서 설명) ==="
        }
        return buildString {
            append(header)
            // Entries are numbered from 1, each on its own title line, and each text is cut to
            // MAX_REFERENCE_CHARS; for example, two hits of 1,000 characters give the header, then
            // [1] and [2] with 700 characters each.
            hits.forEachIndexed { i, h ->
                append("\n[${i + 1}] ${h.title} (${h.source})\n")
                append(h.text.take(MAX_REFERENCE_CHARS))
            }
        }
    }

    /** 전문 피부 상담 리포트용 시스템 프롬프트 (언어별). */
    fun getProfessionalReportSystemPrompt(lang: AppLanguage): String = when (lang) {
        // Unlike the chat prompt, this one limits the model to the supplied analysis context and
        // has no knowledge-base instructions.
        AppLanguage.EN -> """You are SKIN CHECK AI Curator, an on-device skincare report assistant.
Use only the provided analysis context. Do not invent medical facts.
Do not make a definitive diagnosis, prescription, or treatment decision.
If lesion-related findings appear risky, recommend dermatologist review in cautious wording.
Keep the tone professional, concise, and premium.
Answer in English."""
        AppLanguage.JA -> """あなたはSKIN CHECK AI Curatorというオンデバイス肌レポート作成AIです。
提供された分析コンテキストだけを使用し、医学的事実を作り出さないでください。
確定診断、処方、治療判断は行わないでください。
病変関連のリスクが見られる場合は、慎重な表現で皮膚科専門医への相談を勧めてください。
専門的で簡潔、上質なトーンで回答してください。
日本語で回答してください。"""
        AppLanguage.ZH -> """你是 SKIN CHECK AI Curator，一名本地端皮肤报告助手。
仅使用提供的分析上下文，不要编造医学事实。
不要做出确诊、处方或治疗决定。
如果出现疑似风险较高的皮损相关结果，请以谨慎措辞建议皮肤科医生复核。
语气应专业、简洁、有品质感。
请用中文回答。"""
        AppLanguage.VI -> """Bạn là SKIN CHECK AI Curator, trợ lý soạn báo cáo chăm sóc da chạy trên thiết bị.
Chỉ sử dụng ngữ cảnh phân tích được cung cấp. Không bịa đặt thông tin y khoa.
Không đưa ra chẩn đoán xác định, kê đơn hay quyết định điều trị.
Nếu có dấu hiệu tổn thương đáng lo ngại, hãy khuyên đi khám bác sĩ da liễu bằng lời lẽ thận trọng.
Giữ giọng văn chuyên nghiệp, súc tích và cao cấp.
Trả lời bằng tiếng Việt."""
        AppLanguage.KO -> """너는 SKIN CHECK AI Curator라는 온디바이스 피부 리포트 작성 AI야.
제공된 분석 컨텍스트만 사용하고, 의학적 사실을 지어내지 마.
확정 진단, 처방, 치료 판단을 하지 마.
병변 관련 위험 신호가 있으면 조심스러운 표현으로 피부과 전문의 확인을 권장해.
전문적이고 간결하며 프리미엄한 톤으로 작성해.
한국어로 답해."""
    }

    /** 전문 피부 상담 리포트 작성용 프롬프트 */
    fun buildProfessionalReportPrompt(diagnosisContext: String, lang: AppLanguage): String = when (lang) {
        // The raw strings are not trimmed, so their leading newline and indentation are part of
        // the prompt; the parameter diagnosisContext shadows the field, so the template uses the
        // argument.
        AppLanguage.EN -> """
            Create a polished client-facing skin consultation report from the analysis context below.

            [Analysis Context]
            $diagnosisContext

            Required format:
            1. Executive summary
            2. Key findings
            3. Morning routine
            4. Evening routine
            5. Caution / dermatologist referral criteria
        """
        AppLanguage.JA -> """
            下記の分析コンテキストを基に、顧客向けの専門的な肌カウンセリングレポートを作成してください。

            [分析コンテキスト]
            $diagnosisContext

            必須構成:
            1. 総合サマリー
            2. 主な所見
            3. 朝のケアルーティン
            4. 夜のケアルーティン
            5. 注意事項 / 皮膚科相談の目安
        """
        AppLanguage.ZH -> """
            请根据以下分析上下文生成一份面向顾客的专业皮肤咨询报告。

            [分析上下文]
            $diagnosisContext

            必须包含:
            1. 综合总结
            2. 主要发现
            3. 早间护理流程
            4. 夜间护理流程
            5. 注意事项 / 建议就诊皮肤科的标准
        """
        AppLanguage.VI -> """
            Hãy soạn một báo cáo tư vấn da chỉnh chu dành cho khách hàng từ ngữ cảnh phân tích dưới đây.

            [Ngữ cảnh phân tích]
            $diagnosisContext

            Định dạng bắt buộc:
            1. Tóm tắt tổng quan
            2. Phát hiện chính
            3. Quy trình buổi sáng
            4. Quy trình buổi tối
            5. Lưu ý / tiêu chí nên đi khám da liễu
        """
        AppLanguage.KO -> """
            아래 분석 컨텍스트를 기반으로 고객에게 보여줄 전문 피부 상담 리포트를 작성해줘.

            [분석 컨텍스트]
            $diagnosisContext

            반드시 아래 형식으로 작성:
            1. 종합 요약
            2. 주요 소견
            3. 아침 케어 루틴
            4. 저녁 케어 루틴
            5. 주의사항 / 피부과 상담 권장 기준
        """
    }

    /** 진단 결과 → 챗 컨텍스트 텍스트 (언어별 라벨). */
    fun buildDiagnosisContext(r: SkinAnalysisResult, lang: AppLanguage): String {
        // Each language branch writes the same lines in the same order with its own labels, and an
        // empty metrics or solutions list drops the heading along with the items. For example,
        // score 72 in EN with no metrics or solutions gives the intro, '- Overall Score: 72/100'
        // and the summary line.
        val sb = StringBuilder()
        when (lang) {
            AppLanguage.EN -> {
                sb.append("Below are the user's skin analysis results. Refer to this context to provide personalized advice.\n")
                sb.append("- Overall Score: ${r.overallScore}/100\n")
                sb.append("- Summary: ${r.summary}\n")
                if (r.metrics.isNotEmpty()) {
                    sb.append("- Detail Metrics:\n")
                    r.metrics.forEach { m ->
                        sb.append("  · ${m.label}: ${m.value} points (${m.statusText})\n")
                    }
                }
                if (r.solutions.isNotEmpty()) {
                    sb.append("- Recommended Care:\n")
                    r.solutions.forEach { s ->
                        sb.append("  · ${s.title}: ${s.description}\n")
                    }
                }
            }
            AppLanguage.JA -> {
                sb.append("以下はユーザーがたった今受けた肌診断結果です。カウンセリング時にこの内容を必ず参考にして、個人に合わせて回答してください。\n")
                sb.append("- 総合点数: ${r.overallScore}/100\n")
                sb.append("- 要約: ${r.summary}\n")
                if (r.metrics.isNotEmpty()) {
                    sb.append("- 詳細指標:\n")
                    r.metrics.forEach { m ->
                        sb.append("  · ${m.label}: ${m.value}点 (${m.statusText})\n")
                    }
                }
                if (r.solutions.isNotEmpty()) {
                    sb.append("- 推奨ケア:\n")
                    r.solutions.forEach { s ->
                        sb.append("  · ${s.title}: ${s.description}\n")
                    }
                }
            }
            AppLanguage.ZH -> {
                sb.append("以下是用户刚刚获得的皮肤诊断结果。咨询时请务必参考此内容，提供个性化回答。\n")
                sb.append("- 综合得分: ${r.overallScore}/100\n")
                sb.append("- 总结: ${r.summary}\n")
                if (r.metrics.isNotEmpty()) {
                    sb.append("- 详细指标:\n")
                    r.metrics.forEach { m ->
                        sb.append("  · ${m.label}: ${m.value}分 (${m.statusText})\n")
                    }
                }
                if (r.solutions.isNotEmpty()) {
                    sb.append("- 推荐护理方案:\n")
                    r.solutions.forEach { s ->
                        sb.append("  · ${s.title}: ${s.description}\n")
                    }
                }
            }
            AppLanguage.VI -> {
                sb.append("Dưới đây là kết quả phân tích da của người dùng. Hãy tham khảo ngữ cảnh này để tư vấn riêng cho họ.\n")
                sb.append("- Điểm tổng: ${r.overallScore}/100\n")
                sb.append("- Tóm tắt: ${r.summary}\n")
                if (r.metrics.isNotEmpty()) {
                    sb.append("- Chỉ số chi tiết:\n")
                    r.metrics.forEach { m ->
                        sb.append("  · ${m.label}: ${m.value} điểm (${m.statusText})\n")
                    }
                }
                if (r.solutions.isNotEmpty()) {
                    sb.append("- Chăm sóc đề xuất:\n")
                    r.solutions.forEach { s ->
                        sb.append("  · ${s.title}: ${s.description}\n")
                    }
                }
            }
            AppLanguage.KO -> {
                sb.append("아래는 사용자가 방금 받은 피부 진단 결과야. 상담할 때 이 내용을 반드시 참고해서 개인 맞춤으로 답해줘.\n")
                sb.append("- 종합 점수: ${r.overallScore}/100\n")
                sb.append("- 요약: ${r.summary}\n")
                if (r.metrics.isNotEmpty()) {
                    sb.append("- 세부 지표:\n")
                    r.metrics.forEach { m ->
                        sb.append("  · ${m.label}: ${m.value}점 (${m.statusText})\n")
                    }
                }
                if (r.solutions.isNotEmpty()) {
                    sb.append("- 추천 케어:\n")
                    r.solutions.forEach { s ->
                        sb.append("  · ${s.title}: ${s.description}\n")
                    }
                }
            }
        }
        return sb.toString()
    }

    /** 온디바이스 피부암 선별 결과 → 챗 컨텍스트(언어별). 결과를 이해하고 사용자 질문에 답할 근거. */
    private fun buildSkinCancerContext(r: SkinCancerResult, lang: AppLanguage): String {
        // Drops the first entry of r.all and keeps at most OTHER_PREDICTIONS_IN_CONTEXT of the
        // rest; seven entries give entries 2 to 4, and a single entry gives none, so the heading
        // for other possibilities is left out.
        val others = r.all.drop(1).take(OTHER_PREDICTIONS_IN_CONTEXT)
        val sb = StringBuilder()
        when (lang) {
            AppLanguage.EN -> {
                sb.append("Below is the user's on-device skin-lesion screening result — a reference, NOT a medical diagnosis. Explain it kindly in plain language, answer their questions, and if the risk seems high, gently recommend seeing a dermatologist.\n")
                // Each branch writes the top label with its percent, then the triage label and the
                // verdict lines from the helpers, all in the same language as the intro.
                sb.append("- Most likely: ${r.top.label} (${r.top.percent}%)\n")
                sb.append("- Risk level: ${triageLabel(r.triage, lang)}\n")
                sb.append(verdictLine(r, lang))
                if (others.isNotEmpty()) {
                    sb.append("- Other possibilities:\n")
                    others.forEach { sb.append("  · ${it.label} (${it.percent}%)\n") }
                }
            }
            AppLanguage.JA -> {
                sb.append("以下はユーザーがたった今受けた端末内の皮膚病変スクリーニング結果です（医療診断ではなく参考用）。分かりやすく丁寧に説明し、質問に答えてください。リスクが高そうな場合は、皮膚科専門医への受診をやさしく勧めてください。\n")
                sb.append("- 最も可能性が高い分類: ${r.top.label} (${r.top.percent}%)\n")
                sb.append("- リスクレベル: ${triageLabel(r.triage, lang)}\n")
                sb.append(verdictLine(r, lang))
                if (others.isNotEmpty()) {
                    sb.append("- その他の可能性:\n")
                    others.forEach { sb.append("  · ${it.label} (${it.percent}%)\n") }
                }
            }
            AppLanguage.ZH -> {
                sb.append("以下是用户刚刚获得的本机皮肤病变筛查结果（仅供参考，并非医疗诊断）。请用通俗易懂的语言耐心解释并回答问题；如果风险较高，请委婉建议就诊皮肤科。\n")
                sb.append("- 最可能的分类: ${r.top.label} (${r.top.percent}%)\n")
                sb.append("- 风险等级: ${triageLabel(r.triage, lang)}\n")
                sb.append(verdictLine(r, lang))
                if (others.isNotEmpty()) {
                    sb.append("- 其他可能性:\n")
                    others.forEach { sb.append("  · ${it.label} (${it.percent}%)\n") }
                }
            }
            AppLanguage.VI -> {
                sb.append("Dưới đây là kết quả sàng lọc tổn thương da trên thiết bị của người dùng — chỉ để tham khảo, KHÔNG phải chẩn đoán y khoa. Hãy giải thích nhẹ nhàng, dễ hiểu và trả lời câu hỏi; nếu nguy cơ có vẻ cao, hãy khéo léo khuyên đi khám bác sĩ da liễu.\n")
                sb.append("- Khả năng cao nhất: ${r.top.label} (${r.top.percent}%)\n")
                sb.append("- Mức độ nguy cơ: ${triageLabel(r.triage, lang)}\n")
                sb.append(verdictLine(r, lang))
                if (others.isNotEmpty()) {
                    sb.append("- Các khả năng khác:\n")
                    others.forEach { sb.append("  · ${it.label} (${it.percent}%)\n") }
                }
            }
            AppLanguage.KO -> {
                sb.append("아래는 사용자가 방금 받은 온디바이스 피부 병변 선별 결과야(의료 진단이 아닌 참고용). 쉬운 말로 친절하게 설명하고 질문에 답해줘. 위험도가 높아 보이면 피부과 전문의 상담을 부드럽게 권해줘.\n")
                sb.append("- 가장 가능성 높은 분류: ${r.top.label} (${r.top.percent}%)\n")
                sb.append("- 위험도: ${triageLabel(r.triage, lang)}\n")
                sb.append(verdictLine(r, lang))
                if (others.isNotEmpty()) {
                    sb.append("- 기타 가능성:\n")
                    others.forEach { sb.append("  · ${it.label} (${it.percent}%)\n") }
                }
            }
        }
        return sb.toString()
    }

    /** 병변/정상/불확실 판정 라인과 악성 가능성 합계 라인. */
    private fun verdictLine(r: SkinCancerResult, lang: AppLanguage): String = when (lang) {
        // Returns two lines, the verdict and the malignant percentage, each ending in a newline so
        // the caller can append it directly; the when over ScanVerdict has no else, so a new
        // verdict value will not compile until it is worded here.
        AppLanguage.EN -> "- Verdict: ${when (r.verdict) {
            ScanVerdict.LESION -> "lesion classified"
            ScanVerdict.NORMAL -> "looks like normal skin (no lesion found in the guide circle)"
            ScanVerdict.UNCERTAIN -> "uncertain — no class was convincing"
        }}\n- Malignant probability (melanoma+BCC+SCC): ${r.malignantPercent}%\n"
        AppLanguage.JA -> "- 判定: ${when (r.verdict) {
            ScanVerdict.LESION -> "病変として分類"
            ScanVerdict.NORMAL -> "正常な皮膚と判断（ガイド内に病変なし）"
            ScanVerdict.UNCERTAIN -> "判定困難 — 確信できる分類なし"
        }}\n- 悪性の可能性（合計）: ${r.malignantPercent}%\n"
        AppLanguage.ZH -> "- 判定: ${when (r.verdict) {
            ScanVerdict.LESION -> "已分类为病变"
            ScanVerdict.NORMAL -> "判断为正常皮肤（引导圈内未见病变）"
            ScanVerdict.UNCERTAIN -> "难以判断 — 没有足够确定的分类"
        }}\n- 恶性可能性（合计）: ${r.malignantPercent}%\n"
        AppLanguage.VI -> "- Kết luận: ${when (r.verdict) {
            ScanVerdict.LESION -> "đã phân loại là tổn thương"
            ScanVerdict.NORMAL -> "có vẻ là da bình thường (không thấy tổn thương trong vòng hướng dẫn)"
            ScanVerdict.UNCERTAIN -> "không chắc chắn — không có phân loại đủ tin cậy"
        }}\n- Khả năng ác tính (tổng): ${r.malignantPercent}%\n"
        AppLanguage.KO -> "- 판정: ${when (r.verdict) {
            ScanVerdict.LESION -> "병변으로 분류됨"
            ScanVerdict.NORMAL -> "정상 피부로 판단(가이드 원 안에 병변 없음)"
            ScanVerdict.UNCERTAIN -> "판단 불가 — 충분히 확실한 분류 없음"
        }}\n- 악성 가능성 합계: ${r.malignantPercent}%\n"
    }

    /** 위험 분류(triage) 라벨(언어별). 모델에 근거로 넘길 평문. */
    private fun triageLabel(triage: TriageLevel, lang: AppLanguage): String = when (triage) {
        // Nested when expressions over level and language, neither with an else, so a new
        // TriageLevel or AppLanguage value needs a label here before the code compiles.
        TriageLevel.HIGH -> when (lang) {
            AppLanguage.EN -> "High — see a dermatologist promptly"
            AppLanguage.JA -> "高 — 早めの皮膚科受診を推奨"
            AppLanguage.ZH -> "高 — 建议尽快就诊皮肤科"
            AppLanguage.VI -> "Cao — nên đi khám da liễu sớm"
            AppLanguage.KO -> "높음 — 신속한 피부과 진료 권장"
        }
        TriageLevel.MEDIUM -> when (lang) {
            AppLanguage.EN -> "Medium — a routine check is advised"
            AppLanguage.JA -> "中 — 一般的な受診を推奨"
            AppLanguage.ZH -> "中 — 建议常规就诊"
            AppLanguage.VI -> "Trung bình — nên đi khám định kỳ"
            AppLanguage.KO -> "보통 — 일반 진료 권장"
        }
        TriageLevel.LOW -> when (lang) {
            AppLanguage.EN -> "Low — self-monitoring"
            AppLanguage.JA -> "低 — 自己管理"
            AppLanguage.ZH -> "低 — 自我管理"
            AppLanguage.VI -> "Thấp — tự theo dõi"
            AppLanguage.KO -> "낮음 — 자가 관리 권장"
        }
        TriageLevel.NONE -> when (lang) {
            AppLanguage.EN -> "None — no finding"
            AppLanguage.JA -> "なし — 所見なし"
            AppLanguage.ZH -> "无 — 未见异常"
            AppLanguage.VI -> "Không — không có phát hiện"
            AppLanguage.KO -> "없음 — 이상 소견 없음"
        }
    }

    // ──────────────────────────────────────────────
    //  언어별 짧은 텍스트
    // ──────────────────────────────────────────────

    private fun generationFailedText(lang: AppLanguage): String = when (lang) {
        // Used in sendMessage both for a blank reply and for an exception.
        AppLanguage.EN -> "(Failed to generate response. Please try again.)"
        AppLanguage.JA -> "(応答を生成できませんでした。もう一度お試しください。)"
        AppLanguage.ZH -> "(未能生成回复。请再试一次。)"
        AppLanguage.VI -> "(Không tạo được câu trả lời. Vui lòng thử lại.)"
        AppLanguage.KO -> "(응답을 생성하지 못했어요. 다시 시도해 주세요.)"
    }

    /**
     * Goes to reportErrorText for the separate report path, not into a chat bubble.
     */
    private fun reportFailedText(lang: AppLanguage): String = when (lang) {
        AppLanguage.EN -> "Failed to generate report."
        AppLanguage.JA -> "レポート生成に失敗しました。"
        AppLanguage.ZH -> "报告生成失败。"
        AppLanguage.VI -> "Tạo báo cáo thất bại."
        AppLanguage.KO -> "리포트 생성에 실패했어요."
    }

    /**
     * Final bubble text for an in-chat report when the output is blank or generation throws.
     */
    private fun reportInChatFailedText(lang: AppLanguage): String = when (lang) {
        AppLanguage.EN -> "(Failed to generate the report. Please try again.)"
        AppLanguage.JA -> "(レポートを生成できませんでした。もう一度お試しください。)"
        AppLanguage.ZH -> "(未能生成报告。请再试一次。)"
        AppLanguage.VI -> "(Không tạo được báo cáo. Vui lòng thử lại.)"
        AppLanguage.KO -> "(리포트를 생성하지 못했어요. 다시 시도해 주세요.)"
    }

    /**
     * Also shown when a model file exists but is loading, downloading or in error, because
     * generateProfessionalReport uses it for every status other than READY and IDLE.
     */
    private fun modelMissingText(lang: AppLanguage): String = when (lang) {
        AppLanguage.EN -> "Local LLM model is not installed yet."
        AppLanguage.JA -> "ローカルLLMモデルがまだインストールされていません。"
        AppLanguage.ZH -> "尚未安装本地 LLM 模型。"
        AppLanguage.VI -> "Mô hình LLM cục bộ chưa được cài đặt."
        AppLanguage.KO -> "로컬 LLM 모델이 아직 설치되지 않았어요."
    }

    /**
     * Becomes the user bubble shown before an in-chat report; it is display text only, since the
     * model receives buildProfessionalReportPrompt instead.
     */
    private fun reportRequestText(lang: AppLanguage): String = when (lang) {
        AppLanguage.EN -> "\uD83D\uDCCB Please publish a professional report based on my results."
        AppLanguage.JA -> "\uD83D\uDCCB 診断結果をもとに専門レポートを作成してください。"
        AppLanguage.ZH -> "\uD83D\uDCCB 请根据我的诊断结果生成一份专业报告。"
        AppLanguage.VI -> "\uD83D\uDCCB Hãy tạo báo cáo chuyên sâu dựa trên kết quả của tôi."
        AppLanguage.KO -> "\uD83D\uDCCB 진단 결과로 전문 리포트를 발행해줘."
    }

    /**
     * The new scope is not stored, so nothing cancels it; each close is wrapped on its own, so a
     * failure closing the engine does not skip closing the knowledge manager.
     */
    override fun onCleared() {
        super.onCleared()
        // viewModelScope is already cancelled here, so the release runs in a scope of its own.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { engine.close() }
            runCatching { knowledge.close() }
        }
    }

    /**
     * The first two constants limit how much scan and reference text goes into prompts, and
     * MODEL_TOKEN is the default token argument of downloadModel.
     */
    companion object {
        /** 챗 컨텍스트에 넣는 피부암 선별 결과 상위 예측 외 추가 후보 수. */
        private const val OTHER_PREDICTIONS_IN_CONTEXT = 3
        /** 참고 문서 한 항목당 최대 길이. */
        private const val MAX_REFERENCE_CHARS = 700
        /**
         * A Long constant (1,048,576) keeps the byte division in Long before the result is
         * converted with toInt.
         */
        private const val BYTES_PER_MB = 1024 * 1024L
        /** 모델 다운로드에 쓰는 기본 토큰(없음). */
        val MODEL_TOKEN: String? = null
    }
}
