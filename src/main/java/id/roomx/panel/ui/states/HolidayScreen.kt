/*
 * Draws the holiday state as a Board: the holiday's name and its optional end date above a booking
 * QR card, with the schedule strip beside them. shortDateLabel turns the end date into a short
 * day-and-month label in the panel's language and falls back to the raw text.
 */
package id.roomx.panel.ui.states

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import id.roomx.panel.data.PanelUiState
import id.roomx.panel.domain.JakartaTime
import id.roomx.panel.ui.LocalDimens
import id.roomx.panel.ui.LocalLanguage
import id.roomx.panel.ui.PanelCopy
import id.roomx.panel.ui.UiLanguage
import id.roomx.panel.ui.theme.PanelTheme
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Holiday: the status word, the holiday's name and end date, the booking QR (rooms can still be
 *  booked) and today's schedule. */
@Composable
fun HolidayScreen(s: PanelUiState.Holiday) {
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val c = PanelTheme.colors
    // untilLabel is null when the holiday has no end date. The same value feeds both the until
    // line and the empty-schedule text.
    val untilLabel = s.info.until?.let { shortDateLabel(lang, it) }
    Board(
        s.room, s.freshness, PanelCopy.holidayBadge(lang),
        main = {
            StatusWord(PanelCopy.holidayWord(lang), PanelCopy.holidaySub(lang), c.brand)
            Gap(12f)
            Text(s.info.name, color = c.ink, fontSize = dimens.sp(28f), fontWeight = FontWeight.Bold)
            untilLabel?.let {
                Text(PanelCopy.holidayUntil(lang, it), color = c.muted, fontSize = dimens.sp(20f),
                    fontWeight = FontWeight.Medium)
            }
            Gap(8f)
            Text(PanelCopy.holidayNoClasses(lang), color = c.muted, fontSize = dimens.sp(18f))
            Gap(20f)
            BookingQrCard(s.room, PanelCopy.bookingBodyHoliday(lang))
        },
        side = { ScheduleStrip(s.schedule, PanelCopy.holidayEmptySchedule(lang, untilLabel)) },
    )
}

/** "7 Jul" from a date ("2026-07-07") or an ISO timestamp; any other text is shown as given. */
private fun shortDateLabel(lang: UiLanguage, text: String): String {
    // An ISO timestamp is tried first through JakartaTime, then a plain ISO date. When both fail,
    // the original text is returned unchanged.
    val date = JakartaTime.isoToZoned(text)?.toLocalDate()
        ?: runCatching { LocalDate.parse(text) }.getOrNull()
        ?: return text
    // EN uses English month names, and every other language uses the Indonesian locale.
    val locale = if (lang == UiLanguage.EN) Locale.ENGLISH else Locale.forLanguageTag("id")
    // In this pattern, d has no leading zero and MMM is the short month name in the chosen locale.
    return date.format(DateTimeFormatter.ofPattern("d MMM", locale))
}
