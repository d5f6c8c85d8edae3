/*
 * Fills the shared Board for the event state from a PanelUiState.Event. On each clock change it
 * checks whether any schedule row covers the current minute. When none does, it shows a free-now
 * pill next to the optional soon badge. The side column shows the schedule with the empty-day text
 * for events.
 */
package id.roomx.panel.ui.states

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import id.roomx.panel.data.PanelUiState
import id.roomx.panel.data.currentRowAt
import id.roomx.panel.domain.JakartaTime
import id.roomx.panel.ui.LocalDimens
import id.roomx.panel.ui.LocalLanguage
import id.roomx.panel.ui.PanelCopy
import id.roomx.panel.ui.rememberClock
import id.roomx.panel.ui.theme.PanelTheme

/** School event in the room: the status word, the event's name and end, "free right now" while no
 *  session is running, the soon badge, and today's schedule. */
@Composable
fun EventScreen(s: PanelUiState.Event) {
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val c = PanelTheme.colors
    val now by rememberClock()
    // The time is taken as minutes since midnight: for example, 13:45 gives 13 × 60 + 45 = 825. A
    // null row from currentRowAt for that minute makes freeNow true.
    val freeNow = currentRowAt(s.schedule, now.hour * 60 + now.minute) == null
    // In main, an endsAt value that isoToHm cannot convert is shown as the raw string rather than
    // hidden.
    Board(
        s.room, s.freshness, PanelCopy.eventBadge(lang),
        main = {
            StatusWord(PanelCopy.eventWord(lang), PanelCopy.eventSub(lang), c.brand)
            Gap(12f)
            Text(s.info.name, color = c.ink, fontSize = dimens.sp(28f), fontWeight = FontWeight.Bold)
            s.info.endsAt?.let { ends ->
                Text(PanelCopy.eventUntil(lang, JakartaTime.isoToHm(ends) ?: ends), color = c.muted,
                    fontSize = dimens.sp(20f), fontWeight = FontWeight.Medium)
            }
            if (freeNow || s.soonMinutes != null) {
                // The pill row and its gap appear only when at least one of the two pills has
                // something to show.
                Gap(14f)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (freeNow) Pill(PanelCopy.eventFreeNow(lang), c.okSoft, c.okInk)
                    // A spacer goes in only when both pills are present. A single pill stays flush
                    // at the start.
                    if (freeNow && s.soonMinutes != null) Spacer(Modifier.width(dimens.dp(8f)))
                    s.soonMinutes?.let { Pill(PanelCopy.soonBadge(lang, it), c.amberSoft, c.amberInk) }
                }
            }
        },
        side = { ScheduleStrip(s.schedule, PanelCopy.eventEmptySchedule(lang)) },
    )
}
