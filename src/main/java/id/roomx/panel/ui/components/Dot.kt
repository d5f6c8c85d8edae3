/*
 * Paints a round dot as a Box sized from base dp through the current panel dimens. The Box is
 * clipped to a circle before its background is filled, so the colour fills only the round area.
 */
package id.roomx.panel.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import id.roomx.panel.ui.LocalDimens

/** Filled circle of [size] base dp (scaled by the panel dimens), used as a status or toast dot. */
@Composable
fun Dot(color: Color, size: Float) {
    val dimens = LocalDimens.current
    Box(
        Modifier
            .size(dimens.dp(size))
            .clip(CircleShape)
            .background(color)
    )
}
