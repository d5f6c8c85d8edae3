package id.roomx.panel.data

/** Schedule status of a room: state plus the optional title, start, end and kind of the entry. */
data class ScheduleStatus(
    val roomId: String,
    val state: String,
    val title: String?,
    val start: String?,
    val end: String?,
    val kind: String?,
)
