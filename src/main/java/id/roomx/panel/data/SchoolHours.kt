package id.roomx.panel.data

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
