package id.roomx.panel.data

import android.content.SharedPreferences

/**
 * Daftar id perintah panel yang sudah ditangani, disimpan di
 * SharedPreferences (dipisah baris baru, maksimal [CAP] id terakhir).
 */
class CommandCache(private val prefs: SharedPreferences) {

    private fun loadIds(): List<String> {
        val raw = prefs.getString(KEY, null)
        // Without this check, splitting an empty string would yield one empty id.
        if (raw.isNullOrEmpty()) return emptyList()
        return raw.split(SEP)
    }

    /**
     * true bila id BELUM pernah ditandai (perintah baru) dan kini dicatat;
     * false = sudah pernah ditandai.
     */
    fun markHandled(id: String): Boolean {
        val (fresh, next) = recordHandled(loadIds(), id, CAP)
        if (fresh) {
            // Only a new id triggers a prefs write; apply() persists it asynchronously.
            prefs.edit().putString(KEY, next.joinToString(SEP)).apply()
        }
        return fresh
    }

    /** Hapus riwayat id yang sudah ditangani. */
    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    companion object {
        const val CAP = 200
        private const val KEY = "handledCmds"
        private const val SEP = "\n"
    }
}

/**
 * Tambah [id] ke [current] bila belum ada; hanya [cap] id terakhir disimpan.
 * first = true bila id baru.
 */
fun recordHandled(current: List<String>, id: String, cap: Int): Pair<Boolean, List<String>> {
    // A duplicate is not moved to the end, so it still ages out in its original position.
    if (current.contains(id)) return false to current
    val next = current + id
    // Oldest ids drop first: 200 stored plus one new keeps the last 200, and the first is
    // forgotten.
    return true to (if (next.size > cap) next.takeLast(cap) else next)
}
