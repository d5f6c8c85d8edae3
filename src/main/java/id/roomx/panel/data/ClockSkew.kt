package id.roomx.panel.data

import java.time.Instant
import kotlin.collections.ArrayDeque

/**
 * Geser jam tablet ke skala-server.
 * `skew = server_epoch_ms - device_epoch_ms`; nowMs(deviceNow) = deviceNow + skew.
 * Median-of-N sampel agar satu poll jelek tak menggeser.
 */
object ClockSkew {
    private val samples = ArrayDeque<Long>()

    @Volatile
    private var _skewMs = 0L
    val skewMs: Long
        @Synchronized get() = _skewMs

    /** Uji injeksi: bekukan deviceNow supaya test deterministik. Null = pakai now. */
    @Volatile
    var frozenDeviceNowMs: Long? = null

    /** Tambah sampel dari waktu server [serverIso]; string tak valid diabaikan. */
    @Synchronized
    fun addSample(serverIso: String, deviceNowMs: Long = System.currentTimeMillis()) {
        val serverMs = try {
            Instant.parse(serverIso).toEpochMilli()
        } catch (_: Exception) {
            // An unparseable time leaves both the samples and the current skew unchanged.
            return
        }
        samples.addLast(serverMs - deviceNowMs)
        // Keep only the three newest offsets, so one outlier poll cannot win the median.
        while (samples.size > 3) samples.removeFirst()
        // E.g. offsets 100, 5000, 120 sort to 100, 120, 5000, giving skew 120; with two samples,
        // the larger one is used.
        val sorted = samples.sorted()
        _skewMs = sorted[sorted.size / 2] // median — tahan noise sekali poll
    }

    /** Reset (test). */
    @Synchronized
    fun reset() {
        samples.clear()
        _skewMs = 0L
    }

    /** Waktu sekarang di skala-server. */
    fun nowMs(deviceNowMs: Long = frozenDeviceNowMs ?: System.currentTimeMillis()): Long =
        deviceNowMs + _skewMs
}
