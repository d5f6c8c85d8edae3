package id.roomx.panel.data

import android.content.SharedPreferences

/**
 * Cache body config terakhir beserta device pemiliknya dan waktu penyimpanannya.
 */
class ConfigCache(private val prefs: SharedPreferences) {

    /**
     * All three keys go in one edit so the body always stays paired with its device; apply()
     * writes asynchronously.
     */
    fun save(deviceId: String, rawBody: String) {
        prefs.edit()
            .putString(KEY_CFG_DEVICE, deviceId)
            .putString(KEY_CFG_BODY, rawBody)
            .putLong(KEY_CFG_AT, System.currentTimeMillis())
            .apply()
    }

    /** Body config tersimpan hanya bila milik device ini; null = tak ada cache yang berlaku. */
    fun loadFor(deviceId: String?): String? {
        if (deviceId == null) return null
        // A body saved for another device is never returned, so a changed device id acts as an
        // empty cache.
        if (prefs.getString(KEY_CFG_DEVICE, null) != deviceId) return null
        return prefs.getString(KEY_CFG_BODY, null)
    }

    fun clear() {
        // The timestamp is removed too, so no orphaned key is left behind.
        prefs.edit().remove(KEY_CFG_DEVICE).remove(KEY_CFG_BODY).remove(KEY_CFG_AT).apply()
    }

    companion object {
        private const val KEY_CFG_DEVICE = "cfgDeviceId"
        private const val KEY_CFG_BODY = "cfgBody"
        private const val KEY_CFG_AT = "cfgAt"
    }
}
