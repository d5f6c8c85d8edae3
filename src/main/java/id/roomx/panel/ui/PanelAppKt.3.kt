package id.roomx.panel.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import id.roomx.panel.data.PanelCommands
import id.roomx.panel.ui.theme.PanelTheme
import kotlinx.coroutines.delay

/**
 * Full-screen overlays for panel commands: identify (a branded frame and banner, cleared after
 * 4.5 s) and message (the text on a dimmed backdrop, cleared after 30 s).
 */
@Composable
private fun CommandOverlay(language: UiLanguage) {
    val dimens = LocalDimens.current
    val colors = PanelTheme.colors
    val identify by PanelCommands.identify.collectAsState()
    val message by PanelCommands.message.collectAsState()

    // The panel times these overlays out locally.
    LaunchedEffect(identify) {
        // A new true value restarts this effect and its 4.5 s timer. Setting true while already
        // true emits nothing, so the running timer is not extended. Resetting to false relaunches
        // the effect, which then does nothing.
        if (identify) { delay(4_500L); PanelCommands.identify.value = false }
    }
    LaunchedEffect(message) {
        // A different text cancels the old timer and starts a fresh 30 s. Sending the same text
        // again keeps the current countdown.
        if (message != null) { delay(30_000L); PanelCommands.message.value = null }
    }

    if (identify) {
        Box(
            modifier = Modifier.fillMaxSize().border(BorderStroke(dimens.dp(20f), colors.brand)),
            contentAlignment = Alignment.Center,
        ) {
            Surface(shape = RoundedCornerShape(dimens.rLg), color = colors.brand) {
                Text(
                    "📍 " + PanelCopy.identifyThisPanel(language),
                    modifier = Modifier.padding(horizontal = dimens.dp(44f), vertical = dimens.dp(26f)),
                    color = Color.White, fontSize = dimens.sp(34f), fontWeight = FontWeight.Bold,
                )
            }
        }
    }
    // This is drawn after the identify frame, so a message covers it when both are shown.
    message?.let {
        // Alpha 0xCC is 204/255, about 80 % black.
        Box(modifier = Modifier.fillMaxSize().background(Color(0xCC000000)), contentAlignment = Alignment.Center) {
            Surface(shape = RoundedCornerShape(dimens.rLg), color = colors.navy900) {
                Text(
                    it,
                    modifier = Modifier.padding(horizontal = dimens.dp(48f), vertical = dimens.dp(40f)),
                    color = Color.White, fontSize = dimens.sp(30f), fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
