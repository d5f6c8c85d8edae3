package id.roomx.panel.data

/**
 * Salinan jadwal lokal terakhir, plus ETag-nya. [source] menandai sumber
 * snapshot; null bila tidak diketahui.
 */
data class CachedSchedule(val etag: String?, val body: String, val fetchedAtMs: Long, val source: String? = null)
