/*
 * Holds the shared Compose building blocks behind the app's look: the gradient backdrop, outlined
 * card, sub-page header with a drawn back chevron, settings, wide and pill buttons, the brand
 * lockup, selectable language rows and an effect that turns the status-bar icons white while it is
 * composed. They keep no state of their own: callers pass in every click handler, enabled flag and
 * selection flag, and all colours come from the theme. Screens nest them, for example a
 * SubPageHeader and GlassCards inside a PremiumBackground.
 */
package com.example.skinscopeai.ui.components

import android.app.Activity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.example.skinscopeai.R
import com.example.skinscopeai.core.AppLanguage
import com.example.skinscopeai.ui.theme.accentPrimary
import com.example.skinscopeai.ui.theme.appBackground
import com.example.skinscopeai.ui.theme.brandEspresso
import com.example.skinscopeai.ui.theme.brandIvory
import com.example.skinscopeai.ui.theme.cardSurface
import com.example.skinscopeai.ui.theme.outlineSoft
import com.example.skinscopeai.ui.theme.textDark
import com.example.skinscopeai.ui.theme.textMuted

/** Full-screen ivory backdrop the screens draw on. */
@Composable
fun PremiumBackground(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    // Fills the available space and paints a vertical gradient that runs from brandIvory at the
    // top to appBackground at the bottom.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(brandIvory, appBackground))),
        content = content,
    )
}

/** White rounded card with a soft outline; its children stack in a padded column. */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    // Empty body: this lambda draws nothing in its column.
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // The card always takes the full width, because fillMaxWidth is chained after the caller's
    // modifier.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = cardSurface,
        border = BorderStroke(1.dp, outlineSoft),
    ) {
        // The 18 dp padding sits inside the 1 dp border and the 22 dp rounded shape, so children
        // keep clear of the outline.
        Column(Modifier.padding(18.dp), content = content)
    }
}

/** Title bar of a sub page, below the status bar; the back button shows only with [onBack]. */
@Composable
fun SubPageHeader(title: String, onBack: (() -> Unit)?) {
    // Only the top and horizontal safe-drawing insets are applied, so the header clears the status
    // bar and side cutouts and leaves the bottom inset to the content below it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null onBack, the title starts at the row's padded edge; otherwise a 40 dp
        // espresso circle and a 12 dp gap come before it.
        if (onBack != null) {
            Surface(onClick = onBack, shape = CircleShape, color = brandEspresso) {
                // The fixed 40 dp box keeps the chevron centred, whatever size it draws.
                Box(contentAlignment = Alignment.Center, modifier = Modifier.size(40.dp)) {
                    BackChevron(Color.White)
                }
            }
            Spacer(Modifier.width(12.dp))
        }
        // Title text is fixed at 18 sp bold in textDark.
        Text(title, color = textDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/** A left-pointing chevron drawn in [color]. */
@Composable
fun BackChevron(color: Color) {
    Canvas(Modifier.size(16.dp)) {
        // The stroke width is converted from dp to pixels inside the draw scope, so it scales with
        // screen density.
        val stroke = 2.2.dp.toPx()
        val midY = size.height / 2f
        // Both strokes meet at 30% of the width and half the height. The upper stroke starts at
        // (68%, 12%) and the lower one ends at (68%, 88%); on the 16 dp canvas that runs from
        // about (10.9, 1.9) dp to (4.8, 8) dp and back to (10.9, 14.1) dp.
        drawLine(color, Offset(size.width * 0.68f, size.height * 0.12f), Offset(size.width * 0.3f, midY), stroke, StrokeCap.Round)
        drawLine(color, Offset(size.width * 0.3f, midY), Offset(size.width * 0.68f, size.height * 0.88f), stroke, StrokeCap.Round)
    }
}

/** Small round settings button showing a gear. */
@Composable
fun SettingsButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // A white fill at 18% alpha lets whatever lies behind show through the circle.
    Surface(onClick = onClick, modifier = modifier, shape = CircleShape, color = Color.White.copy(alpha = 0.18f)) {
        // Padding of 9 dp sideways and 6 dp vertically surrounds the 13 sp glyph.
        Text(
            "⚙️",
            fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 6.dp)
        )
    }
}

/** Full-width espresso button; dimmed and inert when not [enabled]. */
@Composable
fun WideButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // When disabled, the button keeps the espresso colour at 35% alpha, and Surface with enabled
    // set to false ignores clicks.
    Surface(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = if (enabled) brandEspresso else brandEspresso.copy(alpha = 0.35f),
    ) {
        Box(Modifier.padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
            Text(text, color = brandIvory, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Pill-shaped call to action in the accent colour. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) takes a percentage, so each corner radius is half the height and both
    // ends are fully round.
    Surface(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(50), color = accentPrimary) {
        Box(Modifier.padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
            Text(text, color = brandIvory, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** The app symbol beside its name. */
@Composable
fun BrandLockup(iconSize: Dp) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // With contentDescription null, accessibility services skip the symbol and read only the
        // text beside it.
        Image(painterResource(R.drawable.skin_check_symbol), contentDescription = null, modifier = Modifier.size(iconSize))
        Spacer(Modifier.width(8.dp))
        Text("SKIN CHECK", color = brandEspresso, fontSize = 15.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    }
}

/** One selectable language row: its own name, its code, and a check when [selected]. */
@Composable
fun LanguageCard(lang: AppLanguage, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Selection changes three things together: a 12% accent tint in place of cardSurface, a 2 dp
    // accent border in place of the 1 dp outline, and a bold label instead of a medium one.
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = if (selected) accentPrimary.copy(alpha = 0.12f) else cardSurface,
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) accentPrimary else outlineSoft),
    ) {
        Row(Modifier.padding(horizontal = 18.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(lang.label, color = textDark, fontSize = 16.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
            // The weighted spacer takes all the free width, which pushes the code and the check
            // mark to the right edge.
            Spacer(Modifier.weight(1f))
            // The code is shown upper-cased, so a code of "ko" appears as "KO".
            Text(lang.code.uppercase(), color = textMuted, fontSize = 12.sp)
            if (selected) {
                Spacer(Modifier.width(10.dp))
                Text("✓", color = accentPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** White status-bar icons while this is composed (for dark heroes); dark icons come back after. */
@Composable
fun WhiteStatusBarIcons() {
    val view = LocalView.current
    // Keyed on the view, so the effect runs again if the view changes; the value returned at the
    // end of the block is the dispose handler.
    DisposableEffect(view) {
        // The as? cast yields null when the view's context is not an Activity; window and
        // controller then stay null and no flag is changed.
        val window = (view.context as? Activity)?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        // false selects light icons, which are the ones that read on a dark background; the same
        // controller is then handed to WhiteStatusBarIconsDisposable as the effect's dispose
        // result.
        controller?.isAppearanceLightStatusBars = false
        WhiteStatusBarIconsDisposable(controller)
    }
}
