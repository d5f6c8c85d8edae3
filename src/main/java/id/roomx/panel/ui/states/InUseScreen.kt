/*
 * Draws the in-use state as a Board. The main column shows the occupied status with its end time,
 * the session marked current in the schedule, the attendance card and the count of people inside.
 * The side column stacks the schedule strip above the room finder card, which receives refresh as
 * its loader. Each optional part (current session, subtitle, attendance, inside count) disappears
 * together with its gap when absent.
 */
package id.roomx.panel.ui.states

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import id.roomx.panel.data.Attendance
import id.roomx.panel.data.PanelUiState
import id.roomx.panel.data.RoomAvailability
import id.roomx.panel.ui.LocalDimens
import id.roomx.panel.ui.LocalLanguage
import id.roomx.panel.ui.PanelCopy
import id.roomx.panel.ui.animatedCount
import id.roomx.panel.ui.theme.PanelTheme
import id.roomx.panel.ui.theme.tabularNums

/**
 * Room is occupied: the status word with its end time, the session in progress, attendance and the
 * inside count; today's schedule with the free-room finder under it. [refresh] fetches the free
 * rooms for the finder (AvailabilityLoader over the repository).
 */
@Composable
fun InUseScreen(s: PanelUiState.InUse, refresh: suspend () -> List<RoomAvailability>?) {
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val c = PanelTheme.colors
    Board(
        s.room, s.freshness, PanelCopy.roomBadge(lang),
        main = {
            StatusWord(PanelCopy.inUseWord(lang), PanelCopy.inUseSub(lang), c.badInk)
            Gap(12f)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The pill and the until line use the bad tints, matching the status word's
                // badInk.
                Pill(PanelCopy.inProgress(lang), c.badSoft, c.badInk)
                Spacer(Modifier.width(dimens.dp(12f)))
                Text(PanelCopy.until(lang, s.untilTime), color = c.ink, fontSize = dimens.sp(24f),
                    fontWeight = FontWeight.SemiBold)
            }
            s.schedule.firstOrNull { it.current }?.let { row ->
                Gap(16f)
                // The session shown is the first schedule row flagged current. When no row is
                // flagged, the title block and its gap are skipped.
                Text(PanelCopy.demoText(lang, row.title), color = c.ink, fontSize = dimens.sp(26f),
                    fontWeight = FontWeight.Bold, maxLines = 1)
                // A null or blank subtitle adds no line.
                row.subtitle?.takeIf { it.isNotBlank() }?.let {
                    Text(PanelCopy.demoText(lang, it), color = c.muted, fontSize = dimens.sp(17f), maxLines = 1)
                }
            }
            s.attendance?.let {
                Gap(18f)
                AttendanceCard(it)
            }
            s.insideCount?.let {
                Gap(10f)
                // The inside count goes through animatedCount before it is formatted into the
                // sentence.
                Text(PanelCopy.insideCount(lang, animatedCount(it)), color = c.muted, fontSize = dimens.sp(18f),
                    fontWeight = FontWeight.Medium)
            }
        },
        side = {
            // The finder keeps its height; a long schedule gives way above it.
            Box(Modifier.weight(1f, fill = false)) { ScheduleStrip(s.schedule, PanelCopy.emptySchedule(lang)) }
            Gap(20f)
            RoomFinderCard(s.room, refresh)
        },
    )
}

/** Session attendance: the present count rising to its value over the total, then absent and late. */
@Composable
private fun AttendanceCard(a: Attendance) {
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val c = PanelTheme.colors
    BoardCard {
        Text(PanelCopy.attendanceTitle(lang), color = c.muted, fontSize = dimens.sp(13f),
            fontWeight = FontWeight.Bold, letterSpacing = dimens.sp(1.5f))
        Row(verticalAlignment = Alignment.Bottom) {
            // tabularNums gives fixed-width digits, so the large number keeps its width while
            // animatedCount changes it.
            Text("${animatedCount(a.hadir)}", color = c.ink, fontSize = dimens.sp(44f),
                fontWeight = FontWeight.Bold, style = tabularNums)
            // Without a total only the present count is shown, with no slash.
            a.total?.let {
                Text(" / $it", color = c.muted, fontSize = dimens.sp(24f), fontWeight = FontWeight.SemiBold,
                    style = tabularNums)
            }
        }
        // a.belum and a.telat go together into one summary line.
        Text(PanelCopy.attendanceSummary(lang, a.belum, a.telat), color = c.muted, fontSize = dimens.sp(16f))
    }
}
