package id.roomx.panel.data

import org.json.JSONObject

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
