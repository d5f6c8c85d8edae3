package id.roomx.panel.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Initial-pass observer: every pointer event wakes the idle timer; nothing is
 *  consumed, so children still receive events normally. */
internal class IdleWatchHandler(private val idleSec: MutableIntState) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                // The Initial pass runs before children see the event, so the idle timer wakes
                // even when a child consumes it.
                awaitPointerEvent(PointerEventPass.Initial)
                wakeIdle(idleSec)
            }
        }
    }
}
