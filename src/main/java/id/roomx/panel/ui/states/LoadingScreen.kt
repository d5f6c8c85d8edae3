/*
 * Shows a centred placeholder while no panel state is available yet: the mark, a tag line and a
 * brand-coloured dot. The dot's opacity comes from LocalPulse, so it follows that shared value.
 */
package id.roomx.panel.ui.states

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import id.roomx.panel.ui.LocalDimens
import id.roomx.panel.ui.LocalLanguage
import id.roomx.panel.ui.LocalPulse
import id.roomx.panel.ui.PanelCopy
import id.roomx.panel.ui.components.Dot
import id.roomx.panel.ui.components.SphMark
import id.roomx.panel.ui.theme.PanelTheme

/** Before the first state arrives: the mark, the product tag and a pulsing dot. */
@Composable
fun LoadingScreen() {
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val c = PanelTheme.colors
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The mark picks its variant from the theme's isDark flag.
        SphMark(dark = c.isDark)
        Gap(18f)
        Text(PanelCopy.loadingTag(lang), color = c.muted, fontSize = dimens.sp(20f),
            fontWeight = FontWeight.SemiBold, letterSpacing = dimens.sp(1f))
        Gap(16f)
        // The dot's alpha comes from LocalPulse, so its opacity changes with that shared value.
        Dot(c.brand.copy(alpha = LocalPulse.current), 12f)
    }
}
