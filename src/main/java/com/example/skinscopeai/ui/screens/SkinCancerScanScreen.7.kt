package com.example.skinscopeai.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.skinscopeai.ui.components.WideButton
import com.example.skinscopeai.ui.theme.outlineSoft
import com.example.skinscopeai.ui.theme.surfaceSoft
import com.example.skinscopeai.ui.theme.textDark
import com.example.skinscopeai.ui.theme.textMuted

/**
 * Full-screen notice with a single retry action. retryLabel can be overridden when the retry is
 * not a retake.
 */
@Composable
private fun GateNotice(
    title: String,
    message: String,
    onRetry: () -> Unit,
    retryLabel: String = "다시 촬영",
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = textDark, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Text(message, color = textMuted, fontSize = 13.sp, lineHeight = 20.sp)
        Spacer(Modifier.height(22.dp))
        WideButton(retryLabel, onRetry)
    }
}

@Composable
private fun OutlinedAction(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The whole rounded surface is the click target, not just the label. Width comes only from the
    // caller's modifier.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = surfaceSoft,
        border = BorderStroke(1.dp, outlineSoft),
    ) {
        // Vertical padding alone sets the button height. Surface passes its minimum size down, so
        // the label stays centred when the caller widens it.
        Box(Modifier.padding(vertical = 15.dp), contentAlignment = Alignment.Center) {
            Text(label, color = textDark, fontSize = 13.sp)
        }
    }
}
