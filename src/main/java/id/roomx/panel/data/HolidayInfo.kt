package id.roomx.panel.data

/** Keadaan libur: nama libur + teks `until` (boleh null). */
data class HolidayInfo(val name: String, val until: String?)
