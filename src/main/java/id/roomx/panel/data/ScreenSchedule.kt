package id.roomx.panel.data

import id.roomx.panel.domain.JakartaTime
import org.json.JSONObject

/**
 * Jadwal nyala layar dari kioskPolicy (config JSON):
 *   "screenSchedule": { "on":"06:00", "off":"18:00", "days":[1,2,3,4,5,6] }
 * days = ISO weekday (1=Senin … 7=Minggu, zona Asia/Jakarta).
 *
 * Null (field hilang/null) = tidak dijadwalkan → selalu menyala.
 */
data class ScreenSchedule(
    val on: String,           // "HH:MM"
    val off: String,          // "HH:MM"
    val days: Set<Int>,       // ISO weekday set
)

/**
 * Needs two-digit hours 00–23, so "7:00" and "24:00" fail.
 */
private val HM_RE = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")

private fun isValidHm(s: String?): Boolean = s != null && HM_RE.matches(s)

/**
 * Parse kioskPolicy.screenSchedule.
 * Null if:
 *  - `screenSchedule` does not exist / is null;
 *  - `on`/`off` is not in "HH:MM" format, `off` <= `on`, or `days` is not an array;
 *  - the array is empty, or contains elements that are not Number;
 *  - any days value is outside 1..7, or there are duplicates (e.g. [1,1,1]).
 * A null schedule means the screen is always on.
 */
fun screenScheduleFromKioskPolicy(kp: JSONObject?): ScreenSchedule? {
    if (kp == null || !kp.has("screenSchedule") || kp.isNull("screenSchedule")) return null
    // A screenSchedule that is present but not an object also yields null.
    val o = kp.optJSONObject("screenSchedule") ?: return null
    val on = o.optStr("on")
    val off = o.optStr("off")
    if (!isValidHm(on) || !isValidHm(off)) return null
    // Equal or reversed times are rejected, so an overnight window like 22:00–06:00 leaves the
    // screen always on.
    if ((JakartaTime.toMinutes(on!!) ?: return null) >= (JakartaTime.toMinutes(off!!) ?: return null)) return null
    val arr = o.optJSONArray("days") ?: return null
    if (arr.length() == 0) return null
    val daysList = buildList {
        for (i in 0 until arr.length()) {
            // Use opt() — not optInt(): optInt("saturday") silently becomes 0. With opt(), a
            // non-number element is rejected explicitly, so a schedule like [3, "saturday"]
            // fails instead of quietly becoming days=[3].
            val n = arr.opt(i) as? Number ?: return null
            // toInt truncates, so 1.5 becomes 1 and passes the range check.
            add(n.toInt())
        }
    }
    if (daysList.any { it !in 1..7 }) return null
    // Duplicates like [1,1,1] are rejected rather than collapsed into a smaller set.
    if (daysList.size != daysList.toSet().size) return null
    return ScreenSchedule(on, off, daysList.toSet())
}

/**
 * Apakah layar seharusnya NYALA pada menit [minutesSinceMidnight] di hari ISO
 * [isoWeekday] (zona Asia/Jakarta). `on` dan `off` dibaca apa adanya (HH:MM);
 * aturan "on ≤ menit < off" — on termasuk, off eksklusif.
 *
 * null = jadwal tidak aktif (selalu nyala).
 */
fun screenOnAt(sched: ScreenSchedule?, isoWeekday: Int, minutesSinceMidnight: Int): Boolean {
    if (sched == null) return true                       // tidak dijadwalkan → selalu on
    // The day is checked before the times, so an excluded day is off even when on/off cannot be
    // parsed.
    if (isoWeekday !in sched.days) return false          // hari tidak masuk jadwal → off
    val onMin = JakartaTime.toMinutes(sched.on) ?: return true    // HH:MM rusak → fail-safe on
    val offMin = JakartaTime.toMinutes(sched.off) ?: return true  // HH:MM rusak → fail-safe on
    // With 06:00–18:00, minute 360 is on and minute 1080 is off.
    return minutesSinceMidnight in onMin until offMin
}
