/*
 * Compose animation helpers for the panel UI. Infinite transitions drive a pulsing alpha, a
 * looping ring progress and a slow burn-in drift offset. Animatable-backed helpers give a counter
 * and a fill progress that re-animate when their key changes. Reveal and clickableScale turn
 * animated floats into graphicsLayer alpha, translation and scale. LocalPulse and
 * LocalPulseProgress fall back to 1f and 0f when nothing provides them.
 */
package id.roomx.panel.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import kotlinx.coroutines.delay

/** Pulsing 0.4..1f alpha. */
val LocalPulse = compositionLocalOf { 1f }
/** 0..1 looping progress (infinitely expanding ring). */
val LocalPulseProgress = compositionLocalOf { 0f }

/**
 * With RepeatMode.Reverse the alpha rises from 0.4 to 1 over periodMs and then falls back, so one
 * full pulse takes twice periodMs (4 s at the default).
 */
@Composable
fun rememberPulse(periodMs: Int = 2000): State<Float> {
    val t = rememberInfiniteTransition(label = "pulse")
    return t.animateFloat(
        initialValue = 0.4f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(periodMs, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "pulseAlpha",
    )
}

/**
 * Restart jumps from 1 straight back to 0, so the ring expands once every periodMs.
 */
@Composable
fun rememberPulseProgress(periodMs: Int = 2000): State<Float> {
    val t = rememberInfiniteTransition(label = "pulseRing")
    return t.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(periodMs, easing = FastOutSlowInEasing), RepeatMode.Restart),
        label = "pulseProgress",
    )
}

/** Slow drift to reduce burn-in. */
@Composable
fun rememberBurnInDrift(amplitudePx: Float = 6f): Offset {
    // The 47 s and 61 s periods differ, so x and y seldom line up. Each axis maps 0..1 to
    // -amplitudePx..+amplitudePx: dx = 0.25 with 6 px gives (0.25 - 0.5) * 2 * 6 = -3 px.
    val t = rememberInfiniteTransition(label = "drift")
    val dx = t.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(47_000, easing = LinearEasing), RepeatMode.Reverse), label = "dx",
    )
    val dy = t.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(61_000, easing = LinearEasing), RepeatMode.Reverse), label = "dy",
    )
    // Reading the values here makes the caller recompose on every animation frame.
    return Offset(
        x = (dx.value - 0.5f) * 2f * amplitudePx,
        y = (dy.value - 0.5f) * 2f * amplitudePx,
    )
}

/** Animated integer counter that interpolates to the target value. */
@Composable
fun animatedCount(target: Int, durationMs: Int = 700): Int {
    // The first display counts up from 0. A new target restarts the effect, which cancels the
    // running animation and continues from the current value.
    val anim = remember { Animatable(0f) }
    LaunchedEffect(target) { anim.animateTo(target.toFloat(), tween(durationMs, easing = FastOutSlowInEasing)) }
    // toInt truncates toward zero, so 41.9 shows as 41.
    return anim.value.toInt()
}

/** 0→1 fill progress that restarts whenever [key] changes. */
@Composable
fun rememberFillProgress(key: Any?, durationMs: Int): Float {
    val anim = remember { Animatable(0f) }
    LaunchedEffect(key) {
        // Snapping first makes each new key refill from empty instead of continuing from the
        // current fraction.
        anim.snapTo(0f)
        anim.animateTo(1f, tween(durationMs, easing = LinearEasing))
    }
    return anim.value
}

/** Fade + rise-in reveal, staggered by [delayMs]. */
@Composable
fun Reveal(delayMs: Int = 0, slideDp: Float = 16f, content: @Composable () -> Unit) {
    var shown by remember { mutableStateOf(false) }
    // Keyed on Unit, the delay runs once per entry into composition and does not replay on
    // recomposition.
    LaunchedEffect(Unit) { delay(delayMs.toLong()); shown = true }
    val p by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(380, easing = FastOutSlowInEasing),
        label = "reveal",
    )
    Box(
        Modifier.graphicsLayer {
            alpha = p
            // At p = 0 the content sits slideDp below its place, in pixels; for example, 16 dp at
            // density 2 is 32 px.
            translationY = (1f - p) * slideDp * density
        }
    ) { content() }
}

/** Click that presses the element down to 96 % while held, in place of a ripple. */
fun Modifier.clickableScale(onClick: () -> Unit): Modifier = composed {
    // composed gives each use site its own interaction source and scale state.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.96f else 1f,
        animationSpec = tween(120, easing = FastOutSlowInEasing),
        label = "pressScale",
    )
    // Scaling in graphicsLayer leaves the layout size unchanged. indication = null removes the
    // ripple.
    this
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
        }
        .clickable(interactionSource = interaction, indication = null, onClick = onClick)
}
