/*
 * Resets the shared idle counter to zero whenever a non-null alert appears in the panel state.
 */
package id.roomx.panel.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import id.roomx.panel.data.PanelUiState

@Composable
internal fun IdleAlertWake(state: State<PanelUiState?>, idleSec: MutableIntState) {
    // Keyed on the alert itself, so a change to a different alert resets the counter again, while
    // a change to null leaves it alone.
    LaunchedEffect(state.value?.alert) { if (state.value?.alert != null) idleSec.intValue = 0 }
}
