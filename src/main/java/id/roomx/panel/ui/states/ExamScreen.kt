/*
 * Draws the exam state of the room panel as a Board: the main column holds the status word, a row
 * with the exam label, a quiet banner in white on the eskul tint and a details card; the side
 * column holds the seat plan and the schedule strip. Every size goes through LocalDimens, so the
 * whole layout scales with the panel, and every string comes from PanelCopy in the current
 * LocalLanguage. The seat plan is laid out in rows of SEATS_PER_ROW, and trailing spacers keep a
 * short last row at the same cell width.
 */
package id.roomx.panel.ui.states

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import id.roomx.panel.data.ExamInfo
import id.roomx.panel.data.PanelUiState
import id.roomx.panel.data.SeatEntry
import id.roomx.panel.ui.LocalDimens
import id.roomx.panel.ui.LocalLanguage
import id.roomx.panel.ui.PanelCopy
import id.roomx.panel.ui.theme.PanelTheme

/** Seats per row of the seat grid. */
private const val SEATS_PER_ROW = 5

/** Exam in the room: the status word, the exam's label, the quiet banner, its details, the seats
 *  and today's schedule. */
@Composable
fun ExamScreen(s: PanelUiState.Exam) {
    // Dimens, language and colours are read once at the top and captured by the main and side
    // lambdas handed to Board.
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val c = PanelTheme.colors
    Board(
        s.room, s.freshness, PanelCopy.examBadge(lang),
        main = {
            StatusWord(PanelCopy.examWord(lang), PanelCopy.examSub(lang), c.eskulInk)
            Gap(12f)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Pill(PanelCopy.examRunning(lang), c.eskulSoft, c.eskulInk)
                Spacer(Modifier.width(dimens.dp(12f)))
                // The label goes through PanelCopy.demoText with the language, and maxLines = 1
                // keeps a long label on one line next to the pill.
                Text(PanelCopy.demoText(lang, s.examLabel), color = c.ink, fontSize = dimens.sp(22f),
                    fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
            Gap(16f)
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(dimens.rMd))
                    .background(c.eskul)
                    .padding(horizontal = dimens.dp(18f), vertical = dimens.dp(14f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The pill reverses the banner's colours, a white fill with the exam ink, so it
                // stands out on the c.eskul background.
                Pill(PanelCopy.important(lang), Color.White, c.eskulInk)
                Spacer(Modifier.width(dimens.dp(14f)))
                Text(PanelCopy.quietBanner(lang), color = Color.White, fontSize = dimens.sp(20f),
                    fontWeight = FontWeight.Bold, letterSpacing = dimens.sp(1f))
            }
            Gap(16f)
            ExamDetails(s.info)
        },
        side = {
            if (s.seats.isNotEmpty()) {
                // The seat card and the gap after it appear only when seats exist. With an empty
                // list the schedule strip moves to the top of the side column.
                SeatGrid(s.seats)
                Gap(16f)
            }
            ScheduleStrip(s.schedule, PanelCopy.emptySchedule(lang))
        },
    )
}

/** Subject, paper, start–end and date in two columns, the supervisor under them. */
@Composable
private fun ExamDetails(info: ExamInfo) {
    val lang = LocalLanguage.current
    val dimens = LocalDimens.current
    val c = PanelTheme.colors
    BoardCard {
        Row(Modifier.fillMaxWidth()) {
            // Each field has weight(1f), so every row splits into two equal halves. Subject then
            // sits above start–end, and paper above date, in aligned columns.
            ExamField(PanelCopy.subject(lang), info.mapel, Modifier.weight(1f))
            ExamField(PanelCopy.paper(lang), info.kertas, Modifier.weight(1f))
        }
        Gap(14f)
        Row(Modifier.fillMaxWidth()) {
            ExamField(PanelCopy.startsEnds(lang), info.waktu, Modifier.weight(1f))
            ExamField(PanelCopy.date(lang), info.tanggal, Modifier.weight(1f))
        }
        // A blank supervisor name drops both the gap and the line, so the card ends after the
        // second row.
        if (info.pengawas.isNotBlank()) {
            Gap(14f)
            Text(PanelCopy.supervisor(lang, info.pengawas), color = c.muted, fontSize = dimens.sp(16f))
        }
    }
}

/**
 * One labelled cell of the details card: a small tracked label over a value of up to two lines.
 * The caller's modifier carries the weight that sizes the cell.
 */
@Composable
private fun ExamField(label: String, value: String, modifier: Modifier) {
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val c = PanelTheme.colors
    Column(modifier) {
        Text(label, color = c.muted, fontSize = dimens.sp(12f), fontWeight = FontWeight.Bold,
            letterSpacing = dimens.sp(1.5f))
        Text(PanelCopy.demoText(lang, value), color = c.ink, fontSize = dimens.sp(19f),
            fontWeight = FontWeight.SemiBold, maxLines = 2)
    }
}

/** The seat plan: each seat's number and the student's initials, checked-in seats tinted. */
@Composable
private fun SeatGrid(seats: List<SeatEntry>) {
    val dimens = LocalDimens.current
    val c = PanelTheme.colors
    BoardCard {
        // chunked splits the seats, in list order, into rows of SEATS_PER_ROW. For example, 12
        // seats become rows of 5, 5 and 2, and a gap goes in only before the second and later
        // rows.
        seats.chunked(SEATS_PER_ROW).forEachIndexed { i, line ->
            if (i > 0) Gap(8f)
            Row(horizontalArrangement = Arrangement.spacedBy(dimens.dp(8f))) {
                for (seat in line) {
                    // Each cell takes weight(1f). Together with the trailing spacers, every row
                    // has five equal cells.
                    Column(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(dimens.rSm))
                            .background(if (seat.present) c.okSoft else c.layer2)
                            .padding(vertical = dimens.dp(8f)),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // seat.present drives all three colours: background, number and initials.
                        // A checked-in seat uses the ok tints, and an absent seat uses layer2 with
                        // faint text.
                        Text(seat.seat, color = if (seat.present) c.okInk else c.faint, fontSize = dimens.sp(18f),
                            fontWeight = FontWeight.Bold)
                        Text(seat.initials, color = if (seat.present) c.ink else c.faint, fontSize = dimens.sp(12f),
                            maxLines = 1, textAlign = TextAlign.Center)
                    }
                }
                // Empty cells keep the last row's seats the same width as the others.
                repeat(SEATS_PER_ROW - line.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
