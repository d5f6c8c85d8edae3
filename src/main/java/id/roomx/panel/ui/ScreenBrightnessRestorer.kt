package id.roomx.panel.ui

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

/** Hands screen brightness back to the system on dispose. */
internal class ScreenBrightnessRestorer(private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        // A null window makes dispose a no-op.
        if (window != null) {
            // -1 means no override, so the system setting applies again.
            window.attributes = window.attributes.apply { screenBrightness = -1f }
        }
    }
}
