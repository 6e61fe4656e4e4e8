package com.example.skinscopeai.chat

/** Topic selected for the chat. */
enum class ChatTopic { GENERAL, FACE, SKIN_CANCER }
