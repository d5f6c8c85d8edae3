package id.roomx.panel.data

import id.roomx.panel.domain.JakartaTime
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.random.Random
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import org.json.JSONArray
import org.json.JSONObject

class RoomXApiRepository(
    private val room: RoomInfo,
    private val baseUrl: String = Config.API_BASE_URL,
    private val apiKey: String? = Config.API_KEY,
    /** Poll period (ms). */
    private val pollMs: Long = 15_000,
    /** Schedule cache used for the stale-offline display. Null → no caching. */
    private val cache: ScheduleCache? = null,
    /** Device credentials: when set, requests ride the device routes (path-param
     *  deviceId, x-device-token header). Null → the anonymous path. */
    private val deviceId: String? = null,
    private val deviceToken: String? = null,
) : PanelRepository {

    private var failCount = 0

    // Last known room status label for offline placeholder
    private var lastKnownLabel: String = "—"

    // Minute (Jakarta) of the next session boundary (start or end) in the
    // refreshed schedule; null = unknown → plain poll.
    @Volatile private var nextBoundaryMin: Int? = null

    private sealed interface Fetch {
        data class Ok(val json: JSONObject, val etag: String?) : Fetch
        data object NotModified : Fetch
        data object Failed : Fetch
    }

    override fun stream(): Flow<PanelUiState> = flow {
        while (true) {
            // `seen` is captured before the poll so a poke landing mid-fetch is not lost.
            val seen = PanelTelemetry.pokes.value
            // An exception escaping fetchOnce counts as a failure here. That grows the backoff,
            // and the cached snapshot is still painted.
            emit(runCatching { fetchOnce() }.getOrElse { failCount++; offlineState(cache?.load()) })
            // Normal cadence backs off with failures; while healthy, the delay is
            // capped so the next poll lands just after the next session boundary.
            val base = nextPollDelay(pollMs, failCount)
            val nb = nextBoundaryMin
            // This only applies while healthy. After a failure the backoff delay is used
            // unchanged, so a boundary cannot force fast retries.
            val delay = if (failCount == 0 && nb != null) {
                val nowSec = JakartaTime.now().let {
                    it.hour * 3600 + it.minute * 60 + it.second
                }
                // Example: boundary 600 (10:00), now 09:58:30 gives nowSec 35910, so (36000 -
                // 35910) * 1000 + 3000 + jitter = 93000..94999 ms. The extra 3 s lets the server
                // move past the boundary, and the jitter spreads panels out.
                val untilBoundary = (nb * 60 - nowSec) * 1000L + 3_000L +
                    Random.nextLong(0, 2_000)
                // A boundary already passed makes untilBoundary negative, so the 3 s floor
                // applies. minOf keeps the delay no longer than the normal cadence.
                minOf(base, maxOf(3_000L, untilBoundary))
            } else base
            // The delay is the fallback; a poke wakes the loop immediately.
            withTimeoutOrNull(delay) { PanelTelemetry.pokes.first { it != seen } }
        }
    }

    override suspend fun reportFault(
        category: FaultCategory,
        note: String?,
        photoJpeg: ByteArray?,
        idempotencyKey: String?,
    ): FaultResult = withContext(Dispatchers.IO) {
        // Device routes: deviceId is the path param, token in x-device-token.
        val id = deviceId?.takeIf { it.isNotBlank() } ?: return@withContext FaultResult.Failed
        val tok = deviceToken?.takeIf { it.isNotBlank() } ?: return@withContext FaultResult.Failed
        // Encoding keeps the id as a single path segment; a "/" in it becomes %2F.
        val did = URLEncoder.encode(id, "UTF-8")
        // Two-phase: photo upload first (→ photoPath), then the JSON report
        // carrying that path.
        val photoPath = if (photoJpeg != null)
            // A failed upload yields a null photoPath, and the report is still sent without it.
            // Ok(false) then tells the caller the photo was lost.
            postMultipart("/devices/$did/faults/photo", photoJpeg, tok) else null
        val body = buildFaultBody(category, note, photoPath, idempotencyKey)
        // Null means the request threw. Any HTTP status, including errors, is mapped by
        // faultResultFor.
        val code = postJson("/devices/$did/faults", body, tok) ?: return@withContext FaultResult.Failed
        when (val result = faultResultFor(code)) {
            // Accepted: report whether the photo made it.
            is FaultResult.Ok -> FaultResult.Ok(photoPath != null)
            else -> result
        }
    }

    override suspend fun availability(): List<RoomAvailability>? = withContext(Dispatchers.IO) {
        // Room availability via the device route.
        val id = deviceId?.takeIf { it.isNotBlank() } ?: return@withContext null
        val tok = deviceToken?.takeIf { it.isNotBlank() } ?: return@withContext null
        val path = "/devices/${URLEncoder.encode(id, "UTF-8")}/rooms/availability"
        // No ETag is sent, so each call downloads the full body.
        when (val f = getJson(path, etag = null, token = tok)) {
            is Fetch.Ok -> parseAvailability(f.json)
            else -> null // failure/304 → null
        }
    }

    private suspend fun fetchOnce(): PanelUiState = withContext(Dispatchers.IO) {
        val cached = cache?.load()
        // Try each schedule path in order; device routes carry the device token.
        // A stored ETag/body is only reused for the path it was fetched from.
        for (source in schedulePaths(deviceId, deviceToken != null, room.id)) {
            // The device token goes only to device routes, never to the anonymous path.
            val token = if (source.startsWith("/devices/")) deviceToken else null
            // If the cache came from another path, no If-None-Match is sent. A 304 then cannot
            // validate a body fetched elsewhere.
            val cacheHit = cached?.takeIf { it.source == source }
            when (val f = getJson(source, etag = cacheHit?.etag, token = token)) {
                is Fetch.Ok -> {
                    failCount = 0
                    // The skew sample is added before fetchedAtMs is stamped, so the stored time
                    // already uses the updated offset.
                    optStr(f.json, "serverTime")?.let { ClockSkew.addSample(it) }
                    cache?.save(
                        CachedSchedule(
                            etag = f.etag,
                            body = f.json.toString(),
                            fetchedAtMs = ClockSkew.nowMs(),
                            source = source,
                        )
                    )
                    return@withContext mapSchedule(f.json, Freshness.LIVE)
                }
                // 304 = our cached body is still the truth → re-map it without the
                // re-download. Malformed cached body → try next source.
                is Fetch.NotModified -> cached?.body
                    ?.let { runCatching { JSONObject(it) }.getOrNull() }
                    ?.let {
                        failCount = 0
                        // A 304 confirms the cached body, so its timestamp is refreshed. Otherwise
                        // staleAgo would keep counting from the last full download.
                        cache?.touch(ClockSkew.nowMs())
                        return@withContext mapSchedule(it, Freshness.LIVE)
                    }
                Fetch.Failed -> Unit
            }
        }
        // We reach this only when every source failed, or a 304 came with no usable cached body.
        failCount++
        offlineState(cached)
    }

    /**
     * While the API is unreachable we keep painting the last cached snapshot,
     * marked stale. No cache or an unreadable one → offline placeholder.
     */
    private fun offlineState(cached: CachedSchedule?): PanelUiState {
        if (cached == null) {
            // No cache.
            return PanelUiState.Offline(room, "Terakhir: $lastKnownLabel")
        }
        return try {
            val body = JSONObject(cached.body)
            // If midnight passed, today[]/busy[] describe the old day and must not keep painting.
            val crossedDay = crossedJakartaDay(cached.fetchedAtMs, JakartaTime.now().toInstant().toEpochMilli())
            mapSchedule(body, Freshness(online = false, agoLabel = staleAgoLabel(cached.fetchedAtMs)), crossedDay)
        } catch (_: Exception) {
            PanelUiState.Offline(room, "Terakhir: $lastKnownLabel")
        }
    }

    internal fun mapSchedule(
        schedule: JSONObject,
        freshness: Freshness,
        // Midnight passed since fetch → the cached today[]/busy[] describe the old day;
        // treat them as empty.
        staleDay: Boolean = false,
    ): PanelUiState {
        val status = schedule.optJSONObject("status")
        val nowMin = JakartaTime.nowMinutes()
        val rawToday = todayToRows(schedule.optJSONArray("today"), nowMin)
        // today[] is the authority when present; busy[] may then only add booking
        // marks. When today[] is empty, busy[] is the only source left.
        val rawBusy = if (staleDay) {
            emptyList()
        } else if (rawToday.isEmpty()) {
            busyToRows(schedule.optJSONArray("busy"))
        } else {
            // The merged list is normalised and capped again, because today[] rows were not capped
            // together with the marks.
            capAroundNow(
                normalizeBusyRows(
                    rawToday + busyToRows(schedule.optJSONArray("busy"), onlyMarks = true),
                ),
                nowMin,
            )
        }

        val holidayInfo = holidayOf(schedule)
        val eventInfo = eventOf(schedule)
        val alertInfo = alertOf(schedule)
        val openFaultInfo = openFaultsOf(schedule)
        val moveInfo = movedOf(schedule)
        // Minutes until the next class, only when the server reports "soon".
        val warnMin = if (!staleDay && status?.optString("state") == "soon") {
            // A missing or negative minutesUntil reads as -1 and becomes null, so no warning is
            // shown.
            schedule.optInt("minutesUntil", -1).takeIf { it >= 0 }
        } else null

        // Boundary for the next refresh.
        nextBoundaryMin = nextBoundaryMinutes(rawBusy, nowMin)

        // Offline: derive the current session from the cached rows; online: trust
        // the server's status.
        val currentNow = if (!freshness.online) currentRowAt(rawBusy, nowMin) else null
        // Offline, the server status may be old, so "in use" is derived from the cached rows at
        // the current minute.
        val isConflict = if (!freshness.online) currentNow != null else status != null && status.optString("state") == "inuse"
        if (isConflict) {
            val current = status?.optJSONObject("current")
            val isExam = if (currentNow != null) currentNow.kind == RowKind.EXAM
                else (current?.let { optStr(it, "kind") } ?: "") == "exam"
            val subject = currentNow?.title ?: current?.let { optStr(it, "title") } ?: "Sesi"
            // The session start time, from the row or from current.start.
            val startTime = currentNow?.time ?: current?.optString("start") ?: ""
            // End time of the current session.
            val until = currentNow?.endTime ?: current?.optString("end").orEmpty()
            // The offline placeholder shows this label when there is no cache to paint.
            lastKnownLabel = "Terpakai · $startTime"
            if (isExam) {
                val info = ExamInfo(
                    mapel = subject,
                    kertas = "—",
                    waktu = "$startTime–$until",
                    tanggal = "",
                    pengawas = "",
                )
                return PanelUiState.Exam(room, freshness, startTime, subject, info, emptyList(), rawBusy, alertInfo, moveInfo, openFaultInfo)
            }
            return PanelUiState.InUse(
                room, freshness, until, summaryToAttendance(schedule), rawBusy,
                insideCount = insideCountOf(schedule),
                alert = alertInfo,
                moved = moveInfo,
                openFaults = openFaultInfo,
            )
        }

        // Priority order is conflict, then room-scoped event, then holiday, then available. An
        // org-scoped event never takes over; it only shows as the holiday label below.
        if (eventInfo != null && eventInfo.scope != "org") {
            lastKnownLabel = "Acara · ${eventInfo.name}"
            return PanelUiState.Event(room, freshness, eventInfo, rawBusy, warnMin, alertInfo, moveInfo, openFaultInfo)
        }
        if (holidayInfo != null) {
            lastKnownLabel = "Libur · ${holidayInfo.name}"
            return PanelUiState.Holiday(room, freshness, holidayInfo, rawBusy, alertInfo, moveInfo, openFaultInfo)
        }
        lastKnownLabel = "Tersedia"
        val hero = if (warnMin != null) "Kosong sekarang · $warnMin menit lagi ada kelas" else "Kosong sekarang"
        return PanelUiState.Available(
            room = room,
            freshness = freshness,
            freeNote = hero,
            next = nextFromRows(rawBusy, nowMin),
            schedule = rawBusy,
            soonMinutes = warnMin,
            // Only an org-wide event is shown here.
            eventBanner = (eventInfo?.takeIf { it.scope == "org" })?.name,
            eventOpensHours = eventInfo?.opensHours ?: false,
            alert = alertInfo,
            moved = moveInfo,
            openFaults = openFaultInfo,
        )
    }

    /**
     * Maps busy[] entries overlapping today (Jakarta) to ScheduleRows.
     * With onlyMarks, entries without a bookingId are skipped.
     */
    private fun busyToRows(busy: JSONArray?, onlyMarks: Boolean = false): List<ScheduleRow> {
        busy ?: return emptyList()
        val today = JakartaTime.now().toLocalDate()
        return (0 until busy.length()).mapNotNull { i ->
            val entry = busy.optJSONObject(i) ?: return@mapNotNull null
            // With onlyMarks, only entries carrying a bookingId get through, so today[] is not
            // duplicated by plain busy blocks.
            if (onlyMarks && entry.isNull("bookingId")) return@mapNotNull null
            // Skip entries that do not overlap today or whose start cannot be parsed.
            val st = entry.optString("start"); val et = optStr(entry, "end")
            // Entries spanning several days still count if any part overlaps today.
            if (!isoOverlapsJakartaDate(st, et, today)) return@mapNotNull null
            val hhmm = JakartaTime.isoToHm(st) ?: return@mapNotNull null
            // An end that does not parse gives a null endHm, so the row is never current.
            val endHm = JakartaTime.isoToHm(entry.optString("end"))
            val nowMin = JakartaTime.nowMinutes()
            val startMin = JakartaTime.toMinutes(hhmm)
            val endMin = endHm?.let(JakartaTime::toMinutes)
            // The interval is half-open: at the end minute the row is no longer current.
            val isCurrent = startMin != null && endMin != null && nowMin >= startMin && nowMin < endMin
            val bookingIdNull = entry.isNull("bookingId")
            val label = optStr(entry, "label") ?: "Sesi terjadwal"
            ScheduleRow(
                time = hhmm,
                title = label,
                subtitle = null,
                chip = bookingChip(bookingIdNull, optStr(entry, "bookingStatus")),
                kind = RowKind.CLASS,
                current = isCurrent,
                endTime = endHm,
            )
        }.let { normalizeBusyRows(it) }
            .let { capAroundNow(it, JakartaTime.nowMinutes()) }
    }

    /** JSONObject.optStr, called with the object as the first argument. */
    private fun optStr(o: JSONObject, key: String): String? = o.optStr(key)

    /** GET with optional If-None-Match; 2xx → Ok, 304 → NotModified, else/exception → Failed. */
    private fun getJson(path: String, etag: String? = null, token: String? = null): Fetch {
        var conn: HttpURLConnection? = null
        return try {
            val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
            conn = connection
            connection.requestMethod = "GET"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            // Connections are never reused; each call closes its socket in finally.
            connection.setRequestProperty("Connection", "close")
            apiKey?.let { connection.setRequestProperty("x-api-key", it) }
            token?.let { connection.setRequestProperty("x-device-token", it) }
            etag?.let { connection.setRequestProperty("If-None-Match", it) }
            val code = connection.responseCode
            // 304 falls outside 2xx, so it is separated here before the failure case.
            if (code !in 200..299) {
                if (code == 304) Fetch.NotModified else Fetch.Failed
            } else {
                val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readTextBounded() }
                // A body that is not a JSON object throws and ends up as Failed.
                Fetch.Ok(JSONObject(text), connection.getHeaderField("ETag"))
            }
        } catch (_: Exception) {
            Fetch.Failed
        } finally {
            conn?.disconnect()
        }
    }

    /** POSTs a JSON body; returns the HTTP status, or null on exception. */
    private fun postJson(path: String, body: String, token: String?): Int? {
        var conn: HttpURLConnection? = null
        return try {
            val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
            conn = connection
            connection.requestMethod = "POST"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.doOutput = true
            connection.setRequestProperty("Connection", "close")
            connection.setRequestProperty("Content-Type", "application/json")
            apiKey?.let { connection.setRequestProperty("x-api-key", it) }
            token?.let { connection.setRequestProperty("x-device-token", it) }
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            connection.responseCode
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    /** Uploads the JPEG as multipart; returns the "url" from a 201 response, else null. */
    private fun postMultipart(path: String, jpeg: ByteArray, token: String?): String? {
        val boundary = "----roomxFault" + System.nanoTime()
        var conn: HttpURLConnection? = null
        return try {
            val head = ("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"fault.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n")
                .toByteArray(Charsets.UTF_8)
            val tail = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
            val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
            conn = connection
            connection.requestMethod = "POST"
            connection.connectTimeout = 5000
            // The read timeout is longer than for JSON calls, since the server handles the upload
            // before it replies.
            connection.readTimeout = 10000
            connection.doOutput = true
            connection.setRequestProperty("Connection", "close")
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // The declared length must equal exactly the bytes written below. Any change to head
            // or tail must stay inside this sum.
            connection.setFixedLengthStreamingMode(head.size + jpeg.size + tail.size)
            apiKey?.let { connection.setRequestProperty("x-api-key", it) }
            token?.let { connection.setRequestProperty("x-device-token", it) }
            connection.outputStream.use {
                it.write(head)
                it.write(jpeg)
                it.write(tail)
            }
            // Only 201 counts as success, so any other status, even 200, gives a null photo path.
            if (connection.responseCode != 201) {
                null
            } else {
                val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readTextBounded() }
                optStr(JSONObject(text), "url")
            }
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }
}
