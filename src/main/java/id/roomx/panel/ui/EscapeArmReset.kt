/*
 * Disarms the maintenance escape six seconds after it is armed.
 */
package id.roomx.panel.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

@Composable
private fun EscapeArmReset(escapeArmed: MutableState<Boolean>) {
    // Keyed on the flag, so disarming early cancels the pending wait, and arming again starts a
    // fresh six seconds.
    LaunchedEffect(escapeArmed.value) {
        if (escapeArmed.value) {
            delay(6_000)
            escapeArmed.value = false
        }
    }
}
