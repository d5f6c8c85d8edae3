/*
 * Fetches pending device commands from the backend and acknowledges them, turns the JSON into
 * DeviceCommand values and maps each type to a local CommandEffect. fetchPending goes through get,
 * which yields a JSONObject or null, and parseCommands turns null into an empty list, so network,
 * HTTP and parse failures all look like "no commands". ack goes through post and reads only the
 * status code. Each call opens its own HttpURLConnection and disconnects it in finally, and the
 * calls block until the server answers or times out.
 */
package id.roomx.panel.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

/**
 * Klien push-perintah panel → backend. Auth lewat header `x-device-token`.
 * Bukan suspend — pemanggil menjalankannya di luar main thread.
 */
class CommandClient(private val baseUrl: String = Config.API_BASE_URL) {

    /** Perintah PENDING untuk device ini. */
    fun fetchPending(deviceId: String, token: String): List<DeviceCommand> =
        parseCommands(get("/devices/${enc(deviceId)}/commands", token))

    /** Ack = perintah sudah dieksekusi lokal. true bila server menjawab 200 atau 404. */
    fun ack(deviceId: String, commandId: String, token: String): Boolean {
        // Both ids pass through enc, so characters such as "/" or spaces cannot split or break the
        // path.
        val code = post("/devices/${enc(deviceId)}/commands/${enc(commandId)}/ack", token)
        // A 404 also counts as acknowledged, while -1 from a network failure or any other status
        // returns false.
        return code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NOT_FOUND
    }

    private fun get(path: String, token: String): JSONObject? {
        val conn = try {
            (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 5000
                readTimeout = 5000
                setRequestProperty("Connection", "close")
                setRequestProperty("x-device-token", token)
            }
        } catch (_: Exception) {
            return null
        }
        return try {
            val code = conn.responseCode
            // A non-2xx status returns null before the body is read, and the finally block still
            // disconnects.
            if (code !in 200..299) return null
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readTextBounded() }
            // A blank body or text that is not valid JSON also gives null instead of throwing.
            if (body.isBlank()) null else runCatching { JSONObject(body) }.getOrNull()
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    /** POST dengan body `{}`; kembalikan HTTP code, -1 bila jaringan gagal. */
    private fun post(path: String, token: String): Int {
        val conn = try {
            (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 5000
                readTimeout = 5000
                setRequestProperty("Connection", "close")
                setRequestProperty("x-device-token", token)
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
            }
        } catch (_: Exception) {
            return -1
        }
        return try {
            // Writing the body sends the request, and responseCode then waits for the server's
            // status.
            conn.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
            conn.responseCode
        } catch (_: Exception) {
            -1
        } finally {
            conn.disconnect()
        }
    }

    /**
     * URLEncoder uses form encoding, so for example "a b/c" becomes "a+b%2Fc".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}

/**
 * Parse "commands" dari JSON. Entri tanpa `id` atau `type` dilewati; type tak dikenal tetap
 * disimpan apa adanya.
 */
fun parseCommands(json: JSONObject?): List<DeviceCommand> {
    // A null json or a missing or non-array "commands" field gives an empty list.
    val arr = json?.optJSONArray("commands") ?: return emptyList()
    val list = ArrayList<DeviceCommand>(arr.length())
    for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        // optString returns "" for a missing id, and ifEmpty turns that into null so the entry is
        // skipped.
        val id = o.optString("id").ifEmpty { null } ?: continue
        val type = o.optString("type").ifEmpty { null } ?: continue
        // text is kept only when payload has a non-null, non-empty "text", so
        // {"payload":{"text":""}} gives null.
        val text = o.optJSONObject("payload")
            ?.takeIf { it.has("text") && !it.isNull("text") }
            ?.optString("text")?.ifEmpty { null }
        list.add(DeviceCommand(id, type, text))
    }
    return list
}

/** Efek lokal untuk sebuah type command; type lain hanya di-ack. */
fun commandEffect(type: String?): CommandEffect = when (type) {
    "identify" -> CommandEffect.IDENTIFY
    "message" -> CommandEffect.MESSAGE
    "refresh" -> CommandEffect.REFRESH
    "reboot" -> CommandEffect.REBOOT
    "screenshot" -> CommandEffect.SCREENSHOT
    else -> CommandEffect.ACK_ONLY
}
