package id.roomx.panel.data

import id.roomx.panel.domain.JakartaTime
import java.time.Instant
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

// ─── Schedule projection ─

public fun normalizeBusyRows(rows: List<ScheduleRow>): List<ScheduleRow> {
  // Duplicates share time, end and title. Only the first one is kept.
  val seen = HashSet<Triple<String, String?, String>>()
  val out = mutableListOf<ScheduleRow>()
  for (r in rows) if (seen.add(Triple(r.time, r.endTime, r.title))) out.add(r)
  // Rows with an unparseable time sort last. The sort is stable, so rows with equal times keep
  // their input order.
  return out.sortedBy { JakartaTime.toMinutes(it.time) ?: Int.MAX_VALUE }
}

private fun parseInstant(iso: String): java.time.Instant? =
  try { java.time.OffsetDateTime.parse(iso).toInstant() }
  catch (_: Exception) { try { java.time.Instant.parse(iso) } catch (_: Exception) { null } }

// True when the span [start, end] overlaps the given Jakarta date. A missing or
// malformed end falls back to the start; false when the start can't be parsed.
public fun isoOverlapsJakartaDate(startIso: String, endIso: String?, date: LocalDate): Boolean {
  val start = parseInstant(startIso) ?: return false
  val end = if (endIso == null) start else (parseInstant(endIso) ?: start)
  val dayStart = date.atStartOfDay(JakartaTime.ZONE).toInstant()
  val dayEnd = date.plusDays(1).atStartOfDay(JakartaTime.ZONE).toInstant()
  // A span that ends exactly at the day's start does not count. A zero-length span starting at
  // midnight does count, because start >= dayStart.
  return start < dayEnd && (end > dayStart || start >= dayStart)
}

// Caps the list at `max` rows. The kept window starts a quarter of `max` before the
// first row not yet over (else the last row), clamped to the list bounds.
public fun capAroundNow(rows: List<ScheduleRow>, nowMinutes: Int, max: Int = 48): List<ScheduleRow> {
  if (rows.size <= max) return rows
  // A row with no end, or an unparseable one, is over once its start time has passed.
  val currentIndex = rows.indexOfFirst { r ->
    val end = r.endTime?.let { JakartaTime.toMinutes(it) } ?: JakartaTime.toMinutes(r.time)
    end != null && end > nowMinutes
  }.let { if (it < 0) rows.lastIndex else it }
  // With max 48 the lead is 12. With 100 rows and currentIndex 90, the start of 78 clamps to 52.
  // The upper bound is positive because size > max here.
  val start = (currentIndex - max / 4).coerceIn(0, rows.size - max)
  return rows.subList(start, start + max)
}

// Device path first when a device id and a token exist, then the room path.
public fun schedulePaths(deviceId: String?, hasToken: Boolean, roomId: String): List<String> {
  // Ids are URL-encoded so reserved characters cannot break the path or query.
  val q = "roomId=${java.net.URLEncoder.encode(roomId, "UTF-8")}"
  return if (!deviceId.isNullOrEmpty() && hasToken) {
    listOf("/devices/${java.net.URLEncoder.encode(deviceId, "UTF-8")}/schedule", "/schedule?$q")
  } else listOf("/schedule?$q")
}

// Total is the capacity (at least hadir) and free is total minus hadir; both null without a capacity.
public fun summaryToAttendance(summary: JSONObject?): Attendance {
  val hadir = (summary?.optInt("hadir", 0) ?: 0).coerceIn(0, 999)
  val telat = (summary?.optInt("telat", 0) ?: 0).coerceIn(0, 999)
  val capacity = if (summary?.has("capacity") == true && !summary.isNull("capacity"))
    summary.optInt("capacity").coerceIn(0, 999) else null
  // For example, capacity 30 with hadir 32 gives total 32 and free 0, so free never goes negative.
  val total = capacity?.let { maxOf(it, hadir) }
  return Attendance(hadir, total, total?.let { it - hadir }, telat)
}

// Inside count from summary.insideCount, clamped to 0..9999.
public fun insideCountOf(summary: JSONObject?): Int? =
  if (summary?.has("insideCount") != true || summary.isNull("insideCount")) null
  else summary.optInt("insideCount").coerceIn(0, 9999)

public fun holidayOf(summary: JSONObject?): HolidayInfo? {
  val h = summary?.optJSONObject("holiday") ?: return null
  return HolidayInfo(h.optStr("name") ?: "Hari Libur", h.optStr("until"))
}

// A room in use wins over a holiday.
public fun isHolidayDisplay(state: String?, holiday: HolidayInfo?): Boolean =
  holiday != null && state != "inuse"

public fun eventOf(summary: JSONObject?): EventInfo? {
  val e = summary?.optJSONObject("event") ?: return null
  return EventInfo(e.optStr("name") ?: "Acara Sekolah", e.optStr("endsAt"),
    e.optStr("scope") ?: "org", e.optBoolean("opensHours", false))
}

/**
 * Org-scoped events go to eventBannerName instead. A room in use suppresses both.
 */
public fun isEventDisplay(state: String?, event: EventInfo?): Boolean =
  event != null && event.scope != "org" && state != "inuse"

public fun eventBannerName(state: String?, event: EventInfo?): String? =
  if (event != null && event.scope == "org" && state != "inuse") event.name else null

// Null when a required field is missing or invalid, or the alert has expired.
public fun alertOf(summary: JSONObject?): AlertInfo? {
  val a = summary?.optJSONObject("alert") ?: return null
  val expiresAt = a.optStr("expiresAt") ?: return null
  val exp = parseInstant(expiresAt) ?: return null
  // Expiry is compared as instants, and an expiry at exactly now already counts as expired.
  if (!exp.isAfter(JakartaTime.now().toInstant())) return null
  val t = a.optJSONObject("title") ?: return null
  val m = a.optJSONObject("message") ?: return null
  val titleEn = t.optStr("en") ?: return null
  val msgEn = m.optStr("en") ?: return null
  return AlertInfo(a.optStr("tier") ?: "alert", titleEn, t.optStr("id"), msgEn, m.optStr("id"),
    expiresAt, a.optStr("scope") ?: "org")
}

// Null when a required field is missing or invalid, or the move has ended.
public fun movedOf(summary: JSONObject?): MovedInfo? {
  val m = summary?.optJSONObject("moved") ?: return null
  val untilIso = m.optStr("until") ?: return null
  val until = parseInstant(untilIso) ?: return null
  if (!until.isAfter(JakartaTime.now().toInstant())) return null
  val title = m.optStr("title") ?: return null
  val toRoomId = m.optStr("toRoomId") ?: return null
  // The room name falls back to the room id.
  return MovedInfo(title, toRoomId, m.optStr("toRoomName") ?: toRoomId, untilIso)
}

// Open-fault summary from summary.openFaults; null when the count is not positive.
public fun openFaultsOf(summary: JSONObject?): OpenFaultsInfo? {
  val o = summary?.optJSONObject("openFaults") ?: return null
  val n = o.optInt("count", 0)
  if (n <= 0) return null
  return OpenFaultsInfo(n, o.optStr("latestStatus"))
}

public fun todayToRows(today: JSONArray?, nowMinutes: Int): List<ScheduleRow> {
  if (today == null) return emptyList()
  val out = mutableListOf<ScheduleRow>()
  for (i in 0 until today.length()) {
    val o = today.optJSONObject(i) ?: continue
    val start = o.optStr("start") ?: continue
    // Entries with a missing or unparseable start are dropped.
    if (JakartaTime.toMinutes(start) == null) continue
    val kindS = o.optStr("kind"); val status = o.optStr("status")
    val title = o.optStr("title") ?: "Sesi terjadwal"; val teacher = o.optStr("teacher")
    // A done status overrides the kind for the chip only. The kind keeps exam or club.
    val chip = if (status == "done") "SELESAI" else if (kindS == "club" || kindS == "eskul") "EKSKUL" else "KELAS"
    val kind = when (kindS) { "exam" -> RowKind.EXAM; "club", "eskul" -> RowKind.CLUB; else -> RowKind.CLASS }
    // current and done come from the row's API status.
    out.add(ScheduleRow(start, title, teacher, chip, kind, status == "current", status == "done", o.optStr("end")))
  }
  // Rows are deduplicated and sorted before capping, because capAroundNow assumes time order.
  return capAroundNow(normalizeBusyRows(out), nowMinutes)
}

// Minutes of the nearest row start or end strictly after nowMinutes, or null if none.
public fun nextBoundaryMinutes(rows: List<ScheduleRow>, nowMinutes: Int): Int? {
  var next: Int? = null
  for (r in rows) for (e in listOf(r.time, r.endTime)) {
    val m = e?.let { JakartaTime.toMinutes(it) } ?: continue
    // For example, at now 600 with a row from 600 to 645, the result is 645.
    if (m > nowMinutes && (next == null || m < next)) next = m
  }
  return next
}

// True when the two instants fall on different Jakarta dates.
public fun crossedJakartaDay(fetchedAtMs: Long, nowMs: Long): Boolean =
  Instant.ofEpochMilli(fetchedAtMs).atZone(JakartaTime.ZONE).toLocalDate() !=
    Instant.ofEpochMilli(nowMs).atZone(JakartaTime.ZONE).toLocalDate()

// The non-empty row in progress (start <= now < end), else null; rows without an end are skipped.
public fun currentRowAt(rows: List<ScheduleRow>, nowMinutes: Int): ScheduleRow? =
  rows.firstOrNull { r ->
    r.kind != RowKind.EMPTY &&
      (JakartaTime.toMinutes(r.time) ?: return@firstOrNull false).let { s ->
        val e = r.endTime?.let { JakartaTime.toMinutes(it) } ?: return@firstOrNull false
        // The end is exclusive, so at its end minute a row is no longer current.
        nowMinutes >= s && nowMinutes < e
      }
  }

// First non-empty row starting after nowMinutes.
public fun nextFromRows(rows: List<ScheduleRow>, nowMinutes: Int): NextClass? {
  // This assumes rows are time-ordered, so the first match is the earliest. A row starting exactly
  // now is not next.
  val r = rows.firstOrNull { it.kind != RowKind.EMPTY &&
    (JakartaTime.toMinutes(it.time) ?: return@firstOrNull false) > nowMinutes } ?: return null
  return NextClass(r.time, r.title, r.subtitle ?: "${r.time}–${r.endTime ?: "…"}")
}

// Chip label for a room: KELAS without a booking, MENUNGGU for a pending booking, else BOOKING.
public fun bookingChip(bookingIdNull: Boolean, bookingStatus: String?): String =
  if (bookingIdNull) "KELAS" else if (bookingStatus == "pending") "MENUNGGU" else "BOOKING"
