package id.roomx.panel.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import id.roomx.panel.ui.theme.PanelTheme

/** Selectable theme option showing a glyph, announced to accessibility as a button with [label]. */
@Composable
private fun ThemeOption(glyph: String, label: String, isSelected: Boolean, onClick: () -> Unit) {
    val d = LocalDimens.current
    val c = PanelTheme.colors
    val background = if (isSelected) c.navy900 else Color.Transparent
    val foreground = if (isSelected) Color.White else c.muted
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(d.rSm))
            .background(background)
            .clickableScale(onClick)
            .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
            .padding(horizontal = d.dp(10f), vertical = d.dp(6f))
            .semantics {
                // Screen readers announce the label and selected state.
                contentDescription = label
                role = Role.Button
                selected = isSelected
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(glyph, color = foreground, fontSize = d.sp(15f), fontWeight = FontWeight.Bold)
    }
}

/** Small drawn globe glyph. */
@Composable
private fun GlobeGlyph(sizeDp: Float, color: Color) {
    val d = LocalDimens.current
    Canvas(Modifier.size(d.dp(sizeDp))) {
        val stroke = size.minDimension * 0.08f
        val c = center
        // Stroke is centred on the path, so subtracting a full stroke width keeps the outer edge
        // half a stroke inside the canvas. For a 20px canvas, stroke is 1.6, radius is 8.4, and
        // the outer edge lies at 9.2 from centre.
        val radius = size.minDimension / 2f - stroke
        val drawStroke = Stroke(width = stroke)
        drawCircle(color, radius = radius, center = c, style = drawStroke)
        drawLine(
            color,
            start = Offset(c.x - radius, c.y),
            end = Offset(c.x + radius, c.y),
            strokeWidth = stroke * 0.85f,
        )
        // Meridian ellipse is half the circle's width and its full height, centred horizontally on
        // the globe.
        drawOval(
            color,
            topLeft = Offset(c.x - radius * 0.5f, c.y - radius),
            size = androidx.compose.ui.geometry.Size(radius, radius * 2f),
            style = drawStroke,
        )
    }
}
