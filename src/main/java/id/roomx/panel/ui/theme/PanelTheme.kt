/*
 * Returns the palette that LocalPanelColors provides at the calling composition point.
 */
package id.roomx.panel.ui.theme

import androidx.compose.runtime.Composable

object PanelTheme {
    val colors: PanelColors
        @Composable get() = LocalPanelColors.current
}
