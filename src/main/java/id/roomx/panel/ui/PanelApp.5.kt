package id.roomx.panel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import id.roomx.panel.ui.theme.PanelTheme

/** Toggle EN ↔ ID. */
@Composable
private fun LanguageToggle(language: UiLanguage, onLanguageChange: (UiLanguage) -> Unit) {
    val d = LocalDimens.current
    val c = PanelTheme.colors
    // The border uses the clip's shape so the outline follows the rounded corners.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(d.rSm))
            .background(c.surface2)
            .border(1.dp, c.border, RoundedCornerShape(d.rSm))
            .padding(start = d.dp(8f), top = d.dp(3f), end = d.dp(3f), bottom = d.dp(3f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Ikon kecil sebelum pilihan bahasa.
        GlobeGlyph(14f, c.muted)
        Spacer(Modifier.width(d.dp(6f)))
        // Tapping an option always reports its language, even when it is already selected.
        LanguageOption(
            label = "EN",
            selected = (language == UiLanguage.EN),
            onClick = { onLanguageChange(UiLanguage.EN) },
        )
        Spacer(Modifier.width(d.dp(2f)))
        LanguageOption(
            label = "ID",
            selected = (language == UiLanguage.ID),
            onClick = { onLanguageChange(UiLanguage.ID) },
        )
    }
}

/**
 * One pill of the toggle: navy fill with white text when selected, muted text on a clear
 * background otherwise.
 */
@Composable
private fun LanguageOption(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val d = LocalDimens.current
    val c = PanelTheme.colors
    // Clip comes first so the selected fill keeps the rounded corners; the click area is set
    // before padding, so the whole padded box, at least 48dp each way, reacts to taps.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(d.rSm))
            .background(if (selected) c.navy900 else Color.Transparent)
            .clickableScale(onClick)
            .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp) // touch target ≥48dp
            .padding(horizontal = d.dp(10f), vertical = d.dp(6f)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) Color.White else c.muted,
            fontSize = d.sp(13f),
            fontWeight = FontWeight.Bold,
            letterSpacing = d.sp(0.5f),
        )
    }
}
