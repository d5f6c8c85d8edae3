/*
 * Decides and draws what a room panel shows while nobody touches it. An idle-seconds counter,
 * reset to zero by wakeIdle, is compared by tierFor against the threshold from deepIdleSeconds to
 * give an activity tier. IdleScreen asks idleModeFor for a mode from the room state and the minute
 * of day. It then draws one of three private layouts, or wraps the state as Signage for
 * SignageScreen. Signage slides come from SignageFeed when it has any, otherwise from
 * defaultIdleSlides, and idleSlidesFor adds a holiday slide on holidays. Every layout reads
 * dimensions, language, colours and a pulse value from composition locals and ends with the same
 * WakeHint.
 */
package id.roomx.panel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import id.roomx.panel.data.PanelUiState
import id.roomx.panel.data.SchoolHours
import id.roomx.panel.data.SignageFeed
import id.roomx.panel.data.SignageSlide
import id.roomx.panel.domain.JakartaTime
import id.roomx.panel.ui.components.FitText
import id.roomx.panel.ui.components.SphMark
import id.roomx.panel.ui.states.SignageScreen
import id.roomx.panel.ui.theme.PanelTheme
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Batas idle (detik) antar tier. Setelah [AMBIENT_SECONDS] panel masuk AMBIENT;
 * DEEP_IDLE setelah 30 detik di demo mode, atau `idleTimeoutMin` (dibatasi
 * 1–240 menit) di produksi, default 30 menit.
 */
const val AMBIENT_SECONDS = 90

/** How far the panel has drifted from its last touch; [tierFor] picks it. */
enum class ActivityTier { ENGAGED, AMBIENT, DEEP_IDLE }

/** What the deep-idle screen shows; [idleModeFor] picks it. */
enum class IdleMode { DISTANT_GLANCE, MORNING, NIGHT, SIGNAGE }
/**
 * Demo mode (fake data) reaches deep idle after 30 seconds, which is below AMBIENT_SECONDS, so
 * tierFor never returns AMBIENT there. Production defaults to 1800 seconds.
 */
const val DEEP_IDLE_SECONDS_DEMO = 30
const val DEEP_IDLE_SECONDS_PROD = 30 * 60

/**
 * Fake data wins over any configured timeout. A configured value is in minutes and is clamped
 * before it is converted to seconds: 0 becomes 60 seconds, 45 becomes 2700, and 500 becomes 240 ×
 * 60 = 14400.
 */
fun deepIdleSeconds(useFakeData: Boolean, idleTimeoutMin: Int?): Int = when {
    useFakeData -> DEEP_IDLE_SECONDS_DEMO
    idleTimeoutMin != null -> idleTimeoutMin.coerceIn(1, 240) * 60
    else -> DEEP_IDLE_SECONDS_PROD
}

/**
 * The deep-idle check comes first, so a threshold at or below 90 seconds still yields DEEP_IDLE.
 * With a threshold of 1800, idleSeconds 100 gives AMBIENT and 1800 gives DEEP_IDLE. Anything below
 * 90, negatives included, gives ENGAGED.
 */
fun tierFor(idleSeconds: Int, deepIdleSeconds: Int): ActivityTier = when {
    idleSeconds >= deepIdleSeconds -> ActivityTier.DEEP_IDLE
    idleSeconds >= AMBIENT_SECONDS -> ActivityTier.AMBIENT
    else -> ActivityTier.ENGAGED
}

/** Any touch or setting change: the idle count starts again from zero. */
fun wakeIdle(idleSeconds: MutableIntState) {
    // Writing the snapshot state makes readers of the counter recompose. The next tierFor call
    // then sees zero and returns ENGAGED for any threshold that deepIdleSeconds can produce.
    idleSeconds.intValue = 0
}

/** Tanggal panjang dalam bahasa panel: "Senin, 5 Mei 2025" / "Monday, 5 May 2025". */
fun localizedDateLabel(lang: UiLanguage, date: ZonedDateTime): String =
    DateTimeFormatter.ofPattern(
        "EEEE, d MMMM yyyy",
        if (lang == UiLanguage.EN) Locale.ENGLISH else Locale.forLanguageTag("id-ID"),
    ).format(date)

/**
 * Persona idle:
 *  • Terpakai/Ujian → DISTANT_GLANCE.
 *  • Event/Available yang membuka jam → SIGNAGE.
 *  • Dalam window sekolah (preopen sampai sebelum close) → MORNING sebelum jam
 *    buka, SIGNAGE sesudahnya.
 *  • Selain itu → NIGHT.
 */
fun idleModeFor(state: PanelUiState?, nowMin: Int, hours: SchoolHours): IdleMode {
    // Branch order matters. Busy states and hour-opening events are matched before the clock is
    // consulted, so an in-use room shows DISTANT_GLANCE even at night. Holiday, null and every
    // other state fall through to the time window. With preopenMin 360, openMin 420 and closeMin
    // 960: nowMin 400 gives MORNING, 420 gives SIGNAGE, 960 gives NIGHT, and 300 also gives NIGHT.
    return when {
        state is PanelUiState.InUse || state is PanelUiState.Exam -> IdleMode.DISTANT_GLANCE
        state is PanelUiState.Event && state.info.opensHours -> IdleMode.SIGNAGE
        state is PanelUiState.Available && state.eventOpensHours -> IdleMode.SIGNAGE
        nowMin >= hours.preopenMin && nowMin < hours.closeMin ->
            if (nowMin < hours.openMin) IdleMode.MORNING else IdleMode.SIGNAGE
        else -> IdleMode.NIGHT
    }
}

/** Slide signage bawaan, dipakai bila feed slide kosong. */
fun defaultIdleSlides(lang: UiLanguage): List<SignageSlide> = listOf(
    SignageSlide("PENGUMUMAN", false,
        pick(lang, "Welcome to ANC", "Selamat Datang di ANC"),
        "Akademi Nusa Cendekia"),
    SignageSlide("INFO", false,
        pick(lang, "This room is free", "Ruang ini sedang kosong"),
        pick(lang, "Touch the screen for schedule details", "Sentuh layar untuk detail jadwal")),
)

/** Slide penanda hari libur: ruang tetap bisa dipesan lewat QR booking. */
fun holidayIdleSlide(lang: UiLanguage) = SignageSlide(
    "INFO", false,
    pick(lang, "Holiday — room can be booked", "Hari Libur — ruang bisa dipesan"),
    pick(lang, "Touch the screen for the booking QR", "Sentuh layar untuk QR booking"),
)

/** Di hari libur: slide bawaan terakhir diganti slide libur; slide dari feed
 *  tetap, ditambah satu slide libur. */
fun idleSlidesFor(
    state: PanelUiState?,
    lang: UiLanguage,
    base: List<SignageSlide>,
    baseIsDefault: Boolean,
): List<SignageSlide> {
    // Non-holiday states get the list back unchanged. On a holiday with the two default slides,
    // dropLast removes the room-is-free slide, leaving the welcome slide plus the holiday slide. A
    // feed list of three slides becomes four. An empty list with baseIsDefault false yields only
    // the holiday slide.
    if (state !is PanelUiState.Holiday) return base
    return if (baseIsDefault) base.dropLast(1) + holidayIdleSlide(lang)
    else base + holidayIdleSlide(lang)
}

/**
 * The mode is picked on every recomposition from the given state and minute, so a change in either
 * swaps the layout. Only the SIGNAGE branch subscribes to SignageFeed.slides; the other modes
 * never read the feed.
 */
@Composable
fun IdleScreen(state: PanelUiState?, nowMin: Int, hours: SchoolHours) {
    val dimens = LocalDimens.current
    val spec = PanelTheme.colors
    when (idleModeFor(state, nowMin, hours)) {
        IdleMode.DISTANT_GLANCE -> DistantGlance(state)

        IdleMode.MORNING -> MorningIdle(state, hours)

        IdleMode.NIGHT -> NightIdle(state, hours)

        IdleMode.SIGNAGE -> {
            val cmsSlides by SignageFeed.slides.collectAsState()
            val lang = LocalLanguage.current
            // An empty feed falls back to the built-in slides. The same emptiness check goes to
            // idleSlidesFor, so it knows whether the last slide is a default one that may be
            // replaced.
            val slides = cmsSlides.ifEmpty { defaultIdleSlides(lang) }
            // State selain Signage dibungkus jadi Signage dengan ruang & freshness yang sama.
            val signageState = when (state) {
                is PanelUiState.Signage -> state
                // A Signage state is passed through as-is, with no holiday slide added. A null
                // state has no room to show, so it ends in DistantGlance(null), which shows the
                // available word without a room name.
                null -> null
                else -> PanelUiState.Signage(
                    state.room, state.freshness,
                    idleSlidesFor(state, lang, slides, cmsSlides.isEmpty()), emptyList()
                )
            }
            if (signageState != null) {
                Box(
                    Modifier.fillMaxSize().background(spec.surface).padding(dimens.pagePad),
                    contentAlignment = Alignment.TopStart,
                ) { SignageScreen(signageState, hours) }
            } else {
                DistantGlance(state)
            }
        }
    }
}

/** Tampilan jarak jauh: nama ruang, jam, dan kata status besar di tengah. */
@Composable
private fun DistantGlance(state: PanelUiState?) {
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val spec = PanelTheme.colors
    // The Triple destructures into the big status word, the until line and the word colour. Only
    // InUse and Exam carry an end time. Every other state, null included, reads as available with
    // an empty until line, and that empty line hides the second text below.
    val (word, until, wordInk) = when (state) {
        is PanelUiState.InUse -> Triple(
            PanelCopy.inUseWord(lang),
            PanelCopy.until(lang, state.untilTime), spec.badInk)
        is PanelUiState.Exam -> Triple(
            PanelCopy.examWord(lang),
            PanelCopy.until(lang, state.examTime), spec.eskulInk)
        else -> Triple(PanelCopy.availableWord(lang), "", spec.okInk)
    }
    // busy selects the hue of the background: eskul for Exam, bad for InUse, and plain ink
    // otherwise. The small lerp fraction keeps the result close to the surface colour.
    val busy = state is PanelUiState.InUse || state is PanelUiState.Exam
    val tint = if (busy) {
        if (state is PanelUiState.Exam) spec.eskul else spec.bad
    } else {
        spec.ink
    }
    // Latar diwarnai tipis (6%) sesuai status.
    val backgroundTint = lerp(spec.surface, tint, 0.06f)
    Box(
        Modifier
            .fillMaxSize()
            .background(backgroundTint)
            .padding(dimens.pagePad),
        contentAlignment = Alignment.TopStart,
    ) {
        val statusRoom = state?.room
        // The name row is capped at 66% of the width, which leaves the top-right corner to the
        // clock aligned TopEnd. weight(1f) gives the name whatever space the mark and spacer
        // leave.
        Row(Modifier.align(Alignment.TopStart).fillMaxWidth(0.66f), verticalAlignment = Alignment.CenterVertically) {
            SphMark(dark = spec.isDark)
            Spacer(Modifier.width(dimens.dp(14f)))
            if (statusRoom != null) {
                FitText(statusRoom.name, dimens.sp(40f), spec.ink, Modifier.weight(1f),
                    minSp = dimens.sp(26f), weight = FontWeight.Bold)
            }
        }
        val now by rememberClock()
        Box(Modifier.align(Alignment.TopEnd)) {
            OdometerTime(
                now.hour, now.minute, dimens.sp(64f), spec.ink, dimens.dp(40f)
            )
        }
        Column(
            Modifier.align(Alignment.Center).fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The status word is upper-cased and requested at 150 sp with an 80 sp minimum,
            // centred across the full width.
            FitText(
                word.uppercase(), dimens.sp(150f), wordInk,
                Modifier.fillMaxWidth(), minSp = dimens.sp(80f),
                weight = FontWeight.Bold, align = TextAlign.Center,
            )
            if (until.isNotEmpty()) {
                Spacer(Modifier.height(dimens.dp(8f)))
                FitText(
                    until, dimens.sp(40f), spec.muted,
                    Modifier.fillMaxWidth(), minSp = dimens.sp(22f),
                    weight = FontWeight.Medium, align = TextAlign.Center,
                )
            }
        }
        // WakeHint is drawn after the full-size centre column, so it sits on top of it at the
        // bottom edge.
        WakeHint(Modifier.align(Alignment.BottomCenter), spec.muted)
    }
}

/** Malam/di luar jam sekolah: latar navy, jam bernapas, tanggal, dan status
 *  sekolah tutup beserta jam buka berikutnya. */
@Composable
private fun NightIdle(state: PanelUiState?, hours: SchoolHours) {
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val spec = PanelTheme.colors
    // This layout is always drawn on navy900 with white text at reduced alpha, whatever the
    // theme's isDark says. That is why SphMark gets dark = true rather than spec.isDark.
    Box(
        Modifier
            .fillMaxSize()
            .background(spec.navy900)
            .padding(dimens.pagePad),
        contentAlignment = Alignment.TopStart,
    ) {
        val statusRoom = state?.room
        Row(Modifier.align(Alignment.TopStart).fillMaxWidth(0.66f), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.alpha(0.6f)) { SphMark(dark = true) }
            Spacer(Modifier.width(dimens.dp(14f)))
            if (statusRoom != null) {
                FitText(statusRoom.name, dimens.sp(34f), Color.White.copy(0.82f),
                    Modifier.weight(1f), minSp = dimens.sp(24f), weight = FontWeight.Bold)
            }
        }
        Column(
            Modifier.align(Alignment.Center).fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.alpha(0.9f)) {
                BreathingClock(
                    dimens.sp(140f), Color.White, Color.White, dimens.dp(86f)
                )
            }
            Spacer(Modifier.height(dimens.dp(12f)))
            // The date is taken from JakartaTime.now() when this Text composes, not from a clock
            // state.
            Text(
                text = localizedDateLabel(lang, JakartaTime.now()),
                color = Color.White.copy(alpha = 0.6f),
                fontSize = dimens.sp(24f),
                fontWeight = FontWeight.Medium,
                softWrap = false,
                maxLines = 1,
            )
            Spacer(Modifier.height(dimens.dp(22f)))
            // The status dot fades with the shared pulse, scaled to 55% of it, so it stays dimmer
            // than a dot drawn at the full pulse.
            val pulse = LocalPulse.current
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .height(dimens.dp(10f))
                        .width(dimens.dp(10f))
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = pulse * 0.55f))
                )
                Spacer(Modifier.width(dimens.dp(12f)))
                // Holiday info is passed only when the state is Holiday and is null for every
                // other state. The next opening time always comes from hours.openLabel().
                Text(
                    text = PanelCopy.schoolClosedFor(
                        lang, (state as? PanelUiState.Holiday)?.info, hours.openLabel(),
                    ),
                    color = Color.White.copy(alpha = 0.62f),
                    fontSize = dimens.sp(26f),
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = dimens.sp(2f),
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
        WakeHint(Modifier.align(Alignment.BottomCenter), Color.White.copy(alpha = 0.4f))
    }
}

/** Pagi sebelum jam buka: sapaan pagi dan hitung mundur ke jam buka. */
@Composable
private fun MorningIdle(state: PanelUiState?, hours: SchoolHours) {
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val spec = PanelTheme.colors
    // A single clock reading drives the countdown, the corner time and the date, so all three
    // agree.
    val now by rememberClock()
    // Sisa detik dibulatkan ke atas jadi menit; sisa ≤ 60 detik tampil "segera mulai".
    val nowSec = now.hour * 3600 + now.minute * 60 + now.second
    // remaining is in seconds and clamps at zero once opening time has passed. For example,
    // openMin 420 and a clock of 06:45:30 give 25200 − 24330 = 870 seconds.
    val remaining = (hours.openMin * 60 - nowSec).coerceAtLeast(0)
    // Adding 59 before the integer division rounds up. 870 seconds becomes 15 minutes, 60 becomes
    // 1, and 61 becomes 2.
    val minutesLeft = (remaining + 59) / 60
    val tint = lerp(spec.surface, spec.ok, 0.05f)
    Box(
        Modifier.fillMaxSize().background(tint).padding(dimens.pagePad),
        contentAlignment = Alignment.TopStart,
    ) {
        val thisRoom = state?.room
        Row(Modifier.align(Alignment.TopStart).fillMaxWidth(0.66f), verticalAlignment = Alignment.CenterVertically) {
            SphMark(dark = spec.isDark)
            Spacer(Modifier.width(dimens.dp(14f)))
            if (thisRoom != null) {
                FitText(thisRoom.name, dimens.sp(40f), spec.ink, Modifier.weight(1f),
                    minSp = dimens.sp(26f), weight = FontWeight.Bold)
            }
        }
        Box(Modifier.align(Alignment.TopEnd)) {
            OdometerTime(
                now.hour, now.minute, dimens.sp(64f), spec.ink, dimens.dp(40f)
            )
        }
        Column(
            Modifier.align(Alignment.Center).fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            FitText(
                PanelCopy.morningGreeting(lang), dimens.sp(120f), spec.okInk,
                Modifier.fillMaxWidth(), minSp = dimens.sp(64f),
                weight = FontWeight.Bold, align = TextAlign.Center,
            )
            Spacer(Modifier.height(dimens.dp(14f)))
            // At 60 seconds or less, including zero after opening, the starts-now text replaces
            // the countdown. The countdown therefore only ever shows 2 minutes or more.
            Text(
                text = if (remaining <= 60) PanelCopy.morningStartsNow(lang)
                else PanelCopy.morningCountdown(lang, minutesLeft),
                color = spec.ink, fontSize = dimens.sp(36f), fontWeight = FontWeight.SemiBold,
                softWrap = false, maxLines = 1
            )
            Spacer(Modifier.height(dimens.dp(16f)))
            Text(
                text = localizedDateLabel(lang, now), color = spec.muted,
                fontSize = dimens.sp(22f), fontWeight = FontWeight.Medium,
                softWrap = false, maxLines = 1
            )
            Spacer(Modifier.height(dimens.dp(16f)))
            val pulse = LocalPulse.current
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This dot uses the full pulse as its alpha on the ok colour, matching the
                // ok-tinted background mixed in above.
                Box(
                    Modifier
                        .height(dimens.dp(10f))
                        .width(dimens.dp(10f))
                        .clip(CircleShape)
                        .background(spec.ok.copy(alpha = pulse))
                )
                Spacer(Modifier.width(dimens.dp(12f)))
                Text(
                    text = PanelCopy.morningStatus(lang, hours.openLabel()),
                    color = spec.okInk, fontSize = dimens.sp(22f),
                    fontWeight = FontWeight.SemiBold, letterSpacing = dimens.sp(1f),
                    softWrap = false, maxLines = 1
                )
            }
        }
        WakeHint(Modifier.align(Alignment.BottomCenter), spec.muted)
    }
}

/** Petunjuk sentuh dengan titik berdenyut, dipakai semua mode idle. */
@Composable
private fun WakeHint(modifier: Modifier, color: Color) {
    // Each caller passes its own colour. The dot applies the shared pulse as alpha to that colour,
    // while the label keeps the colour exactly as given.
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val pulse = LocalPulse.current
    Row(modifier.padding(bottom = dimens.dp(8f)), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .height(dimens.dp(8f))
                .width(dimens.dp(8f))
                .clip(CircleShape)
                .background(color.copy(alpha = pulse))
        )
        Spacer(Modifier.width(dimens.dp(10f)))
        Text(
            text = PanelCopy.touchToStart(lang), color = color,
            fontSize = dimens.sp(15f), fontWeight = FontWeight.SemiBold,
            letterSpacing = dimens.sp(1f)
        )
    }
}
