/*
 * Holds the string route names that navigation destinations are registered and navigated under,
 * such as the remote-capture route used by remoteSessionNavigate.
 */
package com.example.skinscopeai.ui.navigation

/**
 * A destination is matched by its exact string, so renaming a value changes every graph entry and
 * navigate call that uses it.
 */
object Routes {
    const val SPLASH = "splash"
    const val ONBOARDING = "onboarding"
    const val USAGE_GUIDE = "usageGuide"
    const val LANGUAGE_SELECT = "languageSelect"
    const val ROLE_SELECT = "roleSelect"
    const val HOME = "home"
    const val CAPTURE = "capture"
    const val LOADING = "loading"
    const val RESULT = "result"
    const val CHAT = "chat"
    const val SETTINGS = "settings"
    const val SKIN_CANCER = "skinCancer"
    const val DEVELOPER_CENTER = "developerCenter"
    const val STANDBY = "standby"
    const val REMOTE_PREVIEW = "remotePreview"
    const val REMOTE_CAPTURE = "remoteCapture"
    const val IMAGE_VIEW = "imageView"
    const val WEB_INSTALL = "webInstall"
}
