/*
 * Shows the signage screen for a PanelUiState.Signage: the room header, a card that crossfades
 * through the slides on a timer with one dot per slide, optional next-up chips, and a footer with
 * the school-hours meta. The slide index is composition state keyed on the slide list. The
 * LaunchedEffect that advances it is keyed on the same list, so a new list resets the index to
 * zero and restarts the timer. SlideBody draws one slide, with the live dot's alpha taken from
 * LocalPulse.
 */
package id.roomx.panel.ui.states

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import id.roomx.panel.data.PanelUiState
import id.roomx.panel.data.SchoolHours
import id.roomx.panel.data.SignageSlide
import id.roomx.panel.ui.LocalDimens
import id.roomx.panel.ui.LocalLanguage
import id.roomx.panel.ui.LocalPulse
import id.roomx.panel.ui.PanelCopy
import id.roomx.panel.ui.components.Dot
import id.roomx.panel.ui.theme.PanelTheme
import kotlinx.coroutines.delay

/** How long each slide stays before the next. */
private const val SLIDE_MS = 8_000L

/**
 * Signage: the room header, the slides in turn (tag, live flag, title, sub), the next-up chips,
 * then the school-hours meta and the footer.
 */
@Composable
fun SignageScreen(s: PanelUiState.Signage, hours: SchoolHours) {
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val c = PanelTheme.colors
    // Keyed on s.slides, so an equal list keeps its position across recompositions and a different
    // one starts over at the first slide.
    var index by remember(s.slides) { mutableIntStateOf(0) }
    // A change of slides cancels this loop and starts a new one. With three slides the index runs
    // 0, 1, 2, 0, a full turn every 24 seconds.
    LaunchedEffect(s.slides) {
        // A single slide stays put; more turn over every SLIDE_MS and wrap around.
        while (s.slides.size > 1) {
            delay(SLIDE_MS)
            index = (index + 1) % s.slides.size
        }
    }
    Column(Modifier.fillMaxSize()) {
        RoomHeader(s.room, s.freshness, PanelCopy.roomBadge(lang))
        Gap(24f)
        // weight(1f) gives the card all the height that the header, chips and footer leave.
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(dimens.rLg))
                .background(Brush.verticalGradient(listOf(c.navyCardTop, c.navyCardBottom))),
        ) {
            // getOrNull leaves an empty card when there are no slides. Crossfade keys on the slide
            // value and fades for 600 ms when it changes.
            s.slides.getOrNull(index)?.let { slide ->
                Crossfade(targetState = slide, animationSpec = tween(600), label = "slide") { SlideBody(it) }
            }
            // Position dots appear only with more than one slide; the dot of the slide shown is
            // white.
            if (s.slides.size > 1) {
                Row(
                    Modifier.align(Alignment.BottomStart).padding(dimens.dp(40f)),
                    horizontalArrangement = Arrangement.spacedBy(dimens.dp(8f)),
                ) {
                    s.slides.indices.forEach { i ->
                        Dot(if (i == index) Color.White else c.onNavyMuted.copy(alpha = 0.5f), 8f)
                    }
                }
            }
        }
        // Without chips, the row and its gap go away and the card grows to fill the space.
        if (s.nextChips.isNotEmpty()) {
            Gap(16f)
            Row(horizontalArrangement = Arrangement.spacedBy(dimens.dp(10f))) {
                s.nextChips.forEach { Pill(it, c.layer2, c.ink) }
            }
        }
        Gap(16f)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The meta takes the remaining width on one line; the footer keeps its own width at
            // the right.
            Text(PanelCopy.signageMeta(lang, hours), color = c.muted, fontSize = dimens.sp(13f),
                fontWeight = FontWeight.SemiBold, letterSpacing = dimens.sp(1.5f), maxLines = 1,
                modifier = Modifier.weight(1f))
            Spacer(Modifier.width(dimens.dp(12f)))
            Text(PanelCopy.signageFooter(lang), color = c.faint, fontSize = dimens.sp(13f), maxLines = 1)
        }
    }
}

/**
 * Lays out one slide centred vertically in the card: the tag pill with an optional live marker,
 * then the title, then the sub.
 */
@Composable
private fun SlideBody(slide: SignageSlide) {
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val c = PanelTheme.colors
    Column(
        Modifier.fillMaxSize().padding(dimens.dp(40f)),
        verticalArrangement = Arrangement.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Pill(slide.tag, Color.White.copy(alpha = 0.14f), c.onNavyBody)
            if (slide.live) {
                Spacer(Modifier.width(dimens.dp(14f)))
                Dot(c.okOnNavy.copy(alpha = LocalPulse.current), 10f)
                Spacer(Modifier.width(dimens.dp(8f)))
                Text(PanelCopy.live(lang), color = c.okOnNavy, fontSize = dimens.sp(14f),
                    fontWeight = FontWeight.Bold, letterSpacing = dimens.sp(1.5f))
            }
        }
        Gap(20f)
        // The title is capped at two lines and the sub at three, so long text is cut rather than
        // spilling out of the card.
        Text(slide.title, color = Color.White, fontSize = dimens.sp(52f), fontWeight = FontWeight.Bold,
            maxLines = 2, lineHeight = dimens.sp(60f))
        Gap(12f)
        Text(slide.sub, color = c.onNavyBody, fontSize = dimens.sp(24f), maxLines = 3)
    }
}
