package id.roomx.panel.data

/**
 * 1-baris ringkasan kehadiran SATU sesi, untuk operator. total peserta dan
 * "belum" bisa null.
 */
data class Attendance(
    val hadir: Int,
    val total: Int?,
    val belum: Int?,
    val telat: Int,
)
