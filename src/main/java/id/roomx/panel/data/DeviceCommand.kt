package id.roomx.panel.data

/** Satu command yang diterima perangkat. */
data class DeviceCommand(val id: String, val type: String, val text: String?)
