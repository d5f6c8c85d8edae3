package id.roomx.panel.domain

/** One chunk of the day's schedule. dayOfWeek: 0 = Sunday ... 6 = Saturday. */
data class ScheduleBlock(
    val dayOfWeek: Int,
    val start: String,
    val end: String,
    val title: String,
    val kind: Kind,
)
