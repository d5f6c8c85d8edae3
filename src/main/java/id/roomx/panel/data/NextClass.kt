package id.roomx.panel.data

/** Agenda berikutnya (structured). */
data class NextClass(val time: String, val title: String, val teacher: String)
