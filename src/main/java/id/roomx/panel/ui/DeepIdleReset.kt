/*
 * Resets the shared language to English and the theme to automatic when the activity tier changes
 * to DEEP_IDLE.
 */
package id.roomx.panel.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import id.roomx.panel.ui.theme.ThemeMode

@Composable
internal fun DeepIdleReset(tier: ActivityTier, language: MutableState<UiLanguage>, themeMode: MutableState<ThemeMode>) {
    // Keyed on tier, so the reset runs once per change into DEEP_IDLE, not on every recomposition.
    LaunchedEffect(tier) {
        if (tier == ActivityTier.DEEP_IDLE) {
            language.value = UiLanguage.EN
            themeMode.value = ThemeMode.AUTO
        }
    }
}
