package id.roomx.panel.data

/**
 * Equality of a data class compares all five fields, bookingUrl included.
 */
data class RoomInfo(
    val id: String,
    val name: String,
    val building: String,
    val meta: String,
    /** Base URL for the booking deep-link QR code. */
    val bookingUrl: String? = null,
)
