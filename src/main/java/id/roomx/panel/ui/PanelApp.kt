package id.roomx.panel.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import id.roomx.panel.data.PanelRepository
import id.roomx.panel.data.PanelUiState
import id.roomx.panel.data.SchoolHours
import id.roomx.panel.data.ScreenSchedule
import id.roomx.panel.data.screenOnAt
import id.roomx.panel.domain.JakartaTime
import id.roomx.panel.ui.theme.PanelColors
import id.roomx.panel.ui.theme.RoomXPanelTheme
import id.roomx.panel.ui.theme.ThemeMode
import id.roomx.panel.ui.theme.ThemeTemplate
import id.roomx.panel.ui.theme.ThemeTemplates
import id.roomx.panel.ui.theme.isDarkNow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.retryWhen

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
        // Keyed on repository, so the same flow survives recomposition and is rebuilt only when
        // the repository changes. The predicate ignores the cause and attempt count, so retries
        // never stop.
        repository.stream().retryWhen { _, _ -> delay(5_000); true }
    }
    // Null until the first emission, which makes hasAlert and activePanel false and the accent
    // c.ink.
    val uiState by stream.collectAsState(initial = null)
    var themeMode by remember { mutableStateOf(ThemeMode.AUTO) }
    // Minutes since midnight, 0..1439; for example 13:45 gives 13 * 60 + 45 = 825.
    var nowMin by remember { mutableIntStateOf(JakartaTime.now().let { it.hour * 60 + it.minute }) }
    var isoWeekday by remember { mutableIntStateOf(JakartaTime.now().dayOfWeek.value) }
    // Refresh the clock minute and ISO weekday once per second.
    LaunchedEffect(Unit) {
        while (true) {
            // Waiting first is fine because the remembered initial values already hold the current
            // time. Polling every second notices a new minute within one second.
            delay(1_000)
            val now = JakartaTime.now()
            nowMin = now.hour * 60 + now.minute
            isoWeekday = now.dayOfWeek.value
        }
    }

    // A null info or field counts as false, so only an explicit true opens hours.
    val opensHours = (uiState as? PanelUiState.Event)?.info?.opensHours == true ||
        (uiState as? PanelUiState.Available)?.eventOpensHours == true
    val hasAlert = uiState?.alert != null
    val activePanel = uiState is PanelUiState.InUse || uiState is PanelUiState.Exam || opensHours || hasAlert

    val darkNow = isDarkNow(nowMin, themeMode, schoolHours, activePanel)

    // The screen stays on while the schedule allows it, or whenever the panel is active.
    val screenOn = screenOnAt(screenSchedule, isoWeekday, nowMin) || activePanel

    RoomXPanelTheme(darkNow, template) {
        panelAppContent(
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
    // No state has arrived from the stream yet.
    null -> c.ink
}
