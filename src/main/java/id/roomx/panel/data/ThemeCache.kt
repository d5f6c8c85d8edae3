package id.roomx.panel.data

import android.content.SharedPreferences

/**
 * Cache id tema terakhir beserta device pemiliknya, sebagai petunjuk tema saat cold start.
 */
class ThemeCache(private val prefs: SharedPreferences) {

    /** Theme and device go in one edit so the theme always stays paired with its device. */
    fun save(deviceId: String, theme: String) {
        prefs.edit().putString(KEY_DEVICE, deviceId).putString(KEY_THEME, theme).apply()
    }

    /** Tema tersimpan hanya bila milik [deviceId] (lihat [cachedThemeFor]); null = tak ada. */
    fun loadFor(deviceId: String?): String? =
        cachedThemeFor(prefs.getString(KEY_DEVICE, null), prefs.getString(KEY_THEME, null), deviceId)

    fun clear() {
        prefs.edit().remove(KEY_DEVICE).remove(KEY_THEME).apply()
    }

    private companion object {
        const val KEY_DEVICE = "themeDeviceId"
        const val KEY_THEME = "themeId"
    }
}
