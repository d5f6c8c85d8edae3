package id.roomx.panel.data

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import org.json.JSONObject

/**
 * SSE client for the panel's /devices/:id/events stream. Authorized with the
 * device token and resumed via Last-Event-ID. Parses raw framing (blank-line
 * delimited `event:`/`data:` blocks, `:` comments) itself.
 */
class SseClient(private val baseUrl: String = Config.API_BASE_URL) {

    /** HTTP 401/403 from the events endpoint: the device token was rejected.
     *  The reconnect loop counts these separately from network failures. */
    private class UnauthorizedSse : Exception("sse 401/403")

    /** Last SSE `id:` seen on this stream, sent back as Last-Event-ID on reconnect.
     *  Null on first connect. */
    @Volatile var lastEventId: String? = null
        private set

    /** Server `retry:` hint in ms, clamped; null until one is received. The
     *  reconnect delay never goes below it. */
    @Volatile var retryHintMs: Long? = null
        private set

    /** Cold flow that opens one SSE connection and completes when it drops. */
    fun events(deviceId: String, token: String): Flow<PanelEvent> = flow {
        var conn: HttpURLConnection? = null
        var emitting = false
        try {
            conn = (URL("$baseUrl/devices/${URLEncoder.encode(deviceId, "UTF-8")}/events")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                // A read that blocks longer than 90 s throws and ends this connection, so
                // keep-alive comments must arrive more often.
                readTimeout = 90_000
                setRequestProperty("x-device-token", token)
                setRequestProperty("Accept", "text/event-stream")
                setRequestProperty("Cache-Control", "no-cache")
                lastEventId?.let { setRequestProperty("Last-Event-ID", it) }
            }
            val status = conn.responseCode
            if (status == 401 || status == 403) throw UnauthorizedSse()
            // Other non-2xx statuses complete the flow quietly, and the reconnect loop treats this
            // as a drop.
            if (status !in 200..299) return@flow
            val reader = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8))
            var eventType: String? = null
            var eventId: String? = null
            val data = StringBuilder()
            while (coroutineContext.isActive) {
                // End of stream completes the flow, and the caller counts it as a drop.
                val line = reader.readLine() ?: break
                when {
                    line.isEmpty() -> { // end of one event block
                        // A block holding only an id, or a blank line on its own, emits nothing
                        // but still commits the id.
                        if (eventType != null || data.isNotEmpty()) {
                            parseFrame(eventType, data.toString())?.let { emitting = true; emit(it); emitting = false }
                        }
                        // Commit the id only after its event is dispatched, so
                        // Last-Event-ID never advances past an undelivered event.
                        eventId?.let { lastEventId = it }
                        eventType = null
                        eventId = null
                        data.clear()
                    }
                    line.startsWith(":") -> { /* SSE comment / keep-alive — ignore */ }
                    line.startsWith("event:") -> eventType = line.substring(6).trim()
                    // An invalid id clears any valid id seen earlier in the same block, so nothing
                    // is committed for it.
                    line.startsWith("id:") -> eventId = parseEventId(line.substring(3))
                    // This applies at once, not at the end of the block.
                    line.startsWith("retry:") -> clampRetryHint(line.substring(6))?.let { retryHintMs = it }
                    line.startsWith("data:") -> {
                        if (data.isNotEmpty()) data.append('\n')
                        // Leading whitespace after the colon is dropped, and repeated data lines
                        // are joined with '\n'.
                        data.append(line.substring(5).trimStart())
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation, token rejection and the collector's own failure reach
            // the caller. Every other exception ends the flow normally.
            throw e
        } catch (e: UnauthorizedSse) {
            throw e
        } catch (e: Exception) {
            if (emitting) throw e
            // any other failure just ends this connection; the caller reconnects
        } finally {
            // This is wrapped so that a failing disconnect cannot replace the exception already
            // propagating.
            runCatching { conn?.disconnect() }
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Keep the stream open while the collector is active, reconnecting with
     * jittered exponential backoff after an exception or a clean drop.
     * Three 401/403 responses in a row emit DeviceRevoked.
     */
    fun eventsWithReconnect(deviceId: String, token: String): Flow<PanelEvent> = flow {
        var failures = 0
        var rejected = 0
        while (coroutineContext.isActive) {
            val connectedAt = System.currentTimeMillis()
            var delivered = false
            var emitting = false
            try {
                events(deviceId, token).collect {
                    delivered = true
                    failures = 0
                    rejected = 0
                    emitting = true
                    emit(it)
                    emitting = false
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: UnauthorizedSse) {
                // A single rejection is retried; only a run of three surfaces
                // DeviceRevoked.
                rejected++
                if (rejected >= 3) {
                    // The run resets after emitting, so another three rejections emit
                    // DeviceRevoked again while the loop keeps retrying.
                    emit(PanelEvent.DeviceRevoked(deviceId))
                    rejected = 0
                }
            } catch (e: Exception) {
                // The collector's own failure reaches the caller.
                if (emitting) throw e
                // abnormal drop — fall through to backoff
            }
            // Skip the backoff delay once the collector is cancelled.
            if (!coroutineContext.isActive) break
            // A connection that stayed up for a minute without any event counts
            // as a drop, not a failed attempt, so it reconnects promptly.
            if (!delivered && System.currentTimeMillis() - connectedAt >= 60_000) {
                failures = 0
                rejected = 0
            }
            // Base delay doubles per failure and is capped at the 30 s maximum: failures 0 → 1000
            // ms, 1 → 2000 ms, 4 → 16000 ms, and from 5 on 1000 shl 5 = 32000, clamped to 30000.
            val backoff = (INITIAL_BACKOFF_MS shl failures.coerceAtMost(MAX_SHIFT))
                .coerceAtMost(MAX_BACKOFF_MS)
            // Wait at least the server's `retry:` floor, plus random jitter of
            // up to half of it.
            val floor = maxOf(backoff, retryHintMs ?: 0)
            // nextLong needs a positive bound, so the jitter range is at least 1. At floor 30000
            // the wait falls in [30000, 44999] ms.
            delay(floor + Random.nextLong(0, (floor / 2).coerceAtLeast(1)))
            // This counts every attempt, including clean drops. A stream that delivered events had
            // failures reset to 0, so its next reconnect waits about 1 s.
            failures++
        }
    }

    // Maps a frame to an event. A frame with an `event:` but no parsable
    // `data:` still maps, with null fields; an unmapped type becomes Unknown.
    // Returns null for a frame without an event type. Malformed JSON data is
    // treated as absent.
    internal fun parseFrame(eventType: String?, data: String): PanelEvent? {
        val obj = if (data.isBlank()) null else runCatching { JSONObject(data) }.getOrNull()
        if (eventType == null) return null
        return when (eventType) {
            "booking.created" -> PanelEvent.BookingChanged(obj?.optStringOrNull("id"), obj?.optStringOrNull("roomId"), obj?.optStringOrNull("status"))
            "booking.updated" -> PanelEvent.BookingChanged(obj?.optStringOrNull("id"), obj?.optStringOrNull("roomId"), obj?.optStringOrNull("status"))
            "booking.decided" -> PanelEvent.BookingChanged(obj?.optStringOrNull("id"), null, obj?.optStringOrNull("status"))
            "booking.deleted" -> PanelEvent.BookingChanged(obj?.optStringOrNull("id"), obj?.optStringOrNull("roomId"), "deleted")
            "timetable.changed" -> PanelEvent.TimetableChanged(obj?.optStringOrNull("roomId"))
            "fault.created" -> PanelEvent.FaultChanged(obj?.optStringOrNull("roomId"))
            "fault.updated" -> PanelEvent.FaultChanged(obj?.optStringOrNull("roomId"))
            "alert.raised" -> PanelEvent.AlertChanged(obj?.optStringOrNull("scope"))
            "alert.cleared" -> PanelEvent.AlertChanged(obj?.optStringOrNull("scope"))
            "signage.updated" -> PanelEvent.SignageUpdated(obj?.optStringOrNull("id"))
            "device.status" ->
                // Only the revoked status maps to an event.
                if (obj?.optStringOrNull("status") == "revoked") {
                    // The deviceId here comes from the payload and may be null.
                    PanelEvent.DeviceRevoked(obj?.optStringOrNull("deviceId"))
                } else null
            "config.changed" -> PanelEvent.ConfigChanged(obj?.optStringOrNull("deviceId"))
            "command.issued" -> PanelEvent.CommandIssued(obj?.optStringOrNull("commandId"), obj?.optStringOrNull("type"), obj?.optJSONObject("payload")?.optStringOrNull("text"))
            else -> PanelEvent.Unknown(eventType)
        }
    }

    /**
     * This treats a present-but-empty string the same as a missing or null key.
     */
    internal fun org.json.JSONObject.optStringOrNull(key: String): String? =
        if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotEmpty() } else null

    // Accepts only a non-empty run of ASCII digits; anything else yields null.
    internal fun parseEventId(raw: String): String? {
        val v = raw.trim()
        return v.takeIf { it.isNotEmpty() && it.all { c -> c in '0'..'9' } }
    }

    // Clamp a server `retry:` hint into [0, MAX_BACKOFF_MS]; non-numeric input
    // yields null.
    internal fun clampRetryHint(raw: String): Long? = raw.trim().toLongOrNull()?.coerceIn(0, MAX_BACKOFF_MS)

    private companion object {
        const val INITIAL_BACKOFF_MS = 1_000L
        const val MAX_BACKOFF_MS = 30_000L
        const val MAX_SHIFT = 5
    }
}
