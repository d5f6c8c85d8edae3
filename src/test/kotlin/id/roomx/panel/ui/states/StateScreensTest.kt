/*
 * Renders each state screen on its own and checks the literal texts it shows. States come from two
 * sources: stubState, which maps stub data through RoomXApiRepository after the test sets the
 * room, holiday, event, alert or move through admin calls, and FakePanelRepository's demo cycle
 * for the states the stub cannot produce. English is the default language, and PanelCopy supplies
 * copy that takes arguments.
 */
package id.roomx.panel.ui.states

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.onAllNodesWithText
import id.roomx.panel.TestServer
import id.roomx.panel.data.FakePanelRepository
import id.roomx.panel.data.PanelUiState
import id.roomx.panel.data.RoomInfo
import id.roomx.panel.data.SchoolHours
import id.roomx.panel.domain.JakartaTime
import id.roomx.panel.ui.PanelCopy
import id.roomx.panel.ui.UiLanguage.EN
import id.roomx.panel.ui.UiLanguage.ID
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Each state screen shows what its state carries, as the repositories map it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class StateScreensTest : StatesComposeTest() {
    /** FakePanelRepository's cycle: available, in use, exam, holiday, event, signage (the stub has no attendance, seats or slides). */
    private val fake: List<PanelUiState> by lazy {
        // runTest skips the fake's delays in virtual time, and take(6) ends an otherwise endless
        // stream; as a lazy field it is only built in tests that read it.
        var states = emptyList<PanelUiState>()
        runTest { states = FakePanelRepository().stream().take(6).toList() }
        states
    }

    /**
     * An ISO timestamp with offset, [minutes] after the stub's now.
     */
    private fun isoIn(minutes: Long) = TestServer.now().plusMinutes(minutes).toOffsetDateTime().toString()

    @Test
    fun availableShowsFreeNoteSoonBadgeAndNextClass() {
        // Capped at 1430 so the class end, start+8, stays at or before 1438 (23:58) on the same
        // day.
        val start = (nowMin() + 5).coerceAtMost(1430)
        // The cast fails the test if the mapped state is not Available.
        val s = stubState(stubRoom("ST-AV", "Lab Bahasa", listOf(start, start + 8, "Fisika 9C", "class"))) as PanelUiState.Available
        val soon = s.soonMinutes!!
        // 4 or 5, depending on whether a minute boundary passed between nowMin and the
        // repository's mapping.
        assertTrue("soon in $soon", soon in 4..5)
        show { AvailableScreen(s) }
        seen("Lab Bahasa", "Available", "Free now · class starts in $soon minutes", PanelCopy.soonBadge(EN, soon),
            "NEXT · ${hm(start)}", "Fisika 9C", "LIVE")
    }

    @Test
    fun inUseShowsUntilAttendanceAndInsideCount() {
        val s = fake[1] as PanelUiState.InUse
        // The second argument is a lambda that returns null.
        show { InUseScreen(s) { null } }
        compose.waitForIdle()
        // Attendance and seat figures come from the fake's in-use state.
        seen("In Use", "Until ${s.untilTime}", "28", " / 30", "2 absent · 1 late", "26 inside", "Find another room")
    }

    @Test
    fun examShowsSubjectPaperTimesSupervisorAndSeats() {
        val s = fake[2] as PanelUiState.Exam
        show { ExamScreen(s) }
        seen("Exam", PanelCopy.quietBanner(EN), PanelCopy.demoText(EN, "Kimia · Kelas 8B"),
            PanelCopy.demoText(EN, "Kertas 1 — Teori"), s.info.waktu, "Supervisor: Mr. Tan & Ms. Sari · 30 peserta",
            "12", "Budi S.", "04", "Rizki W.")
    }

    @Test
    fun holidayShowsNameAndUntil() {
        val room = stubRoom("ST-HOL", "Ruang Seni")
        // An end date far ahead keeps the holiday active; it is shown as "7 Jul".
        TestServer.admin("PUT", "/rooms/ST-HOL/holiday", JSONObject().put("name", "Libur Semester").put("until", "2099-07-07"))
        val s = stubState(room) as PanelUiState.Holiday
        show { HolidayScreen(s) }
        seen("Holiday", "Libur Semester", PanelCopy.holidayUntil(EN, "7 Jul"), "No classes today")
    }

    @Test
    fun eventShowsNameUntilAndFreeNow() {
        val room = stubRoom("ST-EV", "Aula")
        val ends = isoIn(120)
        // The event ends 120 minutes from now, shown as hours and minutes by JakartaTime.isoToHm.
        TestServer.admin("PUT", "/rooms/ST-EV/event", JSONObject().put("name", "Pameran Sains").put("endsAt", ends).put("scope", "room"))
        val s = stubState(room) as PanelUiState.Event
        show { EventScreen(s) }
        seen("Event", "Pameran Sains", "Until ${JakartaTime.isoToHm(ends)}", "Free right now")
    }

    @Test
    fun offlineShowsLastKnownAndHelp() {
        // A room the server doesn't know: every schedule source fails and there is no cache.
        val s = stubState(RoomInfo("ST-GONE", "Ruang Hilang", "", "")) as PanelUiState.Offline
        show { OfflineScreen(s) }
        seen("Ruang Hilang", "Not Connected", "Reconnecting to server", "Terakhir: —", PanelCopy.offlineHelp(EN), "OFFLINE")
    }

    @Test
    fun signageTurnsItsSlides() {
        val s = fake[5] as PanelUiState.Signage
        // Uses SchoolHours.DEFAULT.
        show { SignageScreen(s, SchoolHours.DEFAULT) }
        seen("Pengumuman Ujian Akhir Semester", "LIVE", "13:00 · Kelas 9C — Fisika", PanelCopy.signageFooter(EN))
        // 9 s on the test clock turns to the next slide, and the first slide's title leaves the
        // tree.
        compose.mainClock.advanceTimeBy(9_000)
        seen("Juara 1 Olimpiade Sains Provinsi")
        assertTrue(compose.onAllNodesWithText("Pengumuman Ujian Akhir Semester").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun loadingShowsTheTag() {
        show { LoadingScreen() }
        seen("RoomX · Room Panel")
    }

    @Test
    fun bannersShowAlertAndMoveInTheChosenLanguage() {
        val room = stubRoom("ST-BAN", "Ruang Musik")
        val until = isoIn(90)
        // The title has both English and Indonesian, but the message has English only.
        TestServer.admin("PUT", "/rooms/ST-BAN/alert", JSONObject().put("tier", "announcement")
            .put("title", JSONObject().put("en", "Fire drill").put("id", "Latihan kebakaran"))
            .put("message", JSONObject().put("en", "Meet at the field")))
        TestServer.admin("PUT", "/rooms/ST-BAN/moved", JSONObject().put("title", "Kelas 9C").put("toRoomId", "R-102").put("until", until))
        val s = stubState(room)
        // Set before showing, so both banners first render in Indonesian.
        lang.value = ID
        show { Column { AlertBanner(s.alert!!, lang.value); MovedBanner(s.moved!!, lang.value) } }
        // Indonesian where given, English where the Indonesian is absent.
        seen("PENGUMUMAN", "Latihan kebakaran", "Meet at the field", "PINDAH RUANGAN", "Kelas 9C pindah ke Ruang 102",
            "Sampai ${JakartaTime.isoToHm(until)}")
        // LocalLanguage and the banners read lang.value, so switching back recomposes them in
        // English.
        lang.value = EN
        compose.waitForIdle()
        seen("NOTICE", "Fire drill", "Meet at the field", "Kelas 9C moved to Ruang 102")
        assertEquals(0, compose.onAllNodesWithText("Latihan kebakaran").fetchSemanticsNodes().size)
    }
}
