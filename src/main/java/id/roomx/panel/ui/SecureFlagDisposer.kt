/*
 * Clears FLAG_SECURE when the effect is disposed, but only if a code was given; a null window does
 * nothing.
 */
package id.roomx.panel.ui

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

class SecureFlagDisposer(
    private val code: String?,
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        if (code != null) {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
