package id.roomx.panel.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import id.roomx.panel.data.PanelRepository
import id.roomx.panel.data.PanelUiState
import id.roomx.panel.ui.components.AccentKeyline
import id.roomx.panel.ui.states.AvailableScreen
import id.roomx.panel.ui.states.EventScreen
import id.roomx.panel.ui.states.ExamScreen
import id.roomx.panel.ui.states.HolidayScreen
import id.roomx.panel.ui.states.InUseScreen
import id.roomx.panel.ui.states.LoadingScreen
import id.roomx.panel.ui.states.OfflineScreen
import id.roomx.panel.ui.states.SignageScreen
import id.roomx.panel.ui.theme.ThemeMode

@Composable
fun PanelApp(repository: PanelRepository, statusBarHeight: Dp = 0.dp) {
    // Only the exact string "1" counts as finished setup. If the read throws, the failure is
    // treated as not set up, so the setup screen shows.
    var setupDone by remember { mutableStateOf(runCatching { repository.getString("setup_done") == "1" }.getOrDefault(false)) }
    // Language and theme chosen on the setup screen, kept in memory.
    var language by remember { mutableStateOf(PanelDefaults.language) }
    var themeMode by remember { mutableStateOf(PanelDefaults.theme) }
    // The setup screen edits the local language and theme state directly. PanelDefaults is written
    // only when the user presses start.
    if (!setupDone) {
        SetupScreen(
            language = language,
            onLanguageChange = { language = it },
            themeMode = themeMode,
            onThemeChange = { themeMode = it },
            onStart = { chosenLang, chosenTheme ->
                // Keep the chosen values in memory and start displaying.
                PanelDefaults.language = chosenLang
                PanelDefaults.theme = chosenTheme
                setupDone = true
            },
        )
        // Nothing below is composed until setup finishes, so the repository state is not collected
        // while the setup screen is up.
        return
    }

    // Panel state from the repository; offline until the first update arrives.
    val state by repository.observeState().collectAsStateWithLifecycle(
        initialValue = PanelUiState.Offline(
            roomCode = repository.getRoomCode(),
            trackInfo = "",
            statusMessage = "",
        ),
    )
    // The hours are read from whichever state is current and shared by the idle and signage
    // screens.
    val hours = state.hours
    // The sheet starts open only when PanelDefaults.settingsEnabled is set. Nothing in this
    // function sets it back to true after it is dismissed.
    var showSettings by remember { mutableStateOf(PanelDefaults.settingsEnabled) }

    // Material scheme and brand colours follow the chosen theme.
    val dark = themeMode == ThemeMode.DARK
    // Both schemes use the amber accent as primary. Only the neutral surfaces and text colours
    // switch with the theme.
    val scheme = if (dark) {
        darkColorScheme(
            primary = AccentAmber, onPrimary = Color(0xFF0F172A),
            background = Night, onBackground = Color(0xFFE6EDF6),
            surface = Night, onSurface = Color(0xFFE6EDF6),
            surfaceVariant = NightCard, onSurfaceVariant = Color(0xFF9FB0C2),
            outline = Color(0xFF2A3441), outlineVariant = Color(0xFF2A3441),
        )
    } else {
        lightColorScheme(
            primary = AccentAmber, onPrimary = Color(0xFF0F172A),
            background = SurfaceLight, onBackground = Color(0xFF0F172A),
            surface = SurfaceLight, onSurface = Color(0xFF0F172A),
            surfaceVariant = Color(0xFFEEF1F5), onSurfaceVariant = Color(0xFF64748B),
            outline = Color(0xFFD8DDE6), outlineVariant = Color(0xFFD8DDE6),
        )
    }
    // Theme-specific ink and surface colours for the panel's own components. onPrimary is the same
    // dark ink in both themes because it always sits on amber.
    val brand = PanelBrand(
        primary = if (dark) AccentAmber else AccentAmber,
        amberBright = AccentAmberBright,
        ink = if (dark) Color(0xFFE6EDF6) else Color(0xFF0F172A),
        inkSoft = if (dark) Color(0xFF9FB0C2) else Color(0xFF475569),
        inkMuted = if (dark) Color(0xFF9FB0C2) else Color(0xFF64748B),
        surface = if (dark) Color(0xFF121A24) else SurfaceLight,
        surfaceElev = if (dark) NightCard else Color.White,
        onPrimary = Color(0xFF06080C),
    )

    // Counts taps on the panel; also handed to the idle screen.
    var interactionTick by remember { mutableIntStateOf(0) }

    // The outermost wrapper, so layout direction follows the chosen language for everything
    // inside, including the settings sheet.
    AppRtlLayout(language) {
        CompositionLocalProvider(
            LocalStrings provides stringsFor(language),
            LocalPanelBrand provides brand,
        ) {
            PanelMaterialTheme(scheme = scheme, statusBarHeight = statusBarHeight) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background)
                        // Any tap on the panel counts as activity.
                        .pointerInput(Unit) {
                            // Because the key is Unit, the tap detector is installed once and not
                            // restarted on recomposition. It writes straight to the remembered
                            // counter.
                            detectTapGestures(onTap = { interactionTick++ })
                        },
                ) {
                    PanelTheme {
                        // Idle counter; every settings-sheet callback resets it via wake().
                        var idleTicks by remember { mutableIntStateOf(0) }
                        fun wake() {
                            idleTicks = 0
                        }
                        val dimens = LocalPanelDimens.current
                        // Thin top keyline in the status colour, or a hairline otherwise.
                        val keyline = (state as? PanelUiState.Available)
                            ?.status?.let { StatusColors(it).keyline(statusColor(it)) }
                            ?: MaterialTheme.colorScheme.outlineVariant
                        // The dimmed view appears only when the state is Available and its
                        // brightness is exactly "dim". Every other state, including Offline and
                        // loading, keeps the normal layout. Both directions fade over 420 ms.
                        AnimatedContent(
                            targetState = (state as? PanelUiState.Available)?.brightness == "dim",
                            transitionSpec = {
                                fadeIn(tween(420)) togetherWith fadeOut(tween(420))
                            },
                            label = "dim",
                            modifier = Modifier.fillMaxSize(),
                        ) { idle ->
                        if (idle) {
                            // The tap counter and opening hours go to the idle screen so it can
                            // react to taps while dimmed.
                            IdleScreen(state, interactionTick, hours)
                        } else Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // The keyline sits above the padded area, so it spans the full width
                            // with no page padding.
                            AccentKeyline(keyline)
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
                                        is PanelUiState.InUse ->
                                            InUseScreen(screenState) { repository.refresh() }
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
                        // The sheet is placed after the animated content in the same container, so
                        // it draws over both the idle and normal views. Language and theme changes
                        // reset the idle counter, but dismissing the sheet does not.
                        if (showSettings) SettingsSheet(
                            language = language,
                            onLanguageChange = {
                                wake()
                                language = it
                            },
                            themeMode = themeMode,
                            onThemeChange = {
                                wake()
                                themeMode = it
                            },
                            onDismiss = { showSettings = false },
                        )
                    }
                }
            }
        }
    }
}
