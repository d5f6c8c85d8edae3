/*
 * Publishes a short text label for the current panel state to PanelTelemetry.screenState each time
 * the state value changes.
 */
package id.roomx.panel.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import id.roomx.panel.data.PanelTelemetry
import id.roomx.panel.data.PanelUiState

@Composable
internal fun ScreenStateReport(state: State<PanelUiState?>) {
    LaunchedEffect(state.value) {
        // This when is used as an expression, so it must cover every case; a new PanelUiState
        // subtype needs its own label here, and a null state reports loading.
        PanelTelemetry.screenState.value = when (state.value) {
            null -> "loading"
            is PanelUiState.Available -> "available"
            is PanelUiState.InUse -> "inuse"
            is PanelUiState.Exam -> "exam"
            is PanelUiState.Signage -> "signage"
            is PanelUiState.Holiday -> "holiday"
            is PanelUiState.Event -> "event"
            is PanelUiState.Offline -> "offline"
        }
    }
}
