package id.roomx.panel.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** 6 s after priming the escape it quietly disarms again. */
internal class EscapeDisarmTimer(private val escapeArmed: MutableState<Boolean>) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Returns at once when not armed; if cancelled during the delay, the flag stays armed.
        if (escapeArmed.value) {
            delay(6000)
            escapeArmed.value = false
        }
    }
}
