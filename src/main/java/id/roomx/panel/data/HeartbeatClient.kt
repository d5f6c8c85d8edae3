/*
 * Sends one heartbeat on the IO dispatcher over a new connection and reduces the outcome to one of
 * three results. The body comes from buildHeartbeatBody and is posted with the device token
 * header. On a 2xx reply, a serverTime in the body is passed to ClockSkew as a sample. Any
 * exception is reported as Failed rather than thrown.
 */
package id.roomx.panel.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** POST /devices/:id/heartbeat — a light liveness signal (X-Device-Token).
 *  Raw HttpURLConnection; body built by buildHeartbeatBody. */
class HeartbeatClient(private val baseUrl: String = Config.API_BASE_URL) {

    enum class HbResult { Ok, Unauthorized, Failed }

    /** battery/osVersion dikirim HANYA bila nilainya valid. Tidak di-retry di sini. */
    suspend fun send(
        deviceId: String,
        token: String,
        appVersion: String,
        screenState: String,
        battery: Int? = null,   // null → tidak dikirim (valid 0..100)
        osVersion: String? = null,
    ): HbResult = withContext(Dispatchers.IO) {
        // Declared outside the try so that finally can disconnect even when setup throws partway.
        // It stays null if building the URL fails.
        var conn: HttpURLConnection? = null
        try {
            val body = buildHeartbeatBody(
                appVersion = appVersion,
                screenState = screenState,
                battery = battery,
                osVersion = osVersion,
            )
            // The device id is URL-encoded so characters such as '/' cannot add path segments.
            conn = (
                URL("$baseUrl/devices/${URLEncoder.encode(deviceId, "UTF-8")}/heartbeat").openConnection()
                    as HttpURLConnection
                ).apply {
                requestMethod = "POST"
                connectTimeout = 5_000
                readTimeout = 5_000
                doOutput = true
                // Tutup koneksi setelah request, bukan keep-alive.
                setRequestProperty("Connection", "close")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("x-device-token", token)
            }
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            when {
                // Balasan 2xx membawa serverTime → sampel untuk ClockSkew.
                code in 200..299 -> {
                    // If a 2xx body is not valid JSON, the constructor throws and the call returns
                    // Failed even though the server accepted the heartbeat.
                    JSONObject(conn.inputStream.bufferedReader().use { it.readTextBounded() }).optStr("serverTime")
                        ?.let { ClockSkew.addSample(it) }
                    HbResult.Ok
                }
                // 401 and 403 both map to Unauthorized. Any other non-2xx code, such as 429 or
                // 500, is Failed.
                code == 401 || code == 403 -> HbResult.Unauthorized
                else -> HbResult.Failed
            }
        } catch (_: Exception) {
            HbResult.Failed
        } finally {
            conn?.disconnect()
        }
    }
}
