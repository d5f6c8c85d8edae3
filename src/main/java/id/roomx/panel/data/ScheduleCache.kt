package id.roomx.panel.data

import android.content.SharedPreferences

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
