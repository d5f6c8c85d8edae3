package id.roomx.panel.data

import android.content.SharedPreferences

/**
 * Last-known-good signage payload, persisted as a small shared-prefs blob (not encrypted) together
 * with the time it was saved.
 */
class SignageCache(private val prefs: SharedPreferences) {

    /**
     * Body and save time go in one edit, so they are written together. apply() persists them in
     * the background.
     */
    fun save(rawBody: String) {
        prefs.edit()
            .putString(KEY_BODY, rawBody)
            .putLong(KEY_AT, System.currentTimeMillis())
            .apply()
    }

    /** The cached body, or null if never cached. */
    fun load(): String? = prefs.getString(KEY_BODY, null)

    fun clear() {
        prefs.edit().remove(KEY_BODY).remove(KEY_AT).apply()
    }

    private companion object {
        const val KEY_BODY = "sigBody"
        const val KEY_AT = "sigAt"
    }
}
