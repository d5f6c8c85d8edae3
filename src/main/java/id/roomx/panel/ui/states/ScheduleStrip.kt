/*
 * Draws today's schedule card: a header with the title and the number of non-empty rows, then
 * either the empty text or a window of up to STRIP_ROWS rows. RowWindow picks where the window
 * starts from the rows' current and done flags and counts the rows before and after it.
 * ScheduleRowItem draws each row and picks its colours from done, current and kind. The time is
 * read once here as minutes since midnight and passed down, and only the in-progress row uses it,
 * for the minutes left. Each composable reads dimensions, language and colours from the
 * composition locals itself.
 */
package id.roomx.panel.ui.states

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import id.roomx.panel.data.RowKind
import id.roomx.panel.data.ScheduleRow
import id.roomx.panel.domain.JakartaTime
import id.roomx.panel.ui.LocalDimens
import id.roomx.panel.ui.LocalLanguage
import id.roomx.panel.ui.PanelCopy
import id.roomx.panel.ui.rememberClock
import id.roomx.panel.ui.theme.PanelTheme
import id.roomx.panel.ui.theme.tabularNums

/** Most rows the strip shows at once; the rest are counted as earlier or later. */
private const val STRIP_ROWS = 5

/**
 * Today's schedule: the title with the session count, then a window of rows that starts at the
 * session in progress (or the first one not yet done), with the rows before and after it counted.
 * [emptyText] is shown when there are no rows.
 */
@Composable
internal fun ScheduleStrip(rows: List<ScheduleRow>, emptyText: String) {
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val c = PanelTheme.colors
    val now by rememberClock()
    // Minutes since midnight, e.g. 10:35 gives 635, on the same scale as JakartaTime.toMinutes for
    // the rows' end times. Reading now here ties the card's recomposition to the clock state.
    val nowMin = now.hour * 60 + now.minute
    BoardCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(PanelCopy.scheduleTitle(lang), color = c.ink, fontSize = dimens.sp(22f),
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Empty slots are not sessions.
            Text(PanelCopy.sessions(lang, rows.count { it.kind != RowKind.EMPTY }),
                color = c.muted, fontSize = dimens.sp(15f), fontWeight = FontWeight.Medium)
        }
        Gap(12f)
        // An empty list never reaches RowWindow, so the window always gets at least one row.
        if (rows.isEmpty()) {
            Text(emptyText, color = c.muted, fontSize = dimens.sp(18f))
        } else {
            RowWindow(rows, nowMin)
        }
    }
}

/** The rows from the session in progress on, at most [STRIP_ROWS], with the rest counted. */
@Composable
private fun RowWindow(rows: List<ScheduleRow>, nowMin: Int) {
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val c = PanelTheme.colors
    val current = rows.indexOfFirst { it.current }
    // Start at the row in progress, else at the first row not done; if every row is done, show the
    // last STRIP_ROWS. With 12 rows, none current and the first not done at 7: start 7, end 12,
    // seven counted as earlier and no later line. With 12 rows all done: start max(0, 7) = 7; with
    // 3 all done: max(0, -2) = 0.
    val start = (if (current >= 0) current else rows.indexOfFirst { !it.done })
        .let { if (it < 0) maxOf(0, rows.size - STRIP_ROWS) else it }
    // The window starts at its anchor rather than centring on it: with the current row at index 2
    // of 12, rows 2 to 6 show, with 2 counted earlier and 5 later.
    val end = minOf(rows.size, start + STRIP_ROWS)
    if (start > 0) {
        Text(PanelCopy.earlierSessions(lang, start), color = c.faint, fontSize = dimens.sp(14f),
            fontWeight = FontWeight.Medium)
        Gap(6f)
    }
    for (row in rows.subList(start, end)) {
        ScheduleRowItem(row, nowMin)
    }
    if (end < rows.size) {
        Gap(6f)
        Text(PanelCopy.laterSessions(lang, rows.size - end), color = c.faint, fontSize = dimens.sp(14f),
            fontWeight = FontWeight.Medium)
    }
}

/** One row: the times, the title and subtitle (demo rows translated), the chip; the row in
 *  progress adds its end and the minutes left. */
@Composable
private fun ScheduleRowItem(row: ScheduleRow, nowMin: Int) {
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val c = PanelTheme.colors
    // Done rows fade both their title and their time; other rows keep full ink.
    val ink = if (row.done) c.faint else c.ink
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(dimens.rSm))
            .background(if (row.current) c.layer2 else Color.Transparent)
            .padding(horizontal = dimens.dp(10f), vertical = dimens.dp(9f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Either a start time alone or start and end joined by an en dash. The fixed width and
        // tabular digits keep the titles lined up across rows.
        Text(
            row.time + (row.endTime?.let { "–$it" } ?: ""),
            color = if (row.done) c.faint else c.muted, fontSize = dimens.sp(16f),
            fontWeight = FontWeight.SemiBold, style = tabularNums, maxLines = 1,
            modifier = Modifier.width(dimens.dp(118f)),
        )
        Column(Modifier.weight(1f)) {
            Text(PanelCopy.demoText(lang, row.title), color = ink, fontSize = dimens.sp(18f),
                fontWeight = FontWeight.SemiBold, maxLines = 1)
            // A null or blank subtitle adds no second line.
            row.subtitle?.takeIf { it.isNotBlank() }?.let {
                Text(PanelCopy.demoText(lang, it), color = c.muted, fontSize = dimens.sp(14f), maxLines = 1)
            }
            // The end line appears only on the row in progress, and only when it has an end time.
            // An empty slot uses the ok ink; any other kind uses the bad ink.
            if (row.current && row.endTime != null) {
                val empty = row.kind == RowKind.EMPTY
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(PanelCopy.nowEnds(lang, row.endTime, empty),
                        color = if (empty) c.okInk else c.badInk, fontSize = dimens.sp(14f),
                        fontWeight = FontWeight.Bold, maxLines = 1)
                    // Minutes left are end minus now: an end of 11:15 (675) at 10:35 (635) gives
                    // 40. If toMinutes cannot read the end time, or the result is zero or less, no
                    // count is shown.
                    val left = JakartaTime.toMinutes(row.endTime)?.let { it - nowMin }
                    if (left != null && left > 0) {
                        Spacer(Modifier.width(dimens.dp(6f)))
                        Text(PanelCopy.minutesLeft(lang, left), color = c.muted, fontSize = dimens.sp(14f),
                            maxLines = 1)
                    }
                }
            }
        }
        Spacer(Modifier.width(dimens.dp(10f)))
        // Order decides the chip colours. Done wins over every kind, so a finished exam gets the
        // neutral layer2 chip. Current only colours rows that are not EMPTY, EXAM or CLUB.
        val (bg, fg) = when {
            row.done -> c.layer2 to c.muted
            row.kind == RowKind.EMPTY -> c.okSoft to c.okInk
            row.kind == RowKind.EXAM -> c.eskulSoft to c.eskulInk
            row.kind == RowKind.CLUB -> c.amberSoft to c.amberInk
            row.current -> c.badSoft to c.badInk
            else -> c.layer2 to c.ink
        }
        Pill(PanelCopy.chip(lang, row.chip), bg, fg)
    }
}
