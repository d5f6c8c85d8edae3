package id.roomx.panel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import id.roomx.panel.ui.theme.PanelTheme
import id.roomx.panel.ui.theme.ThemeMode

@Composable
private fun UtilityControls(
    language: UiLanguage,
    onLanguageChange: (UiLanguage) -> Unit,
    dark: Boolean,
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit
) {
    val dimens = LocalDimens.current
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        ThemeToggle(dark = dark, mode = themeMode, onModeChange = onThemeModeChange)
        Spacer(Modifier.width(dimens.dp(8f)))
        LanguageToggle(language = language, onLanguageChange = onLanguageChange)
    }
}

@Composable
private fun ThemeToggle(dark: Boolean, mode: ThemeMode, onModeChange: (ThemeMode) -> Unit) {
    // Tapping the option that is already shown falls back to AUTO; otherwise the explicit mode is chosen.
    fun pick(wantDark: Boolean) {
        // Compares against the rendered appearance, not the stored mode: under AUTO with dark
        // shown, tapping dark keeps AUTO and tapping light picks LIGHT.
        val sameAsShown = dark == wantDark
        var next = mode
        if (sameAsShown && mode != ThemeMode.AUTO) {
            next = ThemeMode.AUTO
        } else if (!sameAsShown) {
            next = if (wantDark) ThemeMode.DARK else ThemeMode.LIGHT
        }
        // If the shown option is tapped while mode is already AUTO, next stays AUTO and the
        // callback still fires with the unchanged mode.
        onModeChange(next)
    }

    val dimens = LocalDimens.current
    val c = PanelTheme.colors
    val language = LocalLanguage.current
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(dimens.rSm))
            .background(c.surface2)
            .border(1.dp, c.border, RoundedCornerShape(dimens.rSm))
            .padding(dimens.dp(3f)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Selection follows the effective dark flag, so exactly one option is always highlighted,
        // even under AUTO.
        ThemeOption("☀", PanelCopy.appearanceLight(language), selected = !dark) {
            pick(false)
        }
        Spacer(Modifier.width(dimens.dp(2f)))
        ThemeOption("☾", PanelCopy.appearanceDark(language), selected = dark) {
            pick(true)
        }
    }
}
