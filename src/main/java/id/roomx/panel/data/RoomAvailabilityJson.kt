/*
 * Turns the "rooms" array of a JSON object into RoomAvailability values. It skips non-object
 * entries and entries whose roomId, name or state comes back null, and it turns a null buildingId
 * into an empty string.
 */
@file:JvmName("RoomAvailabilityKt")

package id.roomx.panel.data

import org.json.JSONObject

/**
 * Presence and JSON null are checked first because optInt alone gives 0 for both, which would read
 * as a real value.
 */
private fun JSONObject.optIntOrNull(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key) else null

/** Lenient parse of the availability JSON; entries without roomId, name or state are skipped. */
fun parseAvailability(json: JSONObject): List<RoomAvailability> {
    val arr = json.optJSONArray("rooms") ?: return emptyList()
    val out = ArrayList<RoomAvailability>(arr.length())
    for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        // A continue inside an argument skips the whole entry before add runs.
        out.add(
            RoomAvailability(
                roomId = o.optStr("roomId") ?: continue,
                name = o.optStr("name") ?: continue,
                buildingId = o.optStr("buildingId").orEmpty(),
                floor = o.optStr("floor"),
                capacity = o.optIntOrNull("capacity"),
                type = o.optStr("type"),
                state = o.optStr("state") ?: continue,
                minutesUntil = o.optIntOrNull("minutesUntil"),
            ),
        )
    }
    return out
}
