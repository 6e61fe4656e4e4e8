package com.example.skinscopeai.chat

/** 채팅 모델 준비 상태. */
enum class ModelStatus { IDLE, LOADING, DOWNLOADING, READY, MISSING, ERROR }
