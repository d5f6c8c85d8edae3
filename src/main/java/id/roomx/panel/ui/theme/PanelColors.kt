/*
 * Gathers all the Compose colors that the panel UI draws with into one value, along with an isDark
 * flag that marks whether the palette is a dark one.
 */
package id.roomx.panel.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * As a data class, it gets value equality and copy(), so a variant palette can be made by copying
 * one and overriding a few fields.
 */
data class PanelColors(
    val surface: Color,
    val surface2: Color,
    val layer2: Color,
    val border: Color,
    val borderStrong: Color,
    val ink: Color,
    val muted: Color,
    val faint: Color,
    val navyCardTop: Color,
    val navyCardBottom: Color,
    val navy900: Color,
    val onNavyMuted: Color,
    val onNavyBody: Color,
    val okOnNavy: Color,
    val ok: Color,
    val okInk: Color,
    val okSoft: Color,
    val bad: Color,
    val badInk: Color,
    val badSoft: Color,
    val badBd: Color,
    val eskul: Color,
    val eskulInk: Color,
    val eskulSoft: Color,
    val amber: Color,
    val amberInk: Color,
    val amberSoft: Color,
    val brand: Color,
    val alertFill: Color,
    val alertInk: Color,
    val isDark: Boolean,
)
