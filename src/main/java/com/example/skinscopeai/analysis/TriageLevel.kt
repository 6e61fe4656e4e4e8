/*
 * Four triage grades, declared HIGH first, so ordinal 0 means HIGH.
 */
package com.example.skinscopeai.analysis

enum class TriageLevel { HIGH, MEDIUM, LOW, NONE }
