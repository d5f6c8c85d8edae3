package id.roomx.panel.data

/** Ringkasan kehadiran 1 sesi untuk satu ruangan. */
data class AttendanceSummary(
    val roomId: String,
    val sessionTitle: String?,
    val hadir: Int,
    val telat: Int,
)
