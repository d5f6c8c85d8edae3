package id.roomx.panel.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Klien provisioning panel: enrollment lewat kode (/devices/initiate, /devices/confirm), re-pair
 * senyap lewat identifier (/devices/rejoin), config perangkat (x-device-token), sinkron identifier,
 * dan JSON publik (feed signage ruang).
 * Bukan suspend — pemanggil menjalankannya di luar main thread.
 */
class ProvisioningClient(private val baseUrl: String = Config.API_BASE_URL) {

    /** Jawaban /confirm untuk kode yang sedang tampil. */
    sealed interface Confirm {
        /** Kode sudah di-claim admin: token perangkat + ruangnya. */
        data class Paired(val deviceToken: String, val roomId: String?) : Confirm
        data object Pending : Confirm
        data object Unreachable : Confirm
        /** Kode/perangkat tak dikenal atau kedaluwarsa: minta kode baru. */
        data object Invalid : Confirm
    }

    /** Jawaban /rejoin untuk identifier perangkat. */
    sealed interface Rejoin {
        /** deviceId null bila server tidak mengirimnya; token selalu baru. */
        data class Paired(val deviceId: String?, val deviceToken: String, val roomId: String?) : Rejoin
        /** Perangkat dengan identifier ini sedang online (event stream terbuka). */
        data object Online : Rejoin
        data object Unreachable : Rejoin
        /** Identifier tak dikenal, atau perangkat belum di-claim untuk ruang. */
        data object Declined : Rejoin
    }

    /** Hasil GET config perangkat; [raw] = body apa adanya, untuk cache. */
    sealed interface ConfigFetch {
        data class Ok(val config: PanelConfig, val raw: String) : ConfigFetch
        data object Unauthorized : ConfigFetch
        data object Unreachable : ConfigFetch
    }

    enum class SyncResult { Ok, Conflict, Unauthorized, Failed }

    /** Minta kode enrollment baru: (deviceId, code), atau null bila gagal. */
    fun initiate(androidId: String?): Pair<String, String>? {
        val r = call("POST", "/devices/initiate", body = JSONObject().put("androidId", androidId ?: JSONObject.NULL))
        if (r == null || r.status != 201) return null
        val deviceId = r.body?.optStr("deviceId") ?: return null
        val code = r.body.optStr("code") ?: return null
        return deviceId to code
    }

    /** 200 = Paired, 202 = Pending, 404 = Invalid; jaringan gagal / lainnya = Unreachable. */
    fun confirm(deviceId: String, code: String): Confirm {
        val r = call("POST", "/devices/confirm", body = JSONObject().put("deviceId", deviceId).put("code", code))
            ?: return Confirm.Unreachable
        return when (r.status) {
            200 -> r.body?.optStr("deviceToken")?.let { Confirm.Paired(it, r.body?.optStr("roomId")) }
                ?: Confirm.Unreachable
            202 -> Confirm.Pending
            404 -> Confirm.Invalid
            else -> Confirm.Unreachable
        }
    }

    /** 200 = Paired, 409 = Online, 404 = Declined; jaringan gagal / 5xx = Unreachable. */
    fun rejoin(identifiers: DeviceIdentifiers): Rejoin {
        val r = call("POST", "/devices/rejoin", body = identifiersBody(identifiers)) ?: return Rejoin.Unreachable
        return when {
            r.status == 200 -> r.body?.optStr("deviceToken")
                ?.let { Rejoin.Paired(r.body?.optStr("deviceId"), it, r.body?.optStr("roomId")) }
                ?: Rejoin.Unreachable
            r.status == 409 -> Rejoin.Online
            r.status >= 500 -> Rejoin.Unreachable
            else -> Rejoin.Declined
        }
    }

    /** Config perangkat: 200 = Ok, 401 = Unauthorized, lainnya (termasuk body rusak) = Unreachable. */
    fun fetchConfigResult(deviceId: String, token: String): ConfigFetch {
        val r = call("GET", "/devices/${enc(deviceId)}/config", token) ?: return ConfigFetch.Unreachable
        return when (r.status) {
            200 -> {
                val raw = r.body?.toString() ?: return ConfigFetch.Unreachable
                configFromCachedBody(deviceId, raw)?.let { ConfigFetch.Ok(it, raw) } ?: ConfigFetch.Unreachable
            }
            401 -> ConfigFetch.Unauthorized
            else -> ConfigFetch.Unreachable
        }
    }

    /** Config perangkat; melempar [IOException] bila tidak didapat (401, jaringan, body rusak). */
    fun fetchConfig(deviceId: String, token: String): PanelConfig =
        when (val r = fetchConfigResult(deviceId, token)) {
            is ConfigFetch.Ok -> r.config
            else -> throw IOException("config $deviceId: $r")
        }

    /** PUT identifier: 204/2xx = Ok, 409 = Conflict, 401 = Unauthorized, lainnya = Failed. */
    fun syncIdentifiers(deviceId: String, token: String, identifiers: DeviceIdentifiers): SyncResult {
        val r = call("PUT", "/devices/${enc(deviceId)}/identifiers", token, identifiersBody(identifiers))
            ?: return SyncResult.Failed
        return when {
            r.status in 200..299 -> SyncResult.Ok
            r.status == 409 -> SyncResult.Conflict
            r.status == 401 -> SyncResult.Unauthorized
            else -> SyncResult.Failed
        }
    }

    /**
     * Body config (dari server atau cache) → [PanelConfig] untuk [deviceId]; null bila body rusak
     * atau tanpa `room.id`.
     */
    fun configFromCachedBody(deviceId: String, raw: String): PanelConfig? = try {
        val o = JSONObject(raw)
        val room = o.getJSONObject("room")
        val roomId = room.optStr("id") ?: throw IOException("config without room.id")
        val building = room.optStr("building")
        val zone = room.optStr("zone")
        val capacity = if (room.has("capacity") && !room.isNull("capacity")) room.optInt("capacity") else null
        val branding = o.optJSONObject("branding")
        val kp = o.optJSONObject("kioskPolicy")
        PanelConfig(
            deviceId = deviceId,
            roomId = roomId,
            roomName = room.optStr("name") ?: roomId,
            building = building.orEmpty(),
            meta = buildRoomMeta(building, zone, capacity),
            zoneLabel = zone,
            pollIntervalMs = o.optLong("pollIntervalMs", 15_000L),
            primaryColor = branding?.optStr("primaryColor").orEmpty(),
            theme = themeIdFromBranding(branding),
            bookingUrl = o.optStr("bookingUrl"),
            schoolHours = schoolHoursFromConfig(o.optJSONObject("schoolHours")),
            faultPhoto = faultPhotoFromConfig(o),
            kioskLocked = kp?.optBoolean("locked", false) ?: false,
            idleTimeoutMin = idleTimeoutFromKioskPolicy(kp),
            screenSchedule = screenScheduleFromKioskPolicy(kp),
            locale = o.optStr("locale") ?: "id",
        )
    } catch (_: Exception) {
        null
    }

    /** GET publik tanpa token (mis. `/signage?roomId=…`); melempar [IOException] bila bukan 2xx + JSON. */
    fun getPublicJson(path: String): JSONObject {
        val r = call("GET", path) ?: throw IOException("GET $path failed")
        if (r.status !in 200..299 || r.body == null) throw IOException("GET $path: HTTP ${r.status}")
        return r.body
    }

    private fun identifiersBody(ids: DeviceIdentifiers): JSONObject = JSONObject()
        .put("androidId", ids.androidId ?: JSONObject.NULL)
        .put("serial", ids.serial ?: JSONObject.NULL)

    /**
     * Satu request; status + body JSON (null bila kosong/bukan JSON), atau null bila jaringan gagal.
     */
    private fun call(method: String, path: String, token: String? = null, body: JSONObject? = null): HttpResult? {
        var conn: HttpURLConnection? = null
        return try {
            val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
            conn = connection
            connection.requestMethod = method
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.setRequestProperty("Connection", "close")
            token?.let { connection.setRequestProperty("x-device-token", it) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // Error statuses carry their body on the error stream; either may be absent.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readTextBounded() }
            HttpResult(code, text?.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() })
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    /** Id tetap di satu segmen path walau berisi '/' atau '?'. */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
