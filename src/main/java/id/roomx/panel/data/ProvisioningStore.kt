/*
 * Keeps the panel's device id, room id, last synced ids and device token in a private preferences
 * file. The token is passed through TokenCrypto on write and read, with a plaintext key used when
 * encryption returns null. The first read or any write fills an in-memory cache, and later reads
 * return that cache without touching preferences.
 */
package id.roomx.panel.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists provisioning credentials in [SharedPreferences]. The device token is
 * stored encrypted via [TokenCrypto] when possible, and cached in memory after
 * the first read.
 */
class ProvisioningStore(context: Context) {
    /**
     * Holds the last token read or written; it means something only while tokenLoaded is true,
     * since null here also stands for no token.
     */
    @Volatile
    private var tokenCache: String? = null

    @Volatile
    private var tokenLoaded = false

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("roomx_provisioning", Context.MODE_PRIVATE)

    var deviceId: String?
        get() = prefs.getString("deviceId", null)
        set(v) {
            prefs.edit().putString("deviceId", v).apply()
        }

    var roomId: String?
        get() = prefs.getString("roomId", null)
        set(v) {
            prefs.edit().putString("roomId", v).apply()
        }

    var lastSyncedIds: String?
        get() = prefs.getString("lastSyncedIds", null)
        set(v) {
            prefs.edit().putString("lastSyncedIds", v).apply()
        }

    var deviceToken: String?
        get() {
            if (tokenLoaded) return tokenCache
            val enc = prefs.getString("deviceTokenEnc", null)
            val token = if (enc != null) {
                TokenCrypto.decrypt(enc)
            } else {
                // A plaintext token left from before encryption is re-saved through the setter.
                prefs.getString("deviceToken", null)?.also { deviceToken = it }
            }
            // The cache is written before the volatile flag, so a thread that sees tokenLoaded as
            // true also sees this value.
            tokenCache = token
            tokenLoaded = true
            return token
        }
        set(v) {
            tokenCache = v
            tokenLoaded = true
            if (v == null) {
                // Both keys are removed, so after a restart hasToken's key check also reports no
                // token.
                prefs.edit().remove("deviceTokenEnc").remove("deviceToken").apply()
                return
            }
            val enc = TokenCrypto.encrypt(v)
            if (enc != null) {
                prefs.edit().putString("deviceTokenEnc", enc).remove("deviceToken").apply()
            } else {
                // Encryption unavailable: fall back to storing the token as is.
                prefs.edit().putString("deviceToken", v).remove("deviceTokenEnc").apply()
            }
        }

    val hasToken: Boolean
        get() = if (tokenLoaded) {
            tokenCache != null
        } else {
            // Answers from key presence alone, without decrypting.
            prefs.contains("deviceTokenEnc") || prefs.contains("deviceToken")
        }

    val token: String?
        get() = deviceToken

    fun clear() {
        tokenCache = null
        // Dropping the flag makes the next read go back to preferences; the clear below also wipes
        // deviceId, roomId and lastSyncedIds.
        tokenLoaded = false
        prefs.edit().clear().apply()
    }
}
