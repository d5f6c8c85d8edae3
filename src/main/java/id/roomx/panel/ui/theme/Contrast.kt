/*
 * Computes WCAG 2 contrast: each sRGB channel is linearized, the three are weighted into a
 * relative luminance, and two luminances give a ratio from 1 to 21.
 */
package id.roomx.panel.ui.theme

import androidx.compose.ui.graphics.Color
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/** Linearizes one sRGB channel (0..1) as in the WCAG 2 relative-luminance formula. */
fun srgbChannel(c: Float): Double {
    val d = c.toDouble()
    // Below this threshold the curve is linear.
    if (d <= 0.03928) {
        return d / 12.92
    }
    // Above the threshold the gamma curve applies: a channel of 0.5 gives about 0.214.
    return ((d + 0.055) / 1.055).pow(2.4)
}

/** WCAG 2 relative luminance of [c]. */
fun relativeLuminance(c: Color): Double =
    srgbChannel(c.red) * 0.2126 + srgbChannel(c.green) * 0.7152 + srgbChannel(c.blue) * 0.0722

/** WCAG 2 contrast ratio between [fg] and [bg] (1.0 .. 21.0). */
fun contrastRatio(fg: Color, bg: Color): Double {
    // Argument order does not matter, since the larger luminance always goes on top.
    val fgLuminance = relativeLuminance(fg)
    val bgLuminance = relativeLuminance(bg)
    // Adding 0.05 keeps the divisor above zero; white on black gives 1.05 / 0.05 = 21, equal
    // colors give 1.
    return (max(fgLuminance, bgLuminance) + 0.05) / (min(fgLuminance, bgLuminance) + 0.05)
}
