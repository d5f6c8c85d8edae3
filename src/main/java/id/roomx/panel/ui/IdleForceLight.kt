/*
 * Resets the idle counter to zero each time forceLight turns true; turning it false leaves the
 * count alone.
 */
package id.roomx.panel.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState

@Composable
internal fun IdleForceLight(forceLight: Boolean, idleSec: MutableIntState) {
    LaunchedEffect(forceLight) { if (forceLight) idleSec.intValue = 0 }
}
