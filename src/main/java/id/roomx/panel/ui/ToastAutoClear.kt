/*
 * Clears the shared toast message 2.2 seconds after it is set.
 */
package id.roomx.panel.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

@Composable
internal fun ToastAutoClear(toast: MutableState<String?>) {
    // Keyed on the text, so a different message restarts the 2.2 second wait, but the same text
    // set again does not.
    LaunchedEffect(toast.value) {
        if (toast.value != null) {
            delay(2_200)
            toast.value = null
        }
    }
}
