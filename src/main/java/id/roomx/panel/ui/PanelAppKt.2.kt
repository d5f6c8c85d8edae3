package id.roomx.panel.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import id.roomx.panel.data.Config
import id.roomx.panel.data.PanelBanner
import id.roomx.panel.data.PanelRepository
import id.roomx.panel.data.PanelUiState
import id.roomx.panel.data.SchoolHours
import id.roomx.panel.data.panelBannerFor
import id.roomx.panel.data.reportEntryVisible
import id.roomx.panel.ui.components.StatusSpine
import id.roomx.panel.ui.states.AlertBanner
import id.roomx.panel.ui.states.FaultReportEntry
import id.roomx.panel.ui.states.MovedBanner
import id.roomx.panel.ui.theme.PanelColors
import id.roomx.panel.ui.theme.ThemeMode
import kotlin.NoWhenBranchMatchedException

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
    onTap: () -> Unit,
    dimens: PanelDimens,
    repository: PanelRepository,
    showFaults: Boolean,
    showUtilities: Boolean,
) {
    val greeting = remember { mutableStateOf<String?>(null) }
    // Keyed on the greeting text, so each new text cancels the running effect and starts it again.
    LaunchedEffect(greeting.value) { greetingEffect(greeting) }
    val peek = remember { mutableStateMapOf<String?, Boolean?>() }
    val idleSeconds = remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) { sessionTickEffect(idleSeconds) }
    LaunchedEffect(wakeSignal) { activeEffect(wakeSignal, idleSeconds) }
    val expiresAtIso = uiState.value?.alert?.expiresAtIso
    // Restarts only when the alert expiry changes. The effect reads uiState itself, so it always
    // sees the latest state.
    LaunchedEffect(expiresAtIso) { expiryEffect(uiState, idleSeconds) }
    val deepIdleSeconds = deepIdleSeconds(Config.USE_FAKE_DATA, deepIdleOverride)
    val tier = tierFor(idleSeconds.intValue, deepIdleSeconds)
    LaunchedEffect(tier) { tierEffect(tier, language, themeMode) }
    val context = LocalContext.current
    // Night mode only applies once deep idle is reached and the panel is not kept awake.
    val nightIdle =
        tier == ActivityTier.DEEP_IDLE && idleModeFor(uiState.value, clock.intValue, hours) == IdleMode.NIGHT && !keepAwake
    // Runs again on every change of nightIdle, in both directions.
    LaunchedEffect(nightIdle) { nightEffect(context, nightIdle) }
    val accent = accentFor(uiState.value, colors)
    val transitionKey = uiState.value?.transitionKey
    LaunchedEffect(transitionKey) { transitionEffect(uiState) }
    // Dark themes use surface2 as is. Light themes blend 8% of the accent into surface (92%
    // surface, 8% accent), so the tint follows the accent.
    val washTarget = if (colors.isDark) colors.surface2 else lerp(colors.surface, accent, 0.08f)
    val wash by animateColorAsState(
        washTarget,
        tween(600),
        label = "wash"
    )
    val modifier = Modifier.fillMaxSize().background(wash)
    // Keyed on Unit so the handler is not restarted on recomposition. idleSeconds is a remembered
    // holder, so the same instance stays valid.
    Column(
        modifier = modifier.pointerInput(Unit) { sessionPointer(idleSeconds) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val banner = panelBannerFor(uiState.value)
        if (banner is PanelBanner.Alert) {
            AlertBanner(banner.alert, language.value)
        } else if (banner is PanelBanner.Moved) {
            MovedBanner(banner.moved, language.value)
        } else if (banner != null) {
            // Alert and Moved are the only banners drawn. Null shows no banner, and any other
            // non-null type throws.
            throw NoWhenBranchMatchedException()
        }
        Box(
            modifier = Modifier.weight(1.0f, true).fillMaxWidth()
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                Box(
                    modifier = Modifier.weight(1.0f, true).fillMaxWidth()
                ) {
                    // The target is a boolean, so only crossing into or out of deep idle
                    // cross-fades. Changes between other tiers keep the same content.
                    AnimatedContent(
                        targetState = tier == ActivityTier.DEEP_IDLE,
                        transitionSpec = {
                            fadeIn(tween(600)) `togetherWith` fadeOut(tween(600))
                        },
                        label = "idleSwitch",
                        content = { deep ->
                            animatedContentBody(
                                hours,
                                uiState,
                                clock,
                                accent,
                                dimens,
                                repository,
                                this@AnimatedContent,
                                deep
                            )
                        }
                    )
                }
                // Bottom controls are left out entirely during deep idle.
                if (tier != ActivityTier.DEEP_IDLE) {
                    val modifier2 =
                        Modifier.fillMaxWidth().padding(
                            dimens.pagePad,
                            dimens.dp(12.0f),
                            dimens.pagePad,
                            dimens.pagePad
                        )
                    Row(
                        modifier = modifier2,
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Bottom
                    ) {
                        if (reportEntryVisible(uiState.value)) {
                            val current = uiState.value
                            val openFaults = current?.openFaults
                            // Keyed on repository and current so a report always goes out with the
                            // state shown when it was sent, not the state from an earlier
                            // composition.
                            val onReport: suspend (String, String, String) -> Unit = remember(repository, current) {
                                { category, location, note ->
                                    reportFault(
                                        repository,
                                        current,
                                        category,
                                        location,
                                        note
                                    )
                                }
                            }
                            // No key is needed because greeting is a remembered holder.
                            val onFaultText = remember {
                                { text: String -> greeting.value = text }
                            }
                            FaultReportEntry(
                                peek,
                                showFaults,
                                openFaults,
                                onReport,
                                onFaultText
                            )
                        } else {
                            // Keeps the SpaceBetween row with two children, so the utility
                            // controls stay at the end even when the report entry is hidden.
                            Spacer(modifier = Modifier)
                        }
                        // These lambdas are remembered without keys. This is safe because
                        // language, idleSeconds and themeMode are remembered holders that keep the
                        // same instance across recompositions.
                        UtilityControls(
                            language.value,
                            remember {
                                { code: UiLanguage ->
                                    onLanguageChanged(
                                        language,
                                        idleSeconds,
                                        code
                                    )
                                }
                            },
                            showUtilities,
                            themeMode.value,
                            remember {
                                { themeChoice: ThemeMode ->
                                    onThemeChanged(
                                        themeMode,
                                        idleSeconds,
                                        themeChoice
                                    )
                                }
                            }
                        )
                    }
                }
            }
            // Placed after the Column so the spine draws over the content.
            if (tier != ActivityTier.DEEP_IDLE) {
                StatusSpine(accent)
            }
            TapGreeting(greeting.value)
            CommandOverlay(language.value)
            val visible = remember { mutableStateOf(false) }
            // Restarts every time visible flips.
            LaunchedEffect(visible.value) { tapEffect(visible) }
            val tapTarget = Modifier.align(Alignment.TopStart).size(96.dp).pointerInput(Unit) {
                overlayPointer(
                    onTap,
                    visible,
                    language,
                    greeting
                )
            }
            // Drawn last in the Box so this 96dp top-left square sits above the greeting, the
            // command overlay and the spine, and gets taps in that corner first.
            Box(modifier = tapTarget)
        }
    }
}
