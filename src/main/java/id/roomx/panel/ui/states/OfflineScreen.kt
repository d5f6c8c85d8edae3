/*
 * Draws the offline state without a Board. The room header sits on top, then a centred block holds
 * the fitted not-connected title, a pulsing red dot beside the reconnect line, the last known
 * state and the help text. There is no side column and no schedule strip.
 */
package id.roomx.panel.ui.states

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import id.roomx.panel.data.PanelUiState
import id.roomx.panel.ui.LocalDimens
import id.roomx.panel.ui.LocalLanguage
import id.roomx.panel.ui.LocalPulse
import id.roomx.panel.ui.PanelCopy
import id.roomx.panel.ui.components.Dot
import id.roomx.panel.ui.components.FitText
import id.roomx.panel.ui.theme.PanelTheme

/** No connection and no cached schedule: the room header, "not connected" with the reconnect line,
 *  the last known state and where to get help. */
@Composable
fun OfflineScreen(s: PanelUiState.Offline) {
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val c = PanelTheme.colors
    val pulse = LocalPulse.current
    // A plain column takes the place of Board here, so RoomHeader is the only part shared with the
    // other screens.
    Column(Modifier.fillMaxSize()) {
        RoomHeader(s.room, s.freshness, PanelCopy.roomBadge(lang))
        // weight(1f) gives the message block all the height below the header, and the centred
        // arrangement places it in the middle of that space.
        Column(
            Modifier.fillMaxWidth().weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // FitText receives 84 sp as the size and 48 sp as the minimum, both scaled through
            // dimens, along with the full width.
            FitText(PanelCopy.offlineTitle(lang), dimens.sp(84f), c.badInk, Modifier.fillMaxWidth(),
                minSp = dimens.sp(48f), weight = FontWeight.Bold, align = TextAlign.Center)
            Gap(14f)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot's alpha follows LocalPulse.
                Dot(c.bad.copy(alpha = pulse), 10f)
                Spacer(Modifier.width(dimens.dp(12f)))
                Text(PanelCopy.offlineRetry(lang), color = c.ink, fontSize = dimens.sp(24f),
                    fontWeight = FontWeight.SemiBold)
            }
            Gap(12f)
            // s.lastKnown is shown as given, without going through PanelCopy.
            Text(s.lastKnown, color = c.muted, fontSize = dimens.sp(20f), fontWeight = FontWeight.Medium)
            Gap(28f)
            Text(PanelCopy.offlineHelp(lang), color = c.faint, fontSize = dimens.sp(16f), textAlign = TextAlign.Center)
        }
    }
}
