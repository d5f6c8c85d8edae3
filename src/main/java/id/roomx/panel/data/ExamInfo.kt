/*
 * Groups one exam's five text fields, none of which may be null.
 */
package id.roomx.panel.data

data class ExamInfo(
    val mapel: String,
    val kertas: String,
    val waktu: String,
    val tanggal: String,
    val pengawas: String,
)
