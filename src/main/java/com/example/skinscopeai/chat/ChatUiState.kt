package com.example.skinscopeai.chat

/** Full state for the chat screen. */
data class ChatUiState(
    val status: ModelStatus = ModelStatus.IDLE,
    val messages: List<ChatMessage> = emptyList(),
    val isGenerating: Boolean = false,
    val isGeneratingReport: Boolean = false,
    val professionalReport: String? = null,
    val modelDirPath: String? = null,
    val errorText: String? = null,
    val reportErrorText: String? = null,
    val topic: ChatTopic = ChatTopic.GENERAL,
    // Download progress.
    val downloadProgress: Float = 0f,
    val downloadedMb: Int = 0,
    val totalMb: Int = 0,
    // Model management.
    val activeModel: String? = null,
    val installedModels: List<String> = emptyList(),
    /** Physical device RAM in MB. */
    val deviceRamMb: Long = 0L,
    // Knowledge corpus.
    val knowledgeInstalled: Boolean = false,
    val knowledgeDownloading: Boolean = false,
    val knowledgeProgress: Float = 0f,
    val knowledgeError: String? = null,
)
