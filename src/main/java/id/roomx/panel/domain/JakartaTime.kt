package id.roomx.panel.domain

import id.roomx.panel.data.ClockSkew
import java.time.Instant
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Waktu panel = WIB / Asia/Jakarta (UTC+7), regardless of the tablet's own timezone.
 */
object JakartaTime {
    val ZONE: ZoneId = ZoneId.of("Asia/Jakarta")

    private val DAYS = listOf("Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu", "Minggu")
    private val MONTHS = listOf(
        "Januari", "Februari", "Maret", "April", "Mei", "Juni",
        "Juli", "Agustus", "September", "Oktober", "November", "Desember",
    )

    /** Current instant converted to WIB, skew-corrected via [ClockSkew]. */
    fun now(): ZonedDateTime =
        Instant.ofEpochMilli(ClockSkew.nowMs()).atZone(ZONE)

    /** "HH:MM" → minutes since midnight, or null if unparseable/out of range. */
    fun toMinutes(hhmm: String): Int? {
        val parts = hhmm.split(":")
        if (parts.size != 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        // "24:00" is rejected, so a block can't end at midnight. For example, "07:30" gives 450.
        if (h !in 0..23 || m !in 0..59) return null
        return h * 60 + m
    }

    /**
     * This follows the skew-corrected clock and drops the seconds, so 13:05:59 gives 785.
     */
    fun nowMinutes(): Int = now().toLocalTime().let { it.hour * 60 + it.minute }

    /** Day-of-week with Sunday = 0 ... Saturday = 6. java.time's
     *  DayOfWeek.value is Mon=1..Sun=7, so Sunday maps to 0 when we `% 7`. */
    fun dayOfWeek(zdt: ZonedDateTime): Int = zdt.dayOfWeek.value % 7

    fun dayOfWeek(): Int = dayOfWeek(now())

    /** ISO-8601 timestamp (e.g. "…+07:00" or "…Z") → "HH:MM" in WIB. Returns
     *  null if the string can't be parsed. */
    fun isoToHm(iso: String): String? {
        if (iso.isBlank()) return null
        return try {
            val lt = OffsetDateTime.parse(iso).atZoneSameInstant(ZONE).toLocalTime()
            "%02d:%02d".format(lt.hour, lt.minute)
        } catch (_: Exception) {
            // If the first parse throws, the Instant form is tried; if that also fails, null is
            // returned and nothing is thrown.
            try {
                val lt = Instant.parse(iso).atZone(ZONE).toLocalTime()
                "%02d:%02d".format(lt.hour, lt.minute)
            } catch (_: Exception) {
                null
            }
        }
    }

    /** ISO-8601 timestamp string → ZonedDateTime in WIB, or null if unparseable. */
    fun isoToZoned(iso: String): ZonedDateTime? {
        if (iso.isBlank()) return null
        return try {
            OffsetDateTime.parse(iso).atZoneSameInstant(ZONE)
        } catch (_: Exception) {
            try {
                Instant.parse(iso).atZone(ZONE)
            } catch (_: Exception) {
                null
            }
        }
    }

    fun dateLabel(): String {
        val t = now()
        // DAYS is Monday-first because DayOfWeek.value runs Mon=1..Sun=7, unlike the Sunday=0
        // numbering of dayOfWeek(). For example, a Sunday gives value 7 and so DAYS[6] = "Minggu".
        return "${DAYS[t.dayOfWeek.value - 1]}, ${t.dayOfMonth} ${MONTHS[t.monthValue - 1]} ${t.year}"
    }
}
