package id.roomx.panel.data

/** Ringkasan laporan terbuka + status terbaru (structured). */
data class OpenFaultsInfo(val count: Int, val latestStatus: String?)
