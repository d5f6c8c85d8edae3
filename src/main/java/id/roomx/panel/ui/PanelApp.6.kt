package id.roomx.panel.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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
import id.roomx.panel.ui.components.Dot
import id.roomx.panel.ui.theme.PanelTheme

// Toast pinned to the bottom of the screen; a null text hides it with an animation.
@Composable
private fun TapGreeting(text: String?) {
    val dimens = LocalDimens.current
    val colors = PanelTheme.colors

    // Keyed on the text itself, so swapping one message for another also animates, not only show
    // and hide. Each slide moves by an eighth of the full-screen content height (it / 8), and the
    // 180 ms exit is shorter than the 260 ms enter.
    AnimatedContent(
        targetState = text,
        modifier = Modifier.fillMaxSize(),
        transitionSpec = {
            (slideInVertically(animationSpec = tween(260)) { it / 8 } + fadeIn(tween(220)))
                .togetherWith(slideOutVertically(animationSpec = tween(180)) { it / 8 } + fadeOut(tween(180)))
        },
        label = "toast",
    ) { label ->
        if (label != null) {
            // Filling the screen with bottom arrangement places the pill 48 scaled dp above the
            // bottom edge.
            Column(
                modifier = Modifier.fillMaxSize().padding(bottom = dimens.dp(48f)),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(dimens.rLg))
                        .background(colors.navy900)
                        .padding(horizontal = dimens.dp(28f), vertical = dimens.dp(18f)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Dot(colors.okOnNavy, 12f)
                    Spacer(Modifier.width(dimens.dp(14f)))
                    // Reads label rather than text, so the outgoing copy keeps its own string
                    // while it animates out, even after text is null.
                    Text(text = label, color = Color.White, fontSize = dimens.sp(26f), fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
