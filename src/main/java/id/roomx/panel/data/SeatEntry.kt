package id.roomx.panel.data

/**
 * One place on the room grid.
 *
 * @param present  checked in
 */
data class SeatEntry(val seat: String, val initials: String, val present: Boolean)
