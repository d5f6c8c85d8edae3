/*
 * Fills the parent's full height with a strip of the given colour, 6 base dp wide and scaled
 * through the panel dimens. The Box sets no alignment of its own, so the caller decides where it
 * sits.
 */
package id.roomx.panel.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import id.roomx.panel.ui.LocalDimens

/** Full-height strip in the status accent along the start edge, drawn over the board. */
@Composable
fun StatusSpine(accent: Color) {
    val dimens = LocalDimens.current
    Box(
        Modifier
            .fillMaxHeight()
            .width(dimens.dp(6f))
            .background(accent)
    )
}
