/*
 * Provides PanelDimens through composition, defaulting to the 1340×838 reference at scale 1.
 */
package id.roomx.panel.ui

import androidx.compose.runtime.staticCompositionLocalOf

val LocalDimens = staticCompositionLocalOf { PanelDimens(1340f, 838f, false, 1f) }
