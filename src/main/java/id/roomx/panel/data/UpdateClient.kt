package id.roomx.panel.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** Build yang lebih baru dari yang terpasang: [versionCode] dan [url] unduhan APK-nya. */
data class UpdateInfo(val versionCode: Int, val url: String)

/**
 * GET /devices/:id/update?versionCode=… (x-device-token). 200 membawa build yang lebih baru,
 * 204 = tidak ada. Bukan suspend — pemanggil menjalankannya di luar main thread.
 */
class UpdateClient(private val baseUrl: String = Config.API_BASE_URL) {

    /** Build baru untuk [versionCode] yang terpasang, atau null (tidak ada / gagal / body rusak). */
    fun check(deviceId: String, token: String, versionCode: Int): UpdateInfo? {
        var conn: HttpURLConnection? = null
        return try {
            val connection = URL(
                "$baseUrl/devices/${URLEncoder.encode(deviceId, "UTF-8")}/update?versionCode=$versionCode",
            ).openConnection() as HttpURLConnection
            conn = connection
            connection.requestMethod = "GET"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.setRequestProperty("Connection", "close")
            connection.setRequestProperty("x-device-token", token)
            // 204 and every other non-200 status mean no update to start.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            val o = JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readTextBounded() })
            val url = o.optStr("url") ?: return null
            if (!o.has("versionCode") || o.isNull("versionCode")) return null
            UpdateInfo(o.optInt("versionCode"), url)
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }
}
