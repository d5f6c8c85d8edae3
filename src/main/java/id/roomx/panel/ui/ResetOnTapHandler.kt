/*
 * Pointer-input handler that reacts only to long presses, because no tap callback is set.
 */
package id.roomx.panel.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Long-press anywhere triggers the reset callback.
internal class ResetOnTapHandler(private val onReset: () -> Unit) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The gesture detector keeps looping until the pointer scope is cancelled, so every long
        // press fires again.
        detectTapGestures(onLongPress = { onReset() })
    }
}
