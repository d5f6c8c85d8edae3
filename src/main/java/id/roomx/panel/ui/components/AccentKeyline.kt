/*
 * Draws a coloured bar that spans the parent's full width at 4 base dp high. The height is scaled
 * through the panel dimens from LocalDimens, so the bar grows with the screen like the rest of the
 * board.
 */
package id.roomx.panel.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import id.roomx.panel.ui.LocalDimens

/** Thin full-width line in the status colour along the top of the board. */
@Composable
fun AccentKeyline(color: Color) {
    val dimens = LocalDimens.current
    Box(
        Modifier
            .fillMaxWidth()
            .height(dimens.dp(4f))
            .background(color)
    )
}
