package id.roomx.panel.data

import id.roomx.panel.domain.JakartaTime

import java.time.Instant

/** Label jam fetch terakhir di zona Asia/Jakarta, mis. "terakhir 07:25". */
fun staleAgoLabel(fetchedAtMs: Long): String {
    // The zone is fixed, so a fetch at 00:25 UTC reads "terakhir 07:25" whatever the device zone
    // is.
    val t = Instant.ofEpochMilli(fetchedAtMs).atZone(JakartaTime.ZONE).toLocalTime()
    return "terakhir %02d:%02d".format(t.hour, t.minute)
}

/**
 * Jeda polling setelah kegagalan berturut-turut: backoff eksponensial dari base, dibatasi
 * maksimum 90 dtk (atau base bila lebih besar).
 */
fun nextPollDelay(baseMs: Long, failCount: Int): Long {
    // clamp eksponen cegah shl overflow
    val scaled = baseMs shl failCount.coerceIn(0, 20)
    val cap = maxOf(90_000L, baseMs)
    // With base 5000, 3 failures give 40000 and 5 failures give 160000, which is capped to 90000.
    // A zero or overflowed result also returns the cap.
    return if (scaled > 0L && scaled <= cap) scaled else cap
}
