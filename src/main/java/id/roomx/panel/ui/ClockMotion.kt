/*
 * Renders a Jakarta-time clock whose digits roll when they change, with a pulsing glow behind it.
 * rememberClock polls JakartaTime about once per second, aligned to second boundaries, and
 * rememberSecondsProgress exposes the elapsed fraction of the minute every 60 ms. BreathingClock
 * reads the per-second state and hands each two-digit field to OdometerTime and RollingDigit. An
 * infinite reverse-repeating transition drives the glow's alpha. Each polling loop runs inside
 * LaunchedEffect(Unit), so it starts when the composable enters composition and is cancelled when
 * it leaves.
 */
package id.roomx.panel.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import id.roomx.panel.domain.JakartaTime
import id.roomx.panel.ui.theme.tabularNums
import kotlinx.coroutines.delay
import java.time.ZonedDateTime

@Composable
fun rememberClock(): State<ZonedDateTime> {
    val now = remember { mutableStateOf(JakartaTime.now()) }
    LaunchedEffect(Unit) {
        while (true) {
            val t = JakartaTime.now()
            now.value = t
            // Sleeps until the next whole second, for example nano 250_000_000 gives 1000 - 250 =
            // 750 ms. The floor of 1 keeps the loop from spinning with a zero delay.
            val ms = (1000 - (t.nano / 1_000_000)).toLong().coerceAtLeast(1L)
            delay(ms.coerceAtMost(1000))
        }
    }
    return now
}

/** Fraksi menit berjalan 0f..1f. */
@Composable
fun rememberSecondsProgress(): State<Float> {
    val p = remember { mutableStateOf(0f) }
    LaunchedEffect(Unit) {
        while (true) {
            val t = JakartaTime.now().toLocalTime()
            // Seconds plus their fraction over 60. For example, 30.5 s gives about 0.508.
            p.value = (t.second + t.nano / 1_000_000_000f) / 60f
            delay(60)
        }
    }
    return p
}

/**
 * Gaya jam "odometer": tiap digit mengganti dengan naik-masuk.
 */
@Composable
fun OdometerTime(
    hour: Int, minute: Int,
    fontSize: TextUnit, color: Color, digitWidth: Dp,
    weight: FontWeight = FontWeight.Bold,
) {
    val style = tabularNums
    Row(verticalAlignment = Alignment.Bottom) {
        // Each character gets its own RollingDigit so that only the positions that change animate.
        // Going from 09 to 10 rolls both digits, while going from 10 to 11 rolls only the last
        // one.
        String.format("%02d", hour).forEach { RollingDigit(it, fontSize, color, digitWidth, weight, style) }
        Text(":", fontSize = fontSize, color = color.copy(alpha = 0.7f), fontWeight = weight)
        String.format("%02d", minute).forEach { RollingDigit(it, fontSize, color, digitWidth, weight, style) }
    }
}

@Composable
private fun RollingDigit(
    digit: Char, fontSize: TextUnit, color: Color, width: Dp, weight: FontWeight, style: TextStyle,
) {
    // The incoming digit slides up from one full height below while the outgoing one slides up and
    // out. The clipping SizeTransform hides both outside the fixed-width box.
    AnimatedContent(
        targetState = digit,
        transitionSpec = {
            ((slideInVertically(tween(320)) { it } + fadeIn(tween(320))) togetherWith
            (slideOutVertically(tween(320)) { -it } + fadeOut(tween(320)))) using SizeTransform(clip = true)
        },
        label = "digit",
    ) { c ->
        Box(Modifier.width(width), contentAlignment = Alignment.Center) {
            Text(c.toString(), fontSize = fontSize, color = color,
                fontWeight = weight, style = style)
        }
    }
}

/**
 * Jam bernapas: jam dan menit pakai odometer dengan cahaya (glow) radial
 * yang berdenyut lembut di belakangnya, detik lebih kecil di bawahnya.
 */
@Composable
fun BreathingClock(
    fontSize: TextUnit,
    color: Color,
    glow: Color,
    digitWidth: Dp,
) {
    val clock by rememberClock()
    val transition = rememberInfiniteTransition(label = "breathe")
    // Runs 0→1 over 4200 ms, then back, with no end.
    val breath by transition.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(4200, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "breathV",
    )
    // For example, a font size of 96 sp gives seconds of about 30.7 sp.
    val secondsSize = fontSize * 0.32f
    val secondsWidth = digitWidth * 0.34f
    val style = tabularNums

    // The glow uses matchParentSize, so it takes the Column's size without changing the layout.
    Box(contentAlignment = Alignment.Center) {
        // Glow radial di belakang jam.
        Box(
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer {
                    // The layer scale draws the glow beyond the clock's bounds, 2.4 times as wide
                    // and 1.5 times as tall, without changing the measured size.
                    scaleX = 2.4f; scaleY = 1.5f
                    // Alpha swings between 0.35 and 0.80 as breath moves between 0 and 1.
                    alpha = 0.35f + breath * 0.45f
                }
                .background(
                    Brush.radialGradient(
                        0f to glow.copy(alpha = 0.26f),
                        0.45f to glow.copy(alpha = 0.08f),
                        0.78f to Color.Transparent,
                        1f to Color.Transparent,
                    )
                )
        )
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The clock state changes once per second, so this recomposes each second. Only digits
            // whose character differs start a new roll.
            OdometerTime(clock.hour, clock.minute, fontSize, color, digitWidth)
            // Detik: di bawah, lebih kecil, lebih redup.
            Row(verticalAlignment = Alignment.Bottom) {
                String.format("%02d", clock.second).forEach {
                    RollingDigit(it, secondsSize, color.copy(alpha = 0.60f),
                        secondsWidth, FontWeight.SemiBold, style)
                }
            }
        }
    }
}
