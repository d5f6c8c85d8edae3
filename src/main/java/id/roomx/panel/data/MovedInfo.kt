package id.roomx.panel.data

/** Info perpindahan kelas hari ini (structured). */
data class MovedInfo(val title: String, val toRoomId: String, val toRoomName: String, val untilIso: String)
