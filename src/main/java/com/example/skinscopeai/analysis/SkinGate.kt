package com.example.skinscopeai.analysis

/** Result of the on-device "is this skin?" image gate. */
enum class SkinGate { OK, NOT_SKIN }
