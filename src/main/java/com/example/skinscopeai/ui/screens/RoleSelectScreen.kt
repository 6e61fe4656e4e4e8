/*
 * Lets the user choose what this device does (solo, capture or console) and which Wi-Fi link it
 * uses, then reports each choice to the caller through callbacks. RoleSelectScreen lays out a
 * header, three RoleCards and a GlassCard holding two LinkTypeChips, and it keeps no state of its
 * own. Picking a role calls onRoleSelected once. Picking a link type calls onLinkTypeSelected, but
 * the highlighted chip comes only from currentLinkType, so the highlight changes only when the
 * caller passes a new value back in. Both the header and the bottom button call onBack.
 */
package com.example.skinscopeai.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.skinscopeai.core.DeviceRole
import com.example.skinscopeai.core.LinkType
import com.example.skinscopeai.core.LocalAppLanguage
import com.example.skinscopeai.core.Localization
import com.example.skinscopeai.ui.components.GlassCard
import com.example.skinscopeai.ui.components.PremiumBackground
import com.example.skinscopeai.ui.components.SubPageHeader
import com.example.skinscopeai.ui.theme.accentHighlight
import com.example.skinscopeai.ui.theme.accentPrimary
import com.example.skinscopeai.ui.theme.brandHoney
import com.example.skinscopeai.ui.theme.outlineSoft
import com.example.skinscopeai.ui.theme.surfaceSoft
import com.example.skinscopeai.ui.theme.textDark
import com.example.skinscopeai.ui.theme.textMuted

// =====================================================================
// RoleSelectScreen.kt  "whose job is this device?" screen
// =====================================================================

@Composable
fun RoleSelectScreen(
    currentLinkType: LinkType,
    onRoleSelected: (DeviceRole) -> Unit,
    onLinkTypeSelected: (LinkType) -> Unit,
    onBack: () -> Unit
) {
    // Every visible string is fetched from Localization by key for this language, so the whole
    // screen switches language together; the badges and chip labels are literals and do not
    // change.
    val lang = LocalAppLanguage.current
    PremiumBackground {
        Column(modifier = Modifier.fillMaxSize()) {
            SubPageHeader(Localization.get("role_select_title", lang), onBack)
            // Insets are applied before verticalScroll, so the scroll viewport stays clear of the
            // side and bottom system bars. The 22/8 dp padding comes after verticalScroll, so it
            // scrolls with the content. No top inset is added in this column.
            Column(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom)).verticalScroll(rememberScrollState()).padding(horizontal = 22.dp, vertical = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(Localization.get("role_select_desc", lang), color = textMuted, fontSize = 13.sp, lineHeight = 19.sp)

                Spacer(Modifier.height(22.dp))

                // The solo option sends DeviceRole.UNSET rather than a separate solo value, so a
                // caller that checks for UNSET will treat a solo pick the same as a device with no
                // role set.
                RoleCard(
                    badge = "SOLO",
                    title = Localization.get("role_solo_title", lang),
                    desc  = Localization.get("role_solo_desc", lang),
                    accent = brandHoney,
                    onClick = { onRoleSelected(DeviceRole.UNSET) }
                )
                Spacer(Modifier.height(12.dp))
                // Each card's accent colours both its badge text and its border, so the three
                // roles can be told apart by colour as well as by label.
                RoleCard(
                    badge = "CAPTURE",
                    title = Localization.get("role_capture_title", lang),
                    desc  = Localization.get("role_capture_desc", lang),
                    accent = accentHighlight,
                    onClick = { onRoleSelected(DeviceRole.CAPTURE) }
                )
                Spacer(Modifier.height(12.dp))
                RoleCard(
                    badge = "CONSOLE",
                    title = Localization.get("role_console_title", lang),
                    desc  = Localization.get("role_console_desc", lang),
                    accent = accentPrimary,
                    onClick = { onRoleSelected(DeviceRole.CONSOLE) }
                )

                // The link choice is separate from the role choice: tapping a chip only calls
                // onLinkTypeSelected and does not leave the screen.
                Spacer(Modifier.height(26.dp))

                // Link type picker: Wi-Fi LAN or Wi-Fi Direct.
                GlassCard {
                    Text(Localization.get("link_type_title", lang), color = textDark, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Text(Localization.get("link_type_desc", lang), color = textMuted, fontSize = 12.sp, lineHeight = 18.sp)
                    Spacer(Modifier.height(14.dp))
                    // Each chip has weight 1f, so the two split the row equally after the 10 dp
                    // gap. In a 300 dp row each chip is (300 − 10) / 2 = 145 dp wide, whatever the
                    // label length.
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // A chip counts as selected only when currentLinkType equals its own
                        // value, so at most one chip is highlighted. If currentLinkType matches
                        // neither value, neither chip is highlighted.
                        LinkTypeChip(
                            label = "Wi-Fi LAN",
                            selected = currentLinkType == LinkType.WIFI_LAN,
                            modifier = Modifier.weight(1f),
                            onClick = { onLinkTypeSelected(LinkType.WIFI_LAN) }
                        )
                        LinkTypeChip(
                            label = "Wi-Fi Direct",
                            selected = currentLinkType == LinkType.WIFI_DIRECT,
                            modifier = Modifier.weight(1f),
                            onClick = { onLinkTypeSelected(LinkType.WIFI_DIRECT) }
                        )
                    }
                }

                Spacer(Modifier.height(18.dp))
                Text("← " + Localization.get("home_btn_change_role", lang), modifier = Modifier.align(Alignment.Start).padding(8.dp).fillMaxWidth(), color = textMuted, fontSize = 13.sp)

                // This surface calls the same onBack as the header, so the skip path and the back
                // arrow go to the same place.
                Surface(
                    onClick = onBack,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = surfaceSoft,
                    border = BorderStroke(1.dp, outlineSoft)
                ) {
                    Text("← " + Localization.get("onboarding_skip", lang), modifier = Modifier.padding(14.dp), color = textMuted, fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * Draws one tappable role option as a full-width rounded surface. The accent is drawn at full
 * strength for the badge and at 40% alpha for the border, and the badge sits above the title and
 * the description. The whole card, padding included, is the click target.
 */
@Composable
private fun RoleCard(badge: String, title: String, desc: String, accent: Color, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = surfaceSoft,
        border = BorderStroke(1.dp, accent.copy(alpha = 0.4f))
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Text(badge, color = accent, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)
            Spacer(Modifier.height(8.dp))
            Text(title, color = textDark, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(5.dp))
            Text(desc, color = textMuted, fontSize = 12.sp, lineHeight = 18.sp)
        }
    }
}

/**
 * A selected chip differs from the rest in four ways: a 20% alpha accentPrimary fill, an
 * accentPrimary border, textDark text and SemiBold weight. The modifier is passed through so the
 * parent Row can apply weight.
 */
@Composable
private fun LinkTypeChip(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = if (selected) accentPrimary.copy(alpha = 0.2f) else surfaceSoft,
        border = BorderStroke(1.dp, if (selected) accentPrimary else outlineSoft)
    ) {
        // The padding sits on the Text inside the Surface, so the padded area around the label is
        // still part of the clickable chip.
        Text(
            label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 12.dp),
            color = if (selected) textDark else textMuted,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}
