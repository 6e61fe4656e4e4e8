package com.example.skinscopeai.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.skinscopeai.core.AppLanguage
import com.example.skinscopeai.core.Localization
import com.example.skinscopeai.ui.components.WideButton
import com.example.skinscopeai.ui.share.canSaveWithoutPermission
import com.example.skinscopeai.ui.share.saveCardToGallery
import com.example.skinscopeai.ui.share.shareCard
import com.example.skinscopeai.ui.theme.accentPrimary
import com.example.skinscopeai.ui.theme.cardSurface
import com.example.skinscopeai.ui.theme.textMuted

// Share card preview: a card surface with the image, a share button, and a row
// with a close action and, where no permission is needed, a save action.
@Composable
internal fun ShareCardEntry(preview: Bitmap, lang: AppLanguage, cardState: MutableState<Bitmap?>) {
    // Read once during composition because the click lambdas below are not composable and cannot
    // read LocalContext themselves.
    val context: Context = LocalContext.current

    Surface(
        shape = RoundedCornerShape(22.dp),
        color = cardSurface
    ) {
        Column(
            Modifier.padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Image(
                preview.asImageBitmap(),
                contentDescription = Localization.get("share_card_title", lang),
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(preview.width / preview.height.toFloat())
                    .clip(RoundedCornerShape(14.dp))
            )
            Spacer(Modifier.height(8.dp))
            // The Column aligns children to the start, so this note overrides that to sit centered
            // under the image.
            Text(
                text = Localization.get("share_no_photo", lang),
                color = textMuted,
                fontSize = 11.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )
            Spacer(Modifier.height(12.dp))
            // Shares the same bitmap that is shown in the preview.
            WideButton(
                text = Localization.get("share_btn_share", lang),
                onClick = { shareCard(context, preview) }
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Closing clears the shown card
                TextButton(onClick = { cardState.value = null }) {
                    Text(Localization.get("share_close", lang), color = textMuted)
                }
                // The save action appears only when canSaveWithoutPermission holds. Without it,
                // the row holds just the close button, and SpaceBetween still keeps that button at
                // the start.
                if (canSaveWithoutPermission) {
                    // The toast key follows the Boolean returned by saveCardToGallery, so a failed
                    // save still gets feedback.
                    TextButton(onClick = {
                        val saved = saveCardToGallery(context, preview)
                        val msg = if (saved) "share_saved" else "share_save_failed"
                        Toast.makeText(context, Localization.get(msg, lang), Toast.LENGTH_SHORT).show()
                    }) {
                        Text(
                            Localization.get("share_btn_save", lang),
                            color = accentPrimary,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }
}
