@file:JvmName("SchoolHoursKt")

package id.roomx.panel.data

import org.json.JSONObject

fun schoolHoursOf(openMin: Int, closeMin: Int): SchoolHours = SchoolHours(openMin, closeMin)

/**
 * Derive school hours from the JSON `config` blob. Falls back to
 * [SchoolHours.DEFAULT] when the blob is missing, a value is missing or
 * unparseable, or `close <= open`.
 */
fun schoolHoursFromConfig(o: JSONObject?): SchoolHours {
    if (o == null) return SchoolHours.DEFAULT
    // optString returns "" for a missing key, so a blank value counts as absent.
    val open = o.optString("open").takeIf { it.isNotBlank() }?.let { SchoolHours.parseHm(it) }
    val close = o.optString("close").takeIf { it.isNotBlank() }?.let { SchoolHours.parseHm(it) }
    // One missing or bad field drops both to the default, so "open":"08:00" alone still gives
    // 07:00–17:00.
    if (open != null && close != null && close > open) return SchoolHours(open, close)
    return SchoolHours.DEFAULT
}
