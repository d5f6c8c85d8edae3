/*
 * Two full-width strips shown across the top of the panel: one for an announcement from an
 * AlertInfo and one for a moved class from a MovedInfo. Both are padded Rows that open with a
 * Pill. The text after the pill takes the remaining width through weight(1f). Both take the
 * language as a parameter instead of reading LocalLanguage.
 */
package id.roomx.panel.ui.states

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import id.roomx.panel.data.AlertInfo
import id.roomx.panel.data.MovedInfo
import id.roomx.panel.domain.JakartaTime
import id.roomx.panel.ui.LocalDimens
import id.roomx.panel.ui.PanelCopy
import id.roomx.panel.ui.UiLanguage
import id.roomx.panel.ui.pick
import id.roomx.panel.ui.theme.PanelTheme

/** Full-width announcement across the top: the tier badge, then the title and message in [lang]
 *  (English where the Indonesian is absent). */
@Composable
fun AlertBanner(alert: AlertInfo, lang: UiLanguage) {
    val dimens = LocalDimens.current
    val c = PanelTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .background(c.alertFill)
            .padding(horizontal = dimens.pagePad, vertical = dimens.dp(14f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge swaps the banner's colours, with the ink as fill and the fill as text, so it
        // stands out on the same strip.
        Pill(PanelCopy.alertBadge(lang, alert.tier), c.alertInk, c.alertFill)
        Spacer(Modifier.width(dimens.dp(16f)))
        Column(Modifier.weight(1f)) {
            // The title is held to one line and the message to two, so a long announcement cannot
            // push the board down further than that.
            Text(pick(lang, alert.titleEn, alert.titleId ?: alert.titleEn), color = c.alertInk,
                fontSize = dimens.sp(22f), fontWeight = FontWeight.Bold, maxLines = 1)
            // The message uses the title's ink at 88% alpha, which places it one step below the
            // title.
            Text(pick(lang, alert.messageEn, alert.messageId ?: alert.messageEn), color = c.alertInk.copy(alpha = 0.88f),
                fontSize = dimens.sp(17f), maxLines = 2)
        }
    }
}

/** Full-width notice that today's class moved: the badge, "{title} moved to {room}" and until when. */
@Composable
fun MovedBanner(moved: MovedInfo, lang: UiLanguage) {
    val dimens = LocalDimens.current
    val c = PanelTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .background(c.amberSoft)
            .padding(horizontal = dimens.pagePad, vertical = dimens.dp(14f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Pill(PanelCopy.movedBadge(lang), c.amber, c.surface)
        Spacer(Modifier.width(dimens.dp(16f)))
        // weight(1f) gives this line the space between the badge and the until time, which keeps
        // the time at the end of the row.
        Text(PanelCopy.movedLine(lang, moved.title, moved.toRoomName), color = c.amberInk,
            fontSize = dimens.sp(22f), fontWeight = FontWeight.SemiBold, maxLines = 1, modifier = Modifier.weight(1f))
        // When isoToHm gives null, the spacer and the until text are both left out.
        JakartaTime.isoToHm(moved.untilIso)?.let {
            Spacer(Modifier.width(dimens.dp(12f)))
            Text(PanelCopy.until(lang, it), color = c.amberInk, fontSize = dimens.sp(18f), fontWeight = FontWeight.Medium)
        }
    }
}
