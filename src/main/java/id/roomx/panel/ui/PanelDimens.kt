package id.roomx.panel.ui

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One scale factor derived from the live panel size so every dp/sp in the UI
 * resizes together: a 1340×838 dp landscape panel is the reference
 * (scale 1.0), rotation flips it to portrait, and any other panel scales
 * proportionally.
 */
data class PanelDimens(
    val widthDp: Float,
    val heightDp: Float,
    val portrait: Boolean,
    val scale: Float,
) {
    /**
     * Text uses the same factor as spacing, so type and layout grow together.
     */
    fun sp(base: Float) = (base * scale).sp
    fun dp(base: Float) = (base * scale).dp

    val pagePad get() = dp(if (portrait) 40f else 60f)
    val gutter get() = dp(if (portrait) 28f else 40f)
    val rSm get() = dp(8f)
    val rMd get() = dp(12f)
    val rLg get() = dp(16f)

    companion object {
        /** Reference panel: 1340×838 dp in landscape. Orientation
         *  is handled by swapping the reference. Scale is clamped to
         *  0.72..1.35. */
        fun from(widthDp: Float, heightDp: Float): PanelDimens {
            // A square panel counts as landscape.
            val portrait = heightDp > widthDp
            val refW = if (portrait) 838f else 1340f
            val refH = if (portrait) 1340f else 838f
            // minOf keeps the whole layout on screen: 1920×1080 gives min(1.43, 1.29) = 1.29.
            val scale = minOf(widthDp / refW, heightDp / refH)
                .coerceIn(0.72f, 1.35f)
            return PanelDimens(widthDp, heightDp, portrait, scale)
        }
    }
}
