package id.roomx.panel.ui

import android.app.Activity
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import id.roomx.panel.data.PanelRepository
import id.roomx.panel.ui.theme.PanelTheme
import kotlinx.coroutines.delay

// Root composable of the panel app: a black blank screen while asleep, the main panel otherwise.
@Composable
fun PanelApp(
    ui: PanelUiState,
    locale: String,
    showHeader: Boolean,
    repository: PanelRepository,
    isCompact: Boolean,
    isAnimated: Boolean,
    onRequestUnlock: () -> Unit,
) {
    val isAwake = ui.isAwake
    // Passed down as a State object so children read the latest page without this State being
    // replaced on each recomposition.
    val selectedPage = rememberUpdatedState(ui.selectedPage)
    val selectedIndex = ui.selectedIndex
    val hours = ui.schoolHours
    // Remembered before the sleep branch so the dialog flag and tap count persist while the panel
    // sleeps.
    val showLogoutDialog = remember { mutableStateOf(false) }
    val logoutTapCount = remember { mutableIntStateOf(0) }

    if (!isAwake) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            val context = LocalContext.current
            // Dim the screen fully while the panel sleeps.
            DisposableEffect(Unit) {
                // If the context is not an Activity, brightness is left unchanged.
                val window = (context as? Activity)?.window
                if (window != null) {
                    // The attributes must be assigned back to the window for the new brightness to
                    // apply.
                    val params = window.attributes
                    params.screenBrightness = 0f
                    window.attributes = params
                }
                // Runs when the panel wakes and this branch leaves composition, handing brightness
                // back to the system setting.
                onDispose {
                    if (window != null) {
                        val restored = window.attributes
                        restored.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                        window.attributes = restored
                    }
                }
            }
            val isSwitchOn = remember { mutableStateOf(false) }

            // Restarts on every change of the switch, including the first composition, and clears
            // it after 1.8 s.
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
                        // Only a double tap wakes the panel, so single touches on the dark screen
                        // do nothing.
                        detectTapGestures(
                            onDoubleTap = {
                                isSwitchOn.value = false
                                onRequestUnlock()
                            },
                        )
                    },
            )
        }
        return
    }

    val colors = PanelTheme.colors
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Dimensions are recomputed only when the available size changes.
        val dimens = remember(maxWidth, maxHeight) {
            PanelDimens.from(maxWidth, maxHeight)
        }
        val pulse = rememberPulse()
        val pulseProgress = rememberPulseProgress()
        val isLoading = !ui.isLoaded
        // Seeded from the locale on entering the awake branch only; a new locale while awake is
        // not picked up until the panel sleeps and wakes again.
        val language = remember { mutableStateOf(langFromLocale(locale)) }

        CompositionLocalProvider(
            LocalDimens provides dimens,
            LocalPulse provides pulse.value,
            LocalPulseProgress provides pulseProgress.value,
            LocalLanguage provides language.value,
        ) {
            Surface(modifier = Modifier.fillMaxSize(), color = colors.surface) {
                PanelAppMainContent(
                    showHeader = showHeader,
                    selectedPage = selectedPage,
                    selectedIndex = selectedIndex,
                    schoolHours = hours,
                    isLoading = isLoading,
                    colors = colors,
                    language = language,
                    showLogoutDialog = showLogoutDialog,
                    logoutTapCount = logoutTapCount,
                    onRequestUnlock = onRequestUnlock,
                    dimens = dimens,
                    repository = repository,
                    isCompact = isCompact,
                    isAnimated = isAnimated,
                )
            }
        }
    }
}
