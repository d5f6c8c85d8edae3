/*
 * Shows one of two drawables, chosen by the dark flag, scaled with FillHeight into a fixed 44 base
 * dp height taken from the panel dimens. Its width therefore follows the picture's aspect ratio.
 * With a null content description, accessibility services treat it as decoration.
 */
package id.roomx.panel.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import id.roomx.panel.R
import id.roomx.panel.ui.LocalDimens

/**
 * The school's mark beside the room name: the logo on a dark background, the mark on a light one.
 * The height is fixed and the width follows the picture.
 */
@Composable
fun SphMark(dark: Boolean) {
    val dimens = LocalDimens.current
    Image(
        painter = painterResource(if (dark) R.drawable.sph_logo else R.drawable.sph_mark),
        contentDescription = null,
        contentScale = ContentScale.FillHeight,
        modifier = Modifier.height(dimens.dp(44f)),
    )
}
