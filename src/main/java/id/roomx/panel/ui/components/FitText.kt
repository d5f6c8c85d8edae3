/*
 * Renders one line of text scaled down to fit the width it is given. Inside BoxWithConstraints it
 * measures the text once at the requested size with a remembered TextMeasurer. When the text
 * overflows, it works out a proportionally smaller size, clamped at minSp. Text's ellipsis then
 * deals with anything still too wide.
 */
package id.roomx.panel.ui.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * One line of text that shrinks from [fontSize] until it fits the width it is given, never below
 * [minSp]; text still too wide at [minSp] is cut with an ellipsis.
 */
@Composable
fun FitText(
    text: String,
    fontSize: TextUnit,
    color: Color,
    modifier: Modifier,
    minSp: TextUnit,
    weight: FontWeight = FontWeight.Normal,
    align: TextAlign = TextAlign.Start,
) {
    val measurer = rememberTextMeasurer()
    val base = LocalTextStyle.current.copy(fontWeight = weight)
    BoxWithConstraints(modifier) {
        // Measured once at full size; the width scales linearly with the font size, so the fitting
        // size is the full size times the ratio of room to measured width.
        val width = measurer.measure(text, base.copy(fontSize = fontSize), maxLines = 1, softWrap = false).size.width
        val room = constraints.maxWidth
        // The full size is kept when the width is unbounded, when the text already fits, or when
        // the text measures 0 px wide. The width > 0 check also rules out dividing by zero.
        val size = if (constraints.hasBoundedWidth && width > room && width > 0) {
            // Example: 40sp text measuring 800 px in 600 px of room gives 40 × 600 / 800 = 30sp.
            // If minSp were 32sp, the text would stay at 32sp and be cut with an ellipsis.
            maxOf(minSp.value, fontSize.value * room / width).sp
        } else {
            fontSize
        }
        // fillMaxWidth makes the Text span the whole measured room, so textAlign can place the
        // line within it.
        Text(
            text = text,
            color = color,
            fontSize = size,
            fontWeight = weight,
            textAlign = align,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            style = base,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
