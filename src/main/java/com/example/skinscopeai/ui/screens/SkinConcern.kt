/*
 * Lists the skin concern categories, each paired with the drawable resource id used as its icon.
 */
package com.example.skinscopeai.ui.screens

import com.example.skinscopeai.R

enum class SkinConcern(val icon: Int) {
    DRY(R.drawable.chat_concern_dry),
    ACNE(R.drawable.chat_concern_acne),
    SPOT(R.drawable.chat_concern_spot),
    WRINKLE(R.drawable.chat_concern_wrinkle),
    REDNESS(R.drawable.chat_concern_redness),
    SUN(R.drawable.chat_concern_sun),
    HEALTH(R.drawable.chat_concern_health)
}
