package id.roomx.panel.data

import android.content.SharedPreferences

/**
 * Penyimpanan versionCode terakhir yang sudah di-start setelah update.
 */
class OtaUpdateCache(private val prefs: SharedPreferences) {
    /**
     * Returns -1 until record runs, so alreadyStarted stays false for any non-negative
     * versionCode.
     */
    fun lastStarted(): Int = prefs.getInt(KEY, -1)

    fun record(versionCode: Int) {
        prefs.edit().putInt(KEY, versionCode).apply()
    }

    fun alreadyStarted(versionCode: Int): Boolean = versionCode == lastStarted()

    /** Hapus penanda versionCode yang tersimpan. */
    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "lastStartedVersionCode"
    }
}
