/*
 * Keeps the device role, link type and onboarding flag in a private SharedPreferences file and
 * mirrors each one in a StateFlow that observers can collect. Each flow is seeded from storage
 * when the store is built. Each setter writes storage first and then publishes the new value, so
 * collectors see the change at once.
 */
package com.example.skinscopeai.core

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists the toolkit's configuration (SharedPreferences) so the app remembers the
 * chosen role, link type and whether onboarding has been completed across launches.
 */
class RoleStore(context: Context) {
    /**
     * Declared before the flows because their initializers call the read functions, which need
     * prefs already assigned.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _role = MutableStateFlow(read())
    val role: StateFlow<DeviceRole> = _role.asStateFlow()

    private val _linkType = MutableStateFlow(readLinkType())
    val linkType: StateFlow<LinkType> = _linkType.asStateFlow()

    private val _onboardingCompleted = MutableStateFlow(readOnboarding())
    val onboardingCompleted: StateFlow<Boolean> = _onboardingCompleted.asStateFlow()

    /** True once the user has explicitly chosen a role this install (not UNSET). */
    val isConfigured: Boolean get() = _role.value != DeviceRole.UNSET

    fun setRole(role: DeviceRole) {
        // apply() saves to disk in the background, so the flow updates without waiting for the
        // write to finish.
        prefs.edit().putString(KEY_ROLE, role.name).apply()
        _role.value = role
    }

    fun setLinkType(type: LinkType) {
        prefs.edit().putString(KEY_LINK_TYPE, type.name).apply()
        _linkType.value = type
    }

    fun setOnboardingCompleted(completed: Boolean) {
        prefs.edit().putBoolean(KEY_ONBOARDING, completed).apply()
        _onboardingCompleted.value = completed
    }

    private fun read(): DeviceRole {
        val saved = prefs.getString(KEY_ROLE, null) ?: return DeviceRole.UNSET
        // A stored name that no longer matches an enum constant makes valueOf throw, which falls
        // back to UNSET here.
        return runCatching { DeviceRole.valueOf(saved) }.getOrDefault(DeviceRole.UNSET)
    }

    private fun readLinkType(): LinkType {
        // A fresh install, or a stored name that no longer matches, gives WIFI_LAN.
        val saved = prefs.getString(KEY_LINK_TYPE, null) ?: return LinkType.WIFI_LAN
        return runCatching { LinkType.valueOf(saved) }.getOrDefault(LinkType.WIFI_LAN)
    }

    /**
     * Defaults to false until setOnboardingCompleted(true) has been saved.
     */
    private fun readOnboarding(): Boolean = prefs.getBoolean(KEY_ONBOARDING, false)

    private companion object {
        const val PREFS = "logiscope_role"
        const val KEY_ROLE = "device_role"
        const val KEY_LINK_TYPE = "device_link_type"
        const val KEY_ONBOARDING = "onboarding_completed"
    }
}
