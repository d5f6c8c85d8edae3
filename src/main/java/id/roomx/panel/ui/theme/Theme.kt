/*
 * Picks the light or dark palette of a theme template, maps it into a Material 3 color scheme, and
 * also exposes the raw palette through LocalPanelColors for panel code. Content is wrapped in
 * three nested scopes (palette, MaterialTheme, then a default text style), so inner ones override
 * outer ones.
 */
package id.roomx.panel.ui.theme

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/**
 * Composables outside RoomXPanelTheme fall back to LightPanelColors.
 */
val LocalPanelColors = staticCompositionLocalOf { LightPanelColors }

/**
 * RoomXPanelTheme — menerapkan warna panel + typography ke MaterialTheme
 * sehingga komponen Material 3 (OutlinedTextField, dll) ikut tema.
 */
@Composable
fun RoomXPanelTheme(
    dark: Boolean = false,
    template: ThemeTemplate = ThemeTemplates.navy,
    content: @Composable () -> Unit,
) {
    val c = if (dark) template.dark else template.light
    // Both branches map the same roles and differ only in the base scheme, so unmapped roles take
    // dark or light defaults.
    val scheme = if (dark) {
        darkColorScheme(
            primary = c.brand,
            background = c.surface2,
            surface = c.surface,
            onBackground = c.ink,
            onSurface = c.ink,
            onPrimary = c.surface,
        )
    } else {
        lightColorScheme(
            primary = c.brand,
            background = c.surface2,
            surface = c.surface,
            onBackground = c.ink,
            onSurface = c.ink,
            onPrimary = c.surface,
        )
    }
    CompositionLocalProvider(LocalPanelColors provides c) {
        MaterialTheme(colorScheme = scheme, typography = panelTypography) {
            // This sits inside MaterialTheme, which provides its own LocalTextStyle; placed
            // outside, it would be overridden.
            CompositionLocalProvider(
                LocalTextStyle provides TextStyle(color = c.ink, fontSize = 16.sp, fontFamily = plexSans),
            ) {
                content()
            }
        }
    }
}
