package id.roomx.panel.data

import java.io.BufferedReader

import org.json.JSONObject

/**
 * String aman untuk kunci yang mungkin absen/null; "null"/blank jadi null.
 */
fun JSONObject.optStr(key: String): String? {
    // isNull is checked first because optString would turn a JSON null into the text "null".
    if (!has(key) || isNull(key)) return null
    val s = optString(key).trim()
    return if (s.isEmpty() || s.equals("null", true)) null else s
}

/** Gabungkan building/zone/kapasitas jadi teks lokasi-ruangan panel. */
fun buildRoomMeta(building: String?, zone: String?, capacity: Int?): String =
    listOfNotNull(building, zone, capacity?.let { "kapasitas $it" }).joinToString(" · ")

/**
 * Baca stream jadi String dengan batas jumlah karakter.
 */
fun BufferedReader.readTextBounded(maxChars: Int = 1_000_000): String {
    val sb = StringBuilder()
    val buf = CharArray(8 * 1024)
    while (sb.length < maxChars) {
        // Reads at most the remaining room, so the result never exceeds maxChars; longer input is
        // cut silently.
        val r = read(buf, 0, minOf(buf.size, maxChars - sb.length))
        if (r <= 0) break
        sb.append(buf, 0, r)
    }
    return sb.toString()
}
