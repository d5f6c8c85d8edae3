/*
 * Renders a boolean module matrix as a centred square QR code on a Canvas. It first paints a light
 * square the size of the shorter side, then draws one dark rectangle for each true cell on top.
 */
package id.roomx.panel.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color

/**
 * Draws a QR [matrix] (true = dark module, as encodeQrMatrix gives it) square in [modifier]'s
 * bounds, with a four-module quiet zone in [light] around it.
 */
@Composable
fun QrImage(matrix: Array<BooleanArray>, modifier: Modifier, dark: Color = Color.Black, light: Color = Color.White) {
    Canvas(modifier) {
        val n = matrix.size
        // The quiet zone takes four modules on each side.
        val cell = size.minDimension / (n + 8)
        val origin = Offset((size.width - cell * n) / 2f, (size.height - cell * n) / 2f)
        // The light square covers the whole centred area, quiet zone included, before any dark
        // cells are drawn over it.
        drawRect(light, size = Size(size.minDimension, size.minDimension),
            topLeft = Offset((size.width - size.minDimension) / 2f, (size.height - size.minDimension) / 2f))
        for (y in 0 until n) for (x in 0 until matrix[y].size) {
            if (matrix[y][x]) {
                // Cells are drawn a hair wider so no seams show between neighbours.
                drawRect(dark, Offset(origin.x + x * cell, origin.y + y * cell), Size(cell + 0.5f, cell + 0.5f))
            }
        }
    }
}
