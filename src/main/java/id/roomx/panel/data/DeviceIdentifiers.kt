package id.roomx.panel.data

/**
 * Identifier perangkat: `android_id` dan `serial`, masing-masing boleh null.
 */
data class DeviceIdentifiers(val androidId: String?, val serial: String?) {
    /**
     * True only when both identifiers are null; either one alone makes this non-empty.
     */
    val isEmpty: Boolean get() = androidId == null && serial == null

    /** Gabungan kedua identifier dalam satu string. */
    fun fingerprint(): String = "a=${androidId.orEmpty()}|s=${serial.orEmpty()}"
}
