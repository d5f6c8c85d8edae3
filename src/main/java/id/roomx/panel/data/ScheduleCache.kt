package id.roomx.panel.data

import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Offline-last-good-state: one cache of the full combined schedule, kept in
 * [SharedPreferences].
 */
class ScheduleCache(
    private val prefs: SharedPreferences,
    roomId: String? = null,
) {
    // Namespaced by room id when one is given.
    private val key = "lastGoodSchedule" + if (roomId == null) "" else ".$roomId"

    fun load(): CachedSchedule? = decodeCache(prefs.getString(key, null))

    fun save(c: CachedSchedule) {
        prefs.edit().putString(key, encodeCache(c)).apply()
    }

    /** Marks a successful read at [fetchedAtMs], preserving the schedule. */
    fun touch(fetchedAtMs: Long) {
        // Nothing is written when load() returns null. Only fetchedAtMs changes, and the schedule
        // is saved back unchanged.
        load()?.let { save(it.copy(fetchedAtMs = fetchedAtMs)) }
    }
}

public fun encodeCache(c: CachedSchedule): String =
  JSONObject()
    .put("etag", c.etag ?: JSONObject.NULL)
    .put("body", c.body)
    .put("fetchedAt", c.fetchedAtMs)
    .put("source", c.source ?: JSONObject.NULL)
    .toString()

/**
 * Null for blank text, a missing body or fetchedAt, or any parse failure, so a damaged cache reads
 * as no cache.
 */
public fun decodeCache(s: String?): CachedSchedule? {
  if (s.isNullOrBlank()) return null
  return try {
    val o = JSONObject(s)
    if (!o.has("body") || !o.has("fetchedAt")) return null
    CachedSchedule(
      etag = o.optStr("etag"),
      body = o.getString("body"),
      fetchedAtMs = o.getLong("fetchedAt"),
      source = o.optStr("source"),
    )
  } catch (_: Exception) {
    null
  }
}
