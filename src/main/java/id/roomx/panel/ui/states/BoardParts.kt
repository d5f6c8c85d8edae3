/*
 * Shared building blocks for every room-state screen. Board places a RoomHeader above a main
 * column and a side column. The two columns sit side by side in landscape and stack in portrait.
 * The state screens supply their content as ColumnScope lambdas. RoomHeader combines the clock, a
 * FitText room name and the freshness chip. The smaller parts are reused by the screens and
 * banners. Every size goes through LocalDimens and every colour through PanelTheme, so all the
 * parts scale and change theme together.
 */
package id.roomx.panel.ui.states

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import id.roomx.panel.data.Freshness
import id.roomx.panel.data.RoomInfo
import id.roomx.panel.ui.LocalDimens
import id.roomx.panel.ui.LocalLanguage
import id.roomx.panel.ui.LocalPulse
import id.roomx.panel.ui.OdometerTime
import id.roomx.panel.ui.PanelCopy
import id.roomx.panel.ui.components.Dot
import id.roomx.panel.ui.components.FitText
import id.roomx.panel.ui.components.SphMark
import id.roomx.panel.ui.rememberClock
import id.roomx.panel.ui.theme.PanelTheme

/**
 * The board every room state shares: the room header across the top, then the state's own column
 * beside today's schedule (stacked in portrait).
 */
@Composable
internal fun Board(
    room: RoomInfo,
    freshness: Freshness,
    badge: String,
    main: @Composable ColumnScope.() -> Unit,
    side: @Composable ColumnScope.() -> Unit,
) {
    val dimens = LocalDimens.current
    Column(Modifier.fillMaxSize()) {
        RoomHeader(room, freshness, badge)
        Spacer(Modifier.height(dimens.dp(24f)))
        // In portrait, main takes its natural height and side takes whatever remains through
        // weight(1f), so the schedule absorbs any spare space.
        if (dimens.portrait) {
            Column(Modifier.fillMaxWidth(), content = main)
            Spacer(Modifier.height(dimens.gutter))
            Column(Modifier.fillMaxWidth().weight(1f), content = side)
        } else {
            // In landscape, the row fills the height below the header. Main gets 1.15 parts to
            // side's 1, which is about 53% against 47% of the width left after the gutter.
            Row(Modifier.fillMaxWidth().weight(1f)) {
                Column(Modifier.weight(1.15f), content = main)
                Spacer(Modifier.width(dimens.gutter))
                Column(Modifier.weight(1f), content = side)
            }
        }
    }
}

/** Mark, state badge, room name and meta on the left; the clock and the freshness chip on the right. */
@Composable
internal fun RoomHeader(room: RoomInfo, freshness: Freshness, badge: String) {
    val dimens = LocalDimens.current
    val c = PanelTheme.colors
    // The clock is read through a State delegate, so each change recomposes the header and the
    // odometer follows the time.
    val now by rememberClock()
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        SphMark(dark = c.isDark)
        Spacer(Modifier.width(dimens.dp(14f)))
        // weight(1f) gives this column all the width left after the mark and the clock column.
        // That is the width FitText shrinks the room name into.
        Column(Modifier.weight(1f)) {
            Text(
                badge, color = c.muted, fontSize = dimens.sp(13f), fontWeight = FontWeight.SemiBold,
                letterSpacing = dimens.sp(2f), maxLines = 1,
            )
            // A long room name shrinks from 40 toward 26 scaled sp. If it still does not fit at
            // 26, it is cut with an ellipsis.
            FitText(room.name, dimens.sp(40f), c.ink, Modifier.fillMaxWidth(),
                minSp = dimens.sp(26f), weight = FontWeight.Bold)
            // A blank meta string adds no line, which keeps the header compact.
            if (room.meta.isNotBlank()) {
                Text(room.meta, color = c.muted, fontSize = dimens.sp(17f), maxLines = 1)
            }
        }
        Spacer(Modifier.width(dimens.dp(20f)))
        Column(horizontalAlignment = Alignment.End) {
            OdometerTime(now.hour, now.minute, dimens.sp(56f), c.ink, dimens.dp(34f))
            Spacer(Modifier.height(dimens.dp(6f)))
            FreshnessChip(freshness)
        }
    }
}

/** "LIVE · just now" while connected; "OFFLINE · last 08:15" (or "offline") when not. */
@Composable
internal fun FreshnessChip(freshness: Freshness) {
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val c = PanelTheme.colors
    val pulse = LocalPulse.current
    // Online picks the ok palette and offline the bad palette. The triple supplies the background,
    // the text colour and the dot colour.
    val (bg, fg, dot) = if (freshness.online) Triple(c.okSoft, c.okInk, c.ok) else Triple(c.badSoft, c.badInk, c.bad)
    Row(
        Modifier
            .clip(RoundedCornerShape(dimens.rSm))
            .background(bg)
            .padding(horizontal = dimens.dp(12f), vertical = dimens.dp(6f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the online dot takes the LocalPulse alpha. The offline dot stays fully opaque.
        Dot(dot.copy(alpha = if (freshness.online) pulse else 1f), 8f)
        Spacer(Modifier.width(dimens.dp(8f)))
        Text(
            if (freshness.online) PanelCopy.live(lang) else PanelCopy.disconnected(lang),
            color = fg, fontSize = dimens.sp(13f), fontWeight = FontWeight.Bold, letterSpacing = dimens.sp(1f),
        )
        // The ago label follows the state word whether the panel is online or offline. It is held
        // to one line.
        Text(
            " · " + PanelCopy.justNow(lang, freshness.agoLabel),
            color = fg, fontSize = dimens.sp(13f), fontWeight = FontWeight.Medium, maxLines = 1,
        )
    }
}

/** The big status word with the other language's word under it. */
@Composable
internal fun StatusWord(word: String, sub: String, color: Color) {
    val dimens = LocalDimens.current
    val c = PanelTheme.colors
    // The status word shrinks from 96 toward 56 scaled sp to fit the column width.
    FitText(word, dimens.sp(96f), color, Modifier.fillMaxWidth(), minSp = dimens.sp(56f), weight = FontWeight.Bold)
    Text(
        sub, color = c.muted, fontSize = dimens.sp(18f), fontWeight = FontWeight.SemiBold,
        letterSpacing = dimens.sp(3f), maxLines = 1,
    )
}

/** Small rounded label. */
@Composable
internal fun Pill(text: String, bg: Color, fg: Color) {
    val dimens = LocalDimens.current
    // Clipping comes before the background, so the fill takes the rounded shape. The padding sits
    // inside that shape.
    Box(
        Modifier
            .clip(RoundedCornerShape(dimens.rSm))
            .background(bg)
            .padding(horizontal = dimens.dp(12f), vertical = dimens.dp(5f)),
    ) {
        Text(text, color = fg, fontSize = dimens.sp(14f), fontWeight = FontWeight.Bold,
            letterSpacing = dimens.sp(1f), maxLines = 1)
    }
}

/** Bordered surface card that groups one block of the board. */
@Composable
internal fun BoardCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val dimens = LocalDimens.current
    val c = PanelTheme.colors
    val shape = RoundedCornerShape(dimens.rLg)
    // Clip, background and border all use the same shape, so the fill and the outline match at the
    // corners. The outline is a fixed 1 dp that the dimens do not scale. Padding comes last, so
    // the content sits inside the border.
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(c.surface)
            .border(1.dp, c.border, shape)
            .padding(dimens.dp(22f)),
        content = content,
    )
}

/** A tappable button with a 48 dp minimum touch target; [primary] fills it with the brand colour. */
@Composable
internal fun PanelButton(text: String, primary: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    val dimens = LocalDimens.current
    val c = PanelTheme.colors
    val shape = RoundedCornerShape(dimens.rMd)
    // clickable comes after clip and before the size and padding modifiers. The whole padded box,
    // at least 48 dp each way, therefore takes taps, and the ripple keeps the rounded shape.
    Box(
        Modifier
            .clip(shape)
            .background(if (primary) c.brand else c.layer2)
            .border(1.dp, if (primary) c.brand else c.border, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
            .padding(horizontal = dimens.dp(22f), vertical = dimens.dp(12f)),
        contentAlignment = Alignment.Center,
    ) {
        // When the button is disabled, only the text fades to 0.45 alpha. The fill and border stay
        // unchanged, and the click handler no longer responds.
        Text(
            text,
            color = (if (primary) Color.White else c.ink).copy(alpha = if (enabled) 1f else 0.45f),
            fontSize = dimens.sp(18f), fontWeight = FontWeight.SemiBold, maxLines = 1,
        )
    }
}

/** Evenly spaced vertical gap in base dp. */
@Composable
internal fun Gap(base: Float) {
    Spacer(Modifier.height(LocalDimens.current.dp(base)))
}
