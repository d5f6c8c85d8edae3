package id.roomx.panel.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Tiny process-wide telemetry: what the panel is currently showing, and how
 * many times the device has been poked since the app process started.
 */
object PanelTelemetry {
    /** A short label for the screen the panel is on; starts as "loading". */
    val screenState = MutableStateFlow("loading")

    /** Monotonic count of pokes. */
    val pokes = MutableStateFlow(0L)

    /**
     * update retries the increment atomically, so pokes from different threads are never lost.
     */
    fun poke() {
        pokes.update { it + 1 }
    }
}
