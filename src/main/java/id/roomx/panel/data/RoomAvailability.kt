package id.roomx.panel.data

/** One room's availability. */
data class RoomAvailability(
    val roomId: String,
    val name: String,
    val buildingId: String,
    val floor: String?,
    val capacity: Int?,
    val type: String?,
    val state: String, // e.g. available | soon
    val minutesUntil: Int?,
) {
    /** A room that is available or soon available counts as free. */
    val isFree: Boolean get() = state == "available" || state == "soon"
}
