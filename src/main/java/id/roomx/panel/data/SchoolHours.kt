package id.roomx.panel.data

import org.json.JSONObject

/**
 * Operating hours of the school.
 *
 * Times are minutes-since-midnight. Default = 07:00–17:00.
 */
data class SchoolHours(val openMin: Int, val closeMin: Int) {
    /** Pre-wake instant: 1 h before open, never below midnight. */
    val preopenMin: Int get() = (openMin - 60).coerceAtLeast(0)

    /** Open time as "HH:MM". */
    fun openLabel(): String = "%02d:%02d".format(openMin / 60, openMin % 60)
    /**
     * Close time as "HH:MM"; for example, 1020 becomes "17:00".
     */
    fun closeLabel(): String = "%02d:%02d".format(closeMin / 60, closeMin % 60)

    companion object {
        // This is 420 to 1020 minutes.
        val DEFAULT = SchoolHours(openMin = 7 * 60, closeMin = 17 * 60)

        /** Strict HH:MM (hours 0–23, minutes 0–59); null if it does not parse. */
        fun parseHm(s: String): Int? {
            val parts = s.split(":")
            if (parts.size != 2) return null
            val h = parts[0].toIntOrNull() ?: return null
            val m = parts[1].toIntOrNull() ?: return null
            // Rejects "24:00" and "07:60". Single digits such as "7:5" still parse.
            if (h !in 0..23 || m !in 0..59) return null
            // For example, "07:30" gives 450.
            return h * 60 + m
        }
    }
}

fun schoolHoursOf(openMin: Int, closeMin: Int): SchoolHours = SchoolHours(openMin, closeMin)

/**
 * Derive school hours from the JSON `config` blob. Falls back to
 * [SchoolHours.DEFAULT] when the blob is missing, a value is missing or
 * unparseable, or `close <= open`.
 */
fun schoolHoursFromConfig(o: JSONObject?): SchoolHours {
    if (o == null) return SchoolHours.DEFAULT
    // optString returns "" for a missing key, so a blank value counts as absent.
    val open = o.optString("open").takeIf { it.isNotBlank() }?.let { SchoolHours.parseHm(it) }
    val close = o.optString("close").takeIf { it.isNotBlank() }?.let { SchoolHours.parseHm(it) }
    // One missing or bad field drops both to the default, so "open":"08:00" alone still gives
    // 07:00–17:00.
    if (open != null && close != null && close > open) return SchoolHours(open, close)
    return SchoolHours.DEFAULT
}
