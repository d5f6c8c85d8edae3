package id.roomx.panel.data

import org.json.JSONObject

/**
 * Parse "commands" dari JSON. Entri tanpa `id` atau `type` dilewati; type tak dikenal tetap
 * disimpan apa adanya.
 */
fun parseCommands(json: JSONObject?): List<DeviceCommand> {
    val arr = json?.optJSONArray("commands") ?: return emptyList()
    // The capacity is only an upper bound, because entries can still be skipped.
    val list = ArrayList<DeviceCommand>(arr.length())
    for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        // optString returns "" for a missing key, so a missing or empty id or type skips the
        // entry.
        val id = o.optString("id").ifEmpty { null } ?: continue
        val type = o.optString("type").ifEmpty { null } ?: continue
        // The has/isNull check keeps a JSON null text from being read as the string "null"; an
        // empty text also becomes null.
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
