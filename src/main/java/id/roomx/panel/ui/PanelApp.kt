/*
 * Builds the room panel's top-level Compose UI from the repository's state stream. PanelApp
 * subscribes to the stream with endless 5 s retries and reads JakartaTime every second. From these
 * it works out whether the panel is active, dark and awake. PanelAppContent either shows a black,
 * zero-brightness sleep screen with a double-tap corner escape, or provides the dimension, pulse
 * and language locals and hands over to PanelAppScreen. PanelAppScreen counts idle seconds to pick
 * an activity tier, switches between the idle screen and the state board, and lays out the
 * banners, fault reporting, theme and language toggles, toast, command overlays and a hidden
 * corner tap target. Theme mode and the clock live in PanelApp and are passed down as mutable
 * holders, so writes from the toggles reach the calculations at the top.
 */
package id.roomx.panel.ui

import android.app.Activity
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import id.roomx.panel.data.Config
import id.roomx.panel.data.FaultCategory
import id.roomx.panel.data.FaultResult
import id.roomx.panel.data.PanelBanner
import id.roomx.panel.data.PanelCommands
import id.roomx.panel.data.PanelRepository
import id.roomx.panel.data.PanelUiState
import id.roomx.panel.data.SchoolHours
import id.roomx.panel.data.ScreenSchedule
import id.roomx.panel.data.panelBannerFor
import id.roomx.panel.data.reportEntryVisible
import id.roomx.panel.data.screenOnAt
import id.roomx.panel.domain.JakartaTime
import id.roomx.panel.ui.components.AccentKeyline
import id.roomx.panel.ui.components.Dot
import id.roomx.panel.ui.components.StatusSpine
import id.roomx.panel.ui.states.AlertBanner
import id.roomx.panel.ui.states.AvailableScreen
import id.roomx.panel.ui.states.EventScreen
import id.roomx.panel.ui.states.ExamScreen
import id.roomx.panel.ui.states.FaultReportEntry
import id.roomx.panel.ui.states.HolidayScreen
import id.roomx.panel.ui.states.InUseScreen
import id.roomx.panel.ui.states.LoadingScreen
import id.roomx.panel.ui.states.MovedBanner
import id.roomx.panel.ui.states.OfflineScreen
import id.roomx.panel.ui.states.SignageScreen
import id.roomx.panel.ui.theme.PanelColors
import id.roomx.panel.ui.theme.PanelTheme
import id.roomx.panel.ui.theme.RoomXPanelTheme
import id.roomx.panel.ui.theme.ThemeMode
import id.roomx.panel.ui.theme.ThemeTemplate
import id.roomx.panel.ui.theme.ThemeTemplates
import id.roomx.panel.ui.theme.isDarkNow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.retryWhen

/**
 * Entry composable. Everything it computes comes from uiState, the per-second clock and its config
 * arguments. idleTimeoutMin, locale, faultPhoto and onMaintenanceEscape pass straight through to
 * the children.
 */
@Composable
fun PanelApp(
    repository: PanelRepository,
    template: ThemeTemplate = ThemeTemplates.navy,
    schoolHours: SchoolHours = SchoolHours.DEFAULT,
    faultPhoto: Boolean = true,
    idleTimeoutMin: Int? = null,
    screenSchedule: ScreenSchedule? = null,
    locale: String = "id",
    onMaintenanceEscape: () -> Unit = {},
) {
    // On any stream failure, wait 5 s and resubscribe so the panel never blanks.
    val stream = remember(repository) {
        // The retryWhen predicate ignores the cause and the attempt count and returns true after
        // the delay, so retries are unbounded. remember(repository) keeps one flow per repository
        // instance, and only a new repository starts a fresh subscription.
        repository.stream().retryWhen { _, _ -> delay(5_000); true }
    }
    // Null until the first emission. Null counts as no alert and not active, and it shows the
    // loading screen further down.
    val uiState by stream.collectAsState(initial = null)
    // Held as state objects so the theme toggle and the idle mode below write and read the same
    // holders that isDarkNow and screenOnAt read here.
    val themeMode = remember { mutableStateOf(ThemeMode.AUTO) }
    // Minute of the day in Jakarta time, from 0 to 1439. At 14:05 it is 14 * 60 + 5 = 845.
    val nowMin = remember { mutableIntStateOf(JakartaTime.now().let { it.hour * 60 + it.minute }) }
    // Weekday number passed to screenOnAt. A plain delegated var is enough here because only the
    // loop below writes it.
    var isoWeekday by remember { mutableIntStateOf(JakartaTime.now().dayOfWeek.value) }
    // Refresh the clock minute and ISO weekday once per second.
    LaunchedEffect(Unit) {
        // Runs as long as PanelApp stays composed and is cancelled with it. With a 1 s delay, a
        // new minute is picked up at most about a second late. Writing an unchanged value does not
        // trigger recomposition, because the int state compares values.
        while (true) {
            delay(1_000)
            val now = JakartaTime.now()
            nowMin.intValue = now.hour * 60 + now.minute
            isoWeekday = now.dayOfWeek.value
        }
    }

    // True only for an Event whose info has opensHours set, or an Available state whose
    // eventOpensHours is set. A null info or any other state gives false.
    val opensHours = (uiState as? PanelUiState.Event)?.info?.opensHours == true ||
        (uiState as? PanelUiState.Available)?.eventOpensHours == true
    val hasAlert = uiState?.alert != null
    // Active means in use, exam, an hours-opening event or any alert. This one flag feeds the
    // dark-mode choice, keeps the screen on and becomes the wake signal for idle tracking.
    val activePanel = uiState is PanelUiState.InUse || uiState is PanelUiState.Exam || opensHours || hasAlert

    // Recomputed on each recomposition, so a toggle write to themeMode or a minute tick changes it
    // at once.
    val darkNow = isDarkNow(nowMin.intValue, themeMode.value, schoolHours, activePanel)

    // The screen stays on while the schedule allows it, or whenever the panel is active.
    val screenOn = screenOnAt(screenSchedule, isoWeekday, nowMin.intValue) || activePanel

    // The theme wraps both the sleep screen and the awake panel, so PanelTheme.colors below
    // already reflects darkNow and the template.
    RoomXPanelTheme(darkNow, template) {
        PanelAppContent(
            screenOn = screenOn, onMaintenanceEscape = onMaintenanceEscape,
            locale = locale, activePanel = activePanel, uiState = uiState,
            idleTimeoutMin = idleTimeoutMin, schoolHours = schoolHours, hasAlert = hasAlert,
            themeMode = themeMode, nowMin = nowMin, repository = repository, faultPhoto = faultPhoto, darkNow = darkNow,
        )
    }
}

/** Accent colour for the given panel state. */
private fun accentFor(state: PanelUiState?, c: PanelColors): Color = when (state) {
    is PanelUiState.InUse -> c.bad
    is PanelUiState.Exam -> c.eskul
    is PanelUiState.Signage -> c.brand
    is PanelUiState.Available -> c.ok
    is PanelUiState.Holiday -> c.brand
    is PanelUiState.Event -> c.brand
    is PanelUiState.Offline -> c.muted
    // Null, before the first state arrives, uses the ink colour.
    null -> c.ink
}

// Root composable of the panel app: a black blank screen while asleep, the main panel otherwise.
@Composable
private fun PanelAppContent(
    screenOn: Boolean,
    onMaintenanceEscape: () -> Unit,
    locale: String,
    activePanel: Boolean,
    uiState: PanelUiState?,
    idleTimeoutMin: Int?,
    schoolHours: SchoolHours,
    hasAlert: Boolean,
    themeMode: MutableState<ThemeMode>,
    nowMin: MutableIntState,
    repository: PanelRepository,
    faultPhoto: Boolean,
    darkNow: Boolean,
) {
    // Passed down as a State object so children read the latest state without this State being
    // replaced on each recomposition.
    val latestUiState = rememberUpdatedState(uiState)

    // While asleep, only this black box is composed and the function returns early. The whole
    // awake tree leaves composition, including the language holder and PanelAppScreen's toast,
    // idle counter and report cooldowns, and it starts fresh on the next wake. themeMode and the
    // clock live in PanelApp and survive sleep.
    if (!screenOn) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            val context = LocalContext.current
            // Dim the screen fully while the panel sleeps.
            DisposableEffect(Unit) {
                // Null when the context is not an Activity. Brightness is then left alone, but the
                // null window is still handed to the restorer.
                val window = (context as? Activity)?.window
                if (window != null) {
                    // The attributes object is changed and then assigned back to
                    // window.attributes, which is the step that applies a window attribute change.
                    val params = window.attributes
                    params.screenBrightness = 0f
                    window.attributes = params
                }
                // DisposableEffect needs a result whose dispose runs when this sleep box leaves
                // composition, that is, when screenOn turns true again. Keyed on Unit, the effect
                // runs once per sleep period.
                ScreenBrightnessRestorer(window)
            }
            val isSwitchOn = remember { mutableStateOf(false) }

            LaunchedEffect(isSwitchOn.value) {
                delay(1800)
                isSwitchOn.value = false
            }

            // Hidden touch area in the top-left corner that wakes the panel.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .size(96.dp)
                    .pointerInput(Unit) {
                        // Only a double tap inside the 96 dp corner calls onMaintenanceEscape.
                        // Single taps anywhere on the black screen do nothing.
                        detectTapGestures(
                            onDoubleTap = {
                                isSwitchOn.value = false
                                onMaintenanceEscape()
                            },
                        )
                    },
            )
        }
        return
    }

    // Read inside the theme set up by PanelApp, then passed explicitly to PanelAppScreen.
    val colors = PanelTheme.colors
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Keyed on the measured size, so dimensions are rebuilt only when the available area
        // changes, not on every recomposition.
        val dimens = remember(maxWidth, maxHeight) {
            PanelDimens.from(maxWidth.value, maxHeight.value)
        }
        // The pulse holders are read through .value when the locals are provided below, so each
        // pulse change recomposes the provider with the new value.
        val pulse = rememberPulse()
        val pulseProgress = rememberPulseProgress()
        // Seeded from the locale on entering the awake branch; a new config locale while awake is
        // written into the same holder, so the toggle's lambdas keep working on it.
        val language = remember { mutableStateOf(langFromLocale(locale)) }
        // Re-runs only when locale changes. A choice made with the toggle stays until the config
        // locale changes or the panel sleeps.
        LaunchedEffect(locale) { language.value = langFromLocale(locale) }

        // Children reach dimensions, pulse and language through these locals. PanelAppScreen also
        // gets the language holder itself, so the toggle can write to it.
        CompositionLocalProvider(
            LocalDimens provides dimens,
            LocalPulse provides pulse.value,
            LocalPulseProgress provides pulseProgress.value,
            LocalLanguage provides language.value,
        ) {
            Surface(modifier = Modifier.fillMaxSize(), color = colors.surface) {
                // uiState goes down as the updated State holder, while wakeSignal and keepAwake
                // are the plain activePanel and hasAlert flags.
                PanelAppScreen(
                    wakeSignal = activePanel,
                    uiState = latestUiState,
                    deepIdleOverride = idleTimeoutMin,
                    hours = schoolHours,
                    keepAwake = hasAlert,
                    colors = colors,
                    language = language,
                    themeMode = themeMode,
                    clock = nowMin,
                    onMaintenanceEscape = onMaintenanceEscape,
                    dimens = dimens,
                    repository = repository,
                    faultPhoto = faultPhoto,
                    darkNow = darkNow,
                )
            }
        }
    }
}

// Panel screen body: idle tracking effects, the background wash, the banners,
// the idle switch, the bottom controls and the hidden corner tap target.
@Composable
private fun PanelAppScreen(
    wakeSignal: Boolean,
    uiState: State<PanelUiState?>,
    deepIdleOverride: Int?,
    hours: SchoolHours,
    keepAwake: Boolean,
    colors: PanelColors,
    language: MutableState<UiLanguage>,
    themeMode: MutableState<ThemeMode>,
    clock: MutableIntState,
    onMaintenanceEscape: () -> Unit,
    dimens: PanelDimens,
    repository: PanelRepository,
    faultPhoto: Boolean,
    darkNow: Boolean,
) {
    // Null means no toast. BottomToast animates in whenever this holds text.
    val toast = remember { mutableStateOf<String?>(null) }
    // Keyed on the toast text, so each new text cancels the running effect and starts it again.
    ToastAutoClear(toast)
    // Per-category cooldown: the time each category was last reported from this panel.
    val lastReportedAt = remember { mutableStateMapOf<FaultCategory, Long>() }
    // Idle time in seconds, shared by the counter, the wake effects, the pointer watcher and the
    // toggle callbacks. Every tier and night decision below is derived from it.
    val idleSeconds = remember { mutableIntStateOf(0) }
    IdleCounter(idleSeconds)
    IdleForceLight(wakeSignal, idleSeconds)
    // Restarts only when the alert changes. The effect reads uiState itself, so it always sees the
    // latest state.
    IdleAlertWake(uiState, idleSeconds)
    // The deep-idle threshold depends on the fake-data flag and the configured override. tierFor
    // compares the current idle seconds against it on each recomposition.
    val deepIdleSeconds = deepIdleSeconds(Config.USE_FAKE_DATA, deepIdleOverride)
    val tier = tierFor(idleSeconds.intValue, deepIdleSeconds)
    DeepIdleReset(tier, language, themeMode)
    val context = LocalContext.current
    // Night mode only applies once deep idle is reached and the panel is not kept awake.
    val nightIdle =
        tier == ActivityTier.DEEP_IDLE && idleModeFor(uiState.value, clock.intValue, hours) == IdleMode.NIGHT && !keepAwake
    // nightIdle is true only while all three conditions hold. An alert arriving during deep idle
    // turns it false, even though the tier stays DEEP_IDLE.
    IdleBrightness(context, nightIdle)
    val accent = accentFor(uiState.value, colors)
    ScreenStateReport(uiState)
    // Dark themes use the flat surface2. Light themes move the surface 8 % of the way toward the
    // state accent, so a free room tints slightly toward ok and an in-use room toward bad.
    val washTarget = if (colors.isDark) colors.surface2 else lerp(colors.surface, accent, 0.08f)
    // A state change animates the wash over 600 ms instead of switching it at once.
    val wash by animateColorAsState(
        washTarget,
        tween(600),
        label = "wash"
    )
    // pointerInput keyed on Unit starts the idle watcher's input loop once and does not restart it
    // on recomposition. That first handler stays valid because idleSeconds is the same remembered
    // holder.
    Column(
        modifier = Modifier.fillMaxSize().background(wash).pointerInput(Unit, IdleWatchHandler(idleSeconds)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Banners sit above the weighted board box, outside the idle switch, so they also stay
        // visible in deep idle.
        val banner = panelBannerFor(uiState.value)
        when (banner) {
            is PanelBanner.Alert -> AlertBanner(banner.alert, language.value)
            is PanelBanner.Moved -> MovedBanner(banner.moved, language.value)
            // Null shows no banner.
            null -> {}
        }
        // weight(1f, fill = true) gives this box all the height left after the banner, so a banner
        // pushes the board down instead of covering it.
        Box(
            modifier = Modifier.weight(1.0f, true).fillMaxWidth()
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // Same weighting one level in: the board takes whatever height the bottom control
                // row does not use.
                Box(
                    modifier = Modifier.weight(1.0f, true).fillMaxWidth()
                ) {
                    // Keyed on a boolean, so only crossing into or out of deep idle crossfades.
                    // Other tier changes on the same side of that line do not animate here.
                    AnimatedContent(
                        targetState = tier == ActivityTier.DEEP_IDLE,
                        transitionSpec = {
                            fadeIn(tween(600)) togetherWith fadeOut(tween(600))
                        },
                        label = "idleSwitch",
                        content = { deep ->
                            IdleSwitchBody(
                                hours,
                                uiState,
                                clock,
                                accent,
                                dimens,
                                repository,
                                deep
                            )
                        }
                    )
                }
                // In deep idle the control row is removed, and the board's weighted box grows to
                // the full height.
                if (tier != ActivityTier.DEEP_IDLE) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(
                            dimens.pagePad,
                            dimens.dp(12.0f),
                            dimens.pagePad,
                            dimens.pagePad
                        ),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Bottom
                    ) {
                        // Read once into a local, so the null check smart-casts and the same state
                        // serves both the visibility check and the entry.
                        val current = uiState.value
                        if (current != null && reportEntryVisible(current)) {
                            val openFaults = current.openFaults
                            // Remembered per repository and per state object, so each new state
                            // from the stream builds a new reporter bound to that state.
                            val onReport: suspend (FaultCategory, ByteArray?, String) -> FaultResult =
                                remember(repository, current) { FaultReporter(repository, current) }
                            // No key is needed because toast is a remembered holder.
                            val onFaultText = remember {
                                { text: String -> toast.value = text }
                            }
                            // The cooldown map is the remembered one from above. It persists
                            // across state changes while awake and resets only when this tree is
                            // rebuilt.
                            FaultReportEntry(
                                lastReportedAt,
                                faultPhoto,
                                openFaults,
                                onReport,
                                onFaultText
                            )
                        } else {
                            // With SpaceBetween a lone child would sit at the start, so this empty
                            // spacer takes the first slot and keeps the utility controls at the
                            // right end.
                            Spacer(modifier = Modifier)
                        }
                        // The remembered lambdas capture only holders, so they keep writing to the
                        // current language and theme holders. Each write also passes idleSeconds
                        // to wakeIdle.
                        UtilityControls(
                            language.value,
                            remember {
                                { code: UiLanguage ->
                                    language.value = code
                                    wakeIdle(idleSeconds)
                                }
                            },
                            darkNow,
                            themeMode.value,
                            remember {
                                { themeChoice: ThemeMode ->
                                    themeMode.value = themeChoice
                                    wakeIdle(idleSeconds)
                                }
                            }
                        )
                    }
                }
            }
            // The spine is drawn over the board and is hidden in deep idle along with the
            // controls.
            if (tier != ActivityTier.DEEP_IDLE) {
                StatusSpine(accent)
            }
            // The toast and command overlay come after the board in this Box, so they draw above
            // it.
            BottomToast(toast.value)
            CommandOverlay(language.value)
            // Part of the awake tree, so it starts disarmed again after every sleep.
            val escapeArmed = remember { mutableStateOf(false) }
            // Restarts every time escapeArmed flips.
            LaunchedEffect(escapeArmed.value, EscapeDisarmTimer(escapeArmed))
            // Keyed on Unit, the handler passed here on first composition keeps running. It holds
            // the escape, language and toast holders rather than their values.
            val tapTarget = Modifier.align(Alignment.TopStart).size(96.dp).pointerInput(
                Unit,
                TapEscapeHandler(
                    onMaintenanceEscape,
                    escapeArmed,
                    language,
                    toast
                )
            )
            // Drawn last in the Box so this 96dp top-left square sits above the toast, the
            // command overlay and the spine, and gets taps in that corner first.
            Box(modifier = tapTarget)
        }
    }
}

/**
 * Body of the idle switch: the deep-idle screen, or the room board for the current state under
 * a thin top keyline in the accent colour.
 */
@Composable
private fun IdleSwitchBody(
    hours: SchoolHours,
    uiState: State<PanelUiState?>,
    clock: MutableIntState,
    accent: Color,
    dimens: PanelDimens,
    repository: PanelRepository,
    deep: Boolean,
) {
    // Read once per recomposition of this body. AnimatedContent below takes this snapshot as its
    // target.
    val state = uiState.value
    if (deep) {
        // The clock minute and opening hours go to the idle screen so its
        // persona follows the time of day.
        IdleScreen(state, clock.intValue, hours)
    } else Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The keyline sits outside the padded box, so it spans the full width above the board.
        AccentKeyline(accent)
        // AnimatedContent inside uses transitionKey as contentKey. Two states with the same key
        // replace each other in place with no crossfade. Only a key change runs the 380 ms fade
        // with a scale up from 99 %, and a null state gives a null key for the loading screen.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(dimens.pagePad),
            contentAlignment = Alignment.TopStart,
        ) {
            // Crossfade between full-screen panel content whenever the
            // state's transition key changes.
            AnimatedContent(
                targetState = state,
                transitionSpec = {
                    (fadeIn(tween(380)) + scaleIn(tween(380), initialScale = 0.99f)) togetherWith
                        fadeOut(tween(380))
                },
                label = "panelState",
                contentKey = { it?.transitionKey },
            ) { screenState ->
                when (screenState) {
                    is PanelUiState.Available -> AvailableScreen(screenState)
                    // The finder on the in-use board loads the free rooms from the
                    // repository.
                    is PanelUiState.InUse ->
                        InUseScreen(screenState, remember(repository) { AvailabilityLoader(repository) })
                    is PanelUiState.Exam -> ExamScreen(screenState)
                    is PanelUiState.Signage ->
                        SignageScreen(screenState, hours)
                    is PanelUiState.Holiday -> HolidayScreen(screenState)
                    is PanelUiState.Event -> EventScreen(screenState)
                    is PanelUiState.Offline -> OfflineScreen(screenState)
                    // No state yet: loading screen.
                    null -> LoadingScreen()
                }
            }
        }
    }
}

/**
 * Full-screen overlays for panel commands: identify (a branded frame and banner, cleared after
 * 4.5 s) and message (the text on a dimmed backdrop, cleared after 30 s).
 */
@Composable
private fun CommandOverlay(language: UiLanguage) {
    val dimens = LocalDimens.current
    val colors = PanelTheme.colors
    // Both are StateFlows: collectAsState needs no initial value, and they are written through
    // .value. The overlays therefore start from their current values.
    val identify by PanelCommands.identify.collectAsState()
    val message by PanelCommands.message.collectAsState()

    // The panel times these overlays out locally.
    LaunchedEffect(identify) {
        // Setting the flag to true starts a 4.5 s countdown that writes false. If it is cleared
        // sooner, the effect restarts and does nothing. Setting it true again restarts the
        // countdown from zero.
        if (identify) { delay(4_500L); PanelCommands.identify.value = false }
    }
    LaunchedEffect(message) {
        // A different message within the 30 s restarts the countdown for the new text. Setting the
        // same text again emits nothing from the StateFlow, so the countdown does not restart.
        if (message != null) { delay(30_000L); PanelCommands.message.value = null }
    }

    // The identify frame is a 20-unit brand border around the whole screen with a centred banner.
    if (identify) {
        Box(
            modifier = Modifier.fillMaxSize().border(BorderStroke(dimens.dp(20f), colors.brand)),
            contentAlignment = Alignment.Center,
        ) {
            Surface(shape = RoundedCornerShape(dimens.rLg), color = colors.brand) {
                Text(
                    "📍 " + PanelCopy.identifyThisPanel(language),
                    modifier = Modifier.padding(horizontal = dimens.dp(44f), vertical = dimens.dp(26f)),
                    color = Color.White, fontSize = dimens.sp(34f), fontWeight = FontWeight.Bold,
                )
            }
        }
    }
    // Composed after the identify frame, so when both are active the message and its backdrop
    // cover it. The 0xCC alpha makes the backdrop about 80 % opaque black.
    message?.let {
        Box(modifier = Modifier.fillMaxSize().background(Color(0xCC000000)), contentAlignment = Alignment.Center) {
            Surface(shape = RoundedCornerShape(dimens.rLg), color = colors.navy900) {
                Text(
                    it,
                    modifier = Modifier.padding(horizontal = dimens.dp(48f), vertical = dimens.dp(40f)),
                    color = Color.White, fontSize = dimens.sp(30f), fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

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
        // Theme toggle first, then the language toggle, with an 8-unit gap.
        ThemeToggle(dark = dark, mode = themeMode, onModeChange = onThemeModeChange)
        Spacer(Modifier.width(dimens.dp(8f)))
        LanguageToggle(language = language, onLanguageChange = onLanguageChange)
    }
}

@Composable
private fun ThemeToggle(dark: Boolean, mode: ThemeMode, onModeChange: (ThemeMode) -> Unit) {
    // Tapping the option that is already shown falls back to AUTO; otherwise the explicit mode is chosen.
    fun pick(wantDark: Boolean) {
        // Worked cases with dark shown: tapping dark under DARK gives AUTO, tapping dark under
        // AUTO keeps AUTO, and tapping light gives LIGHT. onModeChange is called in every case,
        // even when the mode does not change.
        val sameAsShown = dark == wantDark
        var next = mode
        if (sameAsShown && mode != ThemeMode.AUTO) {
            next = ThemeMode.AUTO
        } else if (!sameAsShown) {
            next = if (wantDark) ThemeMode.DARK else ThemeMode.LIGHT
        }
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
        // isSelected follows the theme being shown, not the stored mode, so under AUTO the option
        // matching the current time is highlighted.
        ThemeOption("☀", PanelCopy.appearanceLight(language), isSelected = !dark) {
            pick(false)
        }
        Spacer(Modifier.width(dimens.dp(2f)))
        ThemeOption("☾", PanelCopy.appearanceDark(language), isSelected = dark) {
            pick(true)
        }
    }
}

/** Selectable theme option showing a glyph, announced to accessibility as a button with [label]. */
@Composable
private fun ThemeOption(glyph: String, label: String, isSelected: Boolean, onClick: () -> Unit) {
    val d = LocalDimens.current
    val c = PanelTheme.colors
    // Selected options get the navy fill with white text, and unselected ones are transparent with
    // muted text.
    val background = if (isSelected) c.navy900 else Color.Transparent
    val foreground = if (isSelected) Color.White else c.muted
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(d.rSm))
            .background(background)
            .clickableScale(onClick)
            .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
            .padding(horizontal = d.dp(10f), vertical = d.dp(6f))
            .semantics {
                // The glyph alone carries no readable text, so accessibility gets the label, the
                // button role and the selected flag.
                contentDescription = label
                role = Role.Button
                selected = isSelected
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(glyph, color = foreground, fontSize = d.sp(15f), fontWeight = FontWeight.Bold)
    }
}

/** Small drawn globe glyph. */
@Composable
private fun GlobeGlyph(sizeDp: Float, color: Color) {
    val d = LocalDimens.current
    Canvas(Modifier.size(d.dp(sizeDp))) {
        // For a canvas side s, the stroke is 0.08s and the radius is 0.5s − 0.08s = 0.42s. The
        // stroke, centred on the circle, reaches out to 0.46s and stays inside the canvas.
        val stroke = size.minDimension * 0.08f
        val c = center
        val radius = size.minDimension / 2f - stroke
        val drawStroke = Stroke(width = stroke)
        drawCircle(color, radius = radius, center = c, style = drawStroke)
        // Equator: a horizontal line across the full diameter, at 85 % of the outline's stroke
        // width.
        drawLine(
            color,
            start = Offset(c.x - radius, c.y),
            end = Offset(c.x + radius, c.y),
            strokeWidth = stroke * 0.85f,
        )
        // Meridian: an oval half the circle's width and its full height. Its left edge sits at c.x
        // − r/2, so it is centred on the globe.
        drawOval(
            color,
            topLeft = Offset(c.x - radius * 0.5f, c.y - radius),
            size = androidx.compose.ui.geometry.Size(radius, radius * 2f),
            style = drawStroke,
        )
    }
}

/** Toggle EN ↔ ID. */
@Composable
private fun LanguageToggle(language: UiLanguage, onLanguageChange: (UiLanguage) -> Unit) {
    val d = LocalDimens.current
    val c = PanelTheme.colors
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(d.rSm))
            .background(c.surface2)
            .border(1.dp, c.border, RoundedCornerShape(d.rSm))
            .padding(start = d.dp(8f), top = d.dp(3f), end = d.dp(3f), bottom = d.dp(3f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Ikon kecil sebelum pilihan bahasa.
        GlobeGlyph(14f, c.muted)
        Spacer(Modifier.width(d.dp(6f)))
        // Tapping the language that is already selected still calls onLanguageChange with that
        // same value.
        LanguageOption(
            label = "EN",
            selected = (language == UiLanguage.EN),
            onClick = { onLanguageChange(UiLanguage.EN) },
        )
        Spacer(Modifier.width(d.dp(2f)))
        LanguageOption(
            label = "ID",
            selected = (language == UiLanguage.ID),
            onClick = { onLanguageChange(UiLanguage.ID) },
        )
    }
}

@Composable
private fun LanguageOption(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val d = LocalDimens.current
    val c = PanelTheme.colors
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(d.rSm))
            .background(if (selected) c.navy900 else Color.Transparent)
            .clickableScale(onClick)
            .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp) // touch target ≥48dp
            .padding(horizontal = d.dp(10f), vertical = d.dp(6f)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) Color.White else c.muted,
            fontSize = d.sp(13f),
            fontWeight = FontWeight.Bold,
            letterSpacing = d.sp(0.5f),
        )
    }
}

// Toast pinned to the bottom of the screen; a null text hides it with an animation.
@Composable
private fun BottomToast(text: String?) {
    val dimens = LocalDimens.current
    val colors = PanelTheme.colors

    // Keyed on the text: a new text slides and fades in over the old one, and null switches to
    // empty content, which slides the old toast out. The slide lambdas get the content height, so
    // it / 8 gives an offset of an eighth of the screen height, for example 100 px on an 800 px
    // screen.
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
            // fillMaxSize with bottom padding and Bottom arrangement pins the pill 48 units above
            // the bottom edge, centred horizontally.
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
                    // The dot uses the okOnNavy colour at size 12, ahead of the text.
                    Dot(colors.okOnNavy, 12f)
                    Spacer(Modifier.width(dimens.dp(14f)))
                    Text(text = label, color = Color.White, fontSize = dimens.sp(26f), fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

