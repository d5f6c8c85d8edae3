/*
 * Turns long presses into a two-step maintenance escape. The armed flag is shared through a
 * MutableState, so other code can read or clear it between the two presses.
 */
package id.roomx.panel.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class EscapeTapHandler(
    private val onMaintenanceEscape: () -> Unit,
    private val escapeArmed: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The first long press arms the escape, the next one triggers it.
        detectTapGestures(onLongPress = { _ ->
            if (!escapeArmed.value) {
                escapeArmed.value = true
            } else {
                // The flag is cleared before the callback runs, so a further long press starts a
                // new two-step sequence instead of firing again.
                escapeArmed.value = false
                onMaintenanceEscape()
            }
        })
    }
}
