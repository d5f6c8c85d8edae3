/*
 * Tests the free-room finder and the booking QR. pairedRoom provisions a device and reads its
 * config back through ProvisioningClient, so RoomInfo.bookingUrl is exactly what the panel would
 * get, and decode turns the module matrix from rememberBookingQr back into text with ZXing for an
 * exact URL comparison. One test runs the whole PanelApp on a room with an alert and a full day;
 * another feeds RoomFinderCard through a channel to step through loading, failed and empty; the
 * last checks how the link is built and the enlarge and close toggle.
 */
package id.roomx.panel.ui.states

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.Decoder
import id.roomx.panel.TestServer
import id.roomx.panel.data.PanelRepository
import id.roomx.panel.data.PanelUiState
import id.roomx.panel.data.ProvisioningClient
import id.roomx.panel.data.RoomAvailability
import id.roomx.panel.data.RoomInfo
import id.roomx.panel.data.RoomXApiRepository
import id.roomx.panel.ui.AvailabilityLoader
import id.roomx.panel.ui.PanelApp
import id.roomx.panel.ui.PanelCopy
import id.roomx.panel.ui.UiLanguage.EN
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The free-room finder over repository.availability() and the booking QR. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class FinderAndQrTest : StatesComposeTest() {
    /** Pairs a device to [roomId] with [bookingUrl] in its config; the room as the panel builds it from the config. */
    private fun pairedRoom(roomId: String, bookingUrl: String): Pair<RoomInfo, RoomXApiRepository> {
        // Claims a fresh device for the room; its token is needed both to read its config and for
        // the repository.
        val (id, token) = pairDevice(roomId)
        TestServer.admin("PUT", "/devices/$id/config", JSONObject().put("bookingUrl", bookingUrl))
        // The config comes back through the same client and mapping the panel uses, bookingUrl
        // included.
        val room = ProvisioningClient(TestServer.stub.baseUrl()).fetchConfig(id, token).toRoomInfo()
        return room to RoomXApiRepository(room, TestServer.stub.baseUrl(), deviceId = id, deviceToken = token)
    }

    /**
     * The matrix is indexed [y][x], so row y, column x sets bit (x, y); ZXing's qrcode Decoder
     * reads the bare module grid, so no quiet zone is added.
     */
    private fun decode(m: Array<BooleanArray>): String =
        Decoder().decode(BitMatrix(m.size).apply { m.forEachIndexed { y, row -> row.forEachIndexed { x, b -> if (b) set(x, y) } } }).text

    @Test
    fun finderOpensFromTheInUseBoardUnderAnAlertAndListsTheFreeRoomsWithTheirQr() {
        // Minutes since midnight on the stub's clock, so schedule entries line up with the
        // server's time.
        val now = nowMin()
        stubRoom("FD-FREE", "Free Lab")
        // Starts in 10 minutes, so the room is free now and listed with the soon label for 10.
        stubRoom("FD-SOON", "Soon Lab", listOf(now + 10, now + 19, "Kelas", "class"))
        // Began 5 minutes ago and still runs, so the room is in use and must not be listed.
        stubRoom("FD-BUSY", "Busy Lab", listOf(now - 5, now + 19, "Kelas", "class"))
        // A full day: the schedule strip shows its most rows.
        stubRoom("FD-HOME", "Home Lab", *(0..5).map { listOf(now - 5 + it * 25, now + 19 + it * 25, "Kelas $it", "class") }.toTypedArray())
        // An alert on the home room makes the banner show together with the finder button.
        TestServer.admin("PUT", "/rooms/FD-HOME/alert", JSONObject().put("title", "Evakuasi").put("message", "Ikuti petugas"))
        val (room, repo) = pairedRoom("FD-HOME", "https://book.example/r")
        var qr: Array<BooleanArray>? = null
        // The board as PanelApp lays it out on the panel's own screen, banner and bottom row included.
        compose.setContent {
            PanelApp(repo, locale = "en")
            // Computed in the same composition from the same bookingUrl and room id that the
            // finder uses for Free Lab.
            qr = rememberBookingQr(room.bookingUrl, "FD-FREE")
        }
        // PanelApp loads over the network, so the first check waits.
        waitSeen(PanelCopy.findRoom(EN))
        seen("Evakuasi", PanelCopy.attendanceTitle(EN))
        compose.onNodeWithText(PanelCopy.findRoom(EN)).assertIsDisplayed().performClick()
        // The list scrolls only when it is longer than the sheet.
        val scrolls = { compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
        fun reach(room: String) {
            // performScrollToNode throws when no child matches, and seen throws when the text is
            // absent, so either branch fails for a missing room.
            if (scrolls()) compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(room)) else seen(room)
        }
        // Loading is done once either a scrollable list or the Free Lab row exists.
        compose.waitUntil(30_000) { scrolls() || compose.onAllNodesWithText("Free Lab").fetchSemanticsNodes().isNotEmpty() }
        reach("Soon Lab")
        seen(PanelCopy.roomSoon(EN, 10))
        reach("Free Lab")
        // Any failure from reach counts, whichever branch ran.
        assertThrows(Throwable::class.java) { reach("Busy Lab") }

        compose.onNodeWithText("Free Lab").performClick()
        seen(PanelCopy.finderRoomBody(EN), PanelCopy.qrCloseHint(EN))
        // The room id is appended to the booking link as a roomId query parameter.
        assertEquals("https://book.example/r?roomId=FD-FREE", decode(qr!!))
    }

    @Test
    fun finderShowsLoadingFailedAndEmpty() {
        // A rendezvous channel: each send waits until the finder calls availability(), so the test
        // decides which answer each load gets; null stands for a failed load.
        val answers = Channel<List<RoomAvailability>?>()
        // Only availability matters here; stream emits nothing.
        val repo = object : PanelRepository {
            override fun stream() = emptyFlow<PanelUiState>()
            override suspend fun availability() = answers.receive()
        }
        show { RoomFinderCard(RoomInfo("r1", "Lab", "", ""), AvailabilityLoader(repo)) }
        compose.onNodeWithText(PanelCopy.findRoom(EN)).performClick()
        waitSeen(PanelCopy.finderLoading(EN))
        runBlocking { answers.send(null) }
        waitSeen(PanelCopy.finderFailed(EN))
        // Clicking the failure text retries, which calls availability() again and shows loading.
        compose.onNodeWithText(PanelCopy.finderFailed(EN)).performClick()
        waitSeen(PanelCopy.finderLoading(EN))
        // Only rooms in use: none is free.
        runBlocking { answers.send(listOf(RoomAvailability("r9", "Kelas 9", "A", "1", 30, "class", "inuse", 20))) }
        waitSeen(PanelCopy.finderEmpty(EN))
    }

    @Test
    fun bookingQrHoldsTheBookingLinkAndEnlarges() {
        stubRoom("QR-1", "Ruang QR")
        // A link that already has a query and a fragment.
        val (room, _) = pairedRoom("QR-1", "https://book.example/rooms?src=panel#top")
        var qr: Array<BooleanArray>? = null
        show {
            qr = rememberBookingQr(room.bookingUrl, room.id)
            BookingQrCard(room, PanelCopy.bookingBody(EN))
        }
        // roomId joins the existing query with & and goes before the #top fragment.
        assertEquals("https://book.example/rooms?src=panel&roomId=QR-1#top", decode(qr!!))
        // The card's only clickable node opens the enlarged QR.
        compose.onNode(hasClickAction()).performClick()
        seen(PanelCopy.qrCloseHint(EN))
        compose.onNodeWithText(PanelCopy.qrCloseHint(EN)).performClick()
        // Waits for the close to finish recomposing before checking that the hint is gone.
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodesWithText(PanelCopy.qrCloseHint(EN)).fetchSemanticsNodes().size)
    }
}
