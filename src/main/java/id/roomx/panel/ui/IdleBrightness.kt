/*
 * Sets the window brightness of the hosting activity each time the night idle flag changes; if the
 * context is not an Activity, nothing happens.
 */
package id.roomx.panel.ui

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
internal fun IdleBrightness(ctx: Context, isNightIdle: Boolean) {
    LaunchedEffect(isNightIdle) {
        val act = ctx as? Activity
        // Dim the screen while idle at night; -1 restores the system brightness.
        act?.window?.let { window ->
            val attributes = window.attributes
            // screenBrightness takes a fraction from 0 to 1, so 0.18f is about a fifth of full
            // brightness.
            attributes.screenBrightness = if (isNightIdle) 0.18f else -1f
            // Assigning the attributes back to the window is what applies the new brightness.
            window.attributes = attributes
        }
    }
}
