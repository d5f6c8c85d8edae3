package id.roomx.panel.data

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
