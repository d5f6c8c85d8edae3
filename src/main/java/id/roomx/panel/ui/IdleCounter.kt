/*
 * Counts idle seconds by adding one to the shared counter every second, starting one second after
 * first composition.
 */
package id.roomx.panel.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

@Composable
internal fun IdleCounter(idleSec: MutableIntState) {
    // Keyed on Unit, so the loop runs until this composable leaves composition; other code resets
    // the counter to zero while it keeps ticking.
    LaunchedEffect(Unit) {
        delay(1_000)
        while (true) {
            idleSec.intValue += 1
            delay(1_000)
        }
    }
}
