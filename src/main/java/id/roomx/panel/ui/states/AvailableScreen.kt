/*
 * Fills the shared Board layout for the free-room state from a PanelUiState.Available. The main
 * column stacks the status word, the free note, the optional pills, the next class and the booking
 * QR card. The side column holds the schedule strip with its empty-day text. All copy comes from
 * PanelCopy in the current LocalLanguage, sizes come from LocalDimens and colours come from
 * PanelTheme.
 */
package id.roomx.panel.ui.states

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import id.roomx.panel.data.PanelUiState
import id.roomx.panel.ui.LocalDimens
import id.roomx.panel.ui.LocalLanguage
import id.roomx.panel.ui.PanelCopy
import id.roomx.panel.ui.theme.PanelTheme

/** Room is free: the status word, the free note, the soon badge and event banner, the next class,
 *  the booking QR, and today's schedule. */
@Composable
fun AvailableScreen(s: PanelUiState.Available) {
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val c = PanelTheme.colors
    Board(
        s.room, s.freshness, PanelCopy.roomBadge(lang),
        main = {
            StatusWord(PanelCopy.availableWord(lang), PanelCopy.availableSub(lang), c.okInk)
            Gap(12f)
            Text(PanelCopy.freeNote(lang, s.freeNote), color = c.ink, fontSize = dimens.sp(24f),
                fontWeight = FontWeight.SemiBold)
            if (s.soonMinutes != null || s.eventBanner != null) {
                // The pill row and its gap appear only when soonMinutes or eventBanner is set, so
                // an empty row never leaves blank space.
                Gap(12f)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    s.soonMinutes?.let { Pill(PanelCopy.soonBadge(lang, it), c.amberSoft, c.amberInk) }
                    // A spacer goes in only when both pills are shown. A single pill sits flush at
                    // the start of the row.
                    if (s.soonMinutes != null && s.eventBanner != null) Spacer(Modifier.width(dimens.dp(8f)))
                    s.eventBanner?.let { Pill(PanelCopy.eventBanner(lang, it), c.navy900, Color.White) }
                }
            }
            s.next?.let { next ->
                Gap(20f)
                Text(PanelCopy.nextLabel(lang, next.time), color = c.muted, fontSize = dimens.sp(14f),
                    fontWeight = FontWeight.Bold, letterSpacing = dimens.sp(1.5f))
                // The title and teacher are each held to one line and pass through
                // PanelCopy.demoText before display.
                Text(PanelCopy.demoText(lang, next.title), color = c.ink, fontSize = dimens.sp(22f),
                    fontWeight = FontWeight.SemiBold, maxLines = 1)
                // A blank teacher drops the line entirely instead of leaving an empty row under
                // the title.
                if (next.teacher.isNotBlank()) {
                    Text(PanelCopy.demoText(lang, next.teacher), color = c.muted, fontSize = dimens.sp(16f), maxLines = 1)
                }
            }
            Gap(20f)
            BookingQrCard(s.room, PanelCopy.bookingBody(lang))
        },
        side = { ScheduleStrip(s.schedule, PanelCopy.emptySchedule(lang)) },
    )
}
