/*
 * Renders PanelApp and PanelRoot in Robolectric on a fixed 1280x800 screen and checks theme,
 * language, idle, screen schedule and demo behaviour. Time is fully controlled: the compose clock
 * advances only through advance(), and the panel's wall clock is frozen through
 * ClockSkew.frozenDeviceNowMs, so tests move between times of day by calling clockAt and then
 * advancing. tearDown clears the frozen clock and the demo property so later tests see real time
 * and real data.
 */
package id.roomx.panel.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import id.roomx.panel.data.ClockSkew
import id.roomx.panel.data.Freshness
import id.roomx.panel.data.HolidayInfo
import id.roomx.panel.data.PanelRepository
import id.roomx.panel.data.PanelUiState
import id.roomx.panel.data.RoomInfo
import id.roomx.panel.data.SchoolHours
import id.roomx.panel.data.ScreenSchedule
import id.roomx.panel.domain.JakartaTime
import id.roomx.panel.ui.theme.PanelColors
import id.roomx.panel.ui.theme.PanelTheme
import id.roomx.panel.ui.theme.RoomXPanelTheme
import id.roomx.panel.ui.theme.ThemeMode
import id.roomx.panel.ui.theme.ThemeTemplates
import id.roomx.panel.ui.theme.isDarkNow
import kotlinx.coroutines.flow.flowOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The compose rule launches androidx.activity.ComponentActivity, which the manifest doesn't declare. */
class RegisterComponentActivity : ExternalResource() {
    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}

/**
 * PanelApp (and PanelRoot in demo mode) as the panel joins them, on the compose rule's clock: the
 * idle count, the minute clock and the demo cycle all run on delays that advanceTimeBy moves.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class PanelAppTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * The outer rule registers the activity before the compose rule launches it; reversed, the
     * launch would find no such activity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(compose)

    private val holiday = PanelUiState.Holiday(
        RoomInfo("R-9", "Ruang 9", "Gedung A", "Lantai 1"), Freshness.LIVE, HolidayInfo("Libur", null), emptyList(),
    )
    /**
     * Emits one holiday state and completes, so the board never changes on its own.
     */
    private val repository = object : PanelRepository { override fun stream() = flowOf<PanelUiState>(holiday) }

    @Before fun setUp() {
        // With auto-advance off, delays run only when advance moves the clock.
        compose.mainClock.autoAdvance = false
        ClockSkew.reset()
    }

    @After fun tearDown() {
        ClockSkew.frozenDeviceNowMs = null
        System.clearProperty("roomx.useFakeData")
    }

    /** Freezes the panel's clock at [hour]:[minute] Jakarta time, today. */
    private fun clockAt(hour: Int, minute: Int) {
        // Seconds are zeroed so the minute boundary is exact.
        ClockSkew.frozenDeviceNowMs = JakartaTime.now().withHour(hour).withMinute(minute).withSecond(0).toInstant().toEpochMilli()
    }

    /**
     * 1.5 s is enough for one pass of the minute clock and recomposition.
     */
    private fun advance(ms: Long = 1_500) = compose.mainClock.advanceTimeBy(ms)

    @Test
    fun themeGivesTheTemplatesDarkOrLightPaletteAndUnknownIdsFallBackToNavy() {
        val seen = mutableListOf<PanelColors>()
        compose.setContent {
            val template = ThemeTemplates.byId("no-such-theme")
            // 20*60 is 20:00 and 10*60 is 10:00; an unknown id and a null id both fall back to
            // navy.
            RoomXPanelTheme(isDarkNow(20 * 60, ThemeMode.AUTO, SchoolHours.DEFAULT), template) { seen += PanelTheme.colors }
            RoomXPanelTheme(isDarkNow(10 * 60, ThemeMode.AUTO, SchoolHours.DEFAULT), ThemeTemplates.byId(null)) { seen += PanelTheme.colors }
        }
        advance(100)
        // Only the first two are checked, since recomposition may append more.
        assertEquals(listOf(ThemeTemplates.navy.dark, ThemeTemplates.navy.light), seen.take(2))
    }

    @Test
    fun themeTurnsDarkAtClosingAndTheToggleOverridesIt() {
        clockAt(16, 59)
        compose.setContent { PanelApp(repository, locale = "en") }
        advance()
        compose.onNodeWithContentDescription("Light appearance").assertIsSelected()
        // The test expects the switch to dark between 16:59 and 17:00 under the default hours.
        clockAt(17, 0)
        advance()
        compose.onNodeWithContentDescription("Dark appearance").assertIsSelected()
        // The toggle overrides the clock-based choice until it is pressed again.
        compose.onNodeWithContentDescription("Light appearance").performClick()
        advance()
        compose.onNodeWithContentDescription("Light appearance").assertIsSelected()
    }

    @Test
    fun languageFollowsTheConfigLocaleLiveAndTheToggle() {
        clockAt(10, 0)
        val locale = mutableStateOf("id")
        compose.setContent { PanelApp(repository, locale = locale.value) }
        advance()
        compose.onNodeWithText("Tidak ada kelas hari ini").assertExists()
        // Changing the parameter relabels the board without a restart.
        locale.value = "en"
        advance()
        compose.onNodeWithText("No classes today").assertExists()
        // The toggle takes precedence over the config locale.
        compose.onNodeWithText("ID").performClick()
        advance()
        compose.onNodeWithText("Tidak ada kelas hari ini").assertExists()
    }

    @Test
    fun deepIdleShowsTheIdleScreenAndATouchBringsTheBoardBackInEnglish() {
        clockAt(20, 0)
        compose.setContent { PanelApp(repository, locale = "id", idleTimeoutMin = 1) }
        // A one-minute timeout: the board is still there at 59 s and gone by 61 s.
        advance(59_000)
        compose.onNodeWithText("ID").assertExists()
        advance(2_000)
        compose.onNodeWithText("ID").assertDoesNotExist()
        compose.onNodeWithText("Touch to start").assertExists()
        // The touch brings the board back in English, even though the configured locale is "id".
        compose.onRoot().performTouchInput { down(center); up() }
        advance()
        compose.onNodeWithText("Touch to start").assertDoesNotExist()
        compose.onNodeWithText("No classes today").assertExists()
    }

    @Test
    fun outsideTheScreenScheduleTheScreenIsBlackAndDimmed() {
        clockAt(20, 0)
        val window = compose.activity.window
        compose.setContent {
            PanelApp(repository, locale = "en", screenSchedule = ScreenSchedule("06:00", "18:00", (1..7).toSet()))
        }
        advance()
        compose.onNodeWithText("No classes today").assertDoesNotExist()
        // 0 turns the backlight fully down outside the 06:00 to 18:00 window.
        assertEquals(0f, window.attributes.screenBrightness)
        clockAt(7, 0)
        advance()
        compose.onNodeWithText("No classes today").assertExists()
        // -1 is WindowManager's BRIGHTNESS_OVERRIDE_NONE, handing brightness back to the system.
        assertEquals(-1f, window.attributes.screenBrightness)
    }

    @Test
    fun demoDataCyclesTheBoardThroughTheFakeStates() {
        // Read by PanelRoot; cleared in tearDown so other tests use the real repository.
        System.setProperty("roomx.useFakeData", "true")
        compose.setContent { PanelRoot() }
        advance()
        compose.onNodeWithText("Tersedia").assertExists()
        // Each demo state holds for 8 s before the next.
        advance(8_000)
        compose.onNodeWithText("Terpakai").assertExists()
        advance(8_000)
        compose.onNodeWithText("Ujian").assertExists()
    }
}
