package com.example.skinscopeai.comms

/** [DeviceLink]의 연결 상태. */
enum class LinkState { IDLE, DISCOVERING, CONNECTING, CONNECTED, ERROR }
