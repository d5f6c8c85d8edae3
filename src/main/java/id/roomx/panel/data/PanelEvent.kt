package id.roomx.panel.data

/**
 * Event realtime yang diterima panel, dalam bentuk sealed type.
 */
sealed interface PanelEvent {
    /** Jadwal ruang berubah. */
    data class TimetableChanged(val roomId: String?) : PanelEvent

    /** Booking yang menyentuh ruang berubah. */
    data class BookingChanged(val id: String?, val roomId: String?, val status: String?) : PanelEvent

    /** Konfigurasi perangkat berubah. */
    data class ConfigChanged(val deviceId: String?) : PanelEvent

    /** Alert untuk [scope] berubah. */
    data class AlertChanged(val scope: String?) : PanelEvent

    /** Perangkat dicabut. */
    data class DeviceRevoked(val deviceId: String?) : PanelEvent

    /** Perintah dikirim ke perangkat. */
    data class CommandIssued(val commandId: String?, val type: String?, val text: String?) : PanelEvent

    /** Status laporan kerusakan untuk [roomId] berubah. */
    data class FaultChanged(val roomId: String?) : PanelEvent

    /** Konten signage berganti. */
    data class SignageUpdated(val id: String?) : PanelEvent

    /** Tipe event yang tidak dikenali — simpan, jangan crash. */
    data class Unknown(val type: String) : PanelEvent
}
