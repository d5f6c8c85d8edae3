/*
 * Turns long presses into a two-step maintenance escape: the shared armed flag decides whether a
 * press arms or enters, and each step posts a toast in the current language.
 */
package id.roomx.panel.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** A first long press arms the maintenance escape, a second one enters it. */
internal class TapEscapeHandler(
    private val onMaintenanceEscape: () -> Unit,
    private val escapeArmed: MutableState<Boolean>,
    private val language: MutableState<UiLanguage>,
    private val toast: MutableState<String?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only onLongPress is supplied, so plain taps trigger nothing here.
        detectTapGestures(
            onLongPress = {
                if (!escapeArmed.value) {
                    escapeArmed.value = true
                    toast.value = PanelCopy.maintenanceArm(language.value)
                } else {
                    // Clearing the flag before the callback means the next long press arms again
                    // instead of re-entering.
                    escapeArmed.value = false
                    onMaintenanceEscape()
                    toast.value = PanelCopy.maintenanceEntered(language.value)
                }
            },
        )
    }
}
