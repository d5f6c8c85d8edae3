package id.roomx.panel.data

/**
 * Configuration for a single room panel.
 *
 * [idleTimeoutMin] and [screenSchedule] are optional; [locale] falls back to "id".
 */
data class PanelConfig(
    val deviceId: String,
    val roomId: String,
    val roomName: String,
    val building: String,
    val meta: String,
    val zoneLabel: String?,
    val pollIntervalMs: Long,
    val primaryColor: String,
    val theme: String = "navy",
    val bookingUrl: String? = null,
    val schoolHours: SchoolHours = SchoolHours.DEFAULT,
    val faultPhoto: Boolean = true,
    val kioskLocked: Boolean = false,
    /** Minutes of inactivity before the idle mode; null when not configured. */
    val idleTimeoutMin: Int? = null,
    /** Optional screen schedule; null when not configured. */
    val screenSchedule: ScreenSchedule? = null,
    /** UI locale to activate. */
    val locale: String = "id",
) {
    /**
     * Only the room-facing fields go into RoomInfo; polling, theme, schedule, locale and kiosk
     * settings stay here, and a null bookingUrl is passed as is.
     */
    fun toRoomInfo() = RoomInfo(roomId, roomName, building, meta, bookingUrl)
}
