/*
 * Checks RoomXApiRepository against the stub: how served schedules and notices map to
 * PanelUiState, ETag revalidation, poke-triggered refetches, offline fallback to the schedule
 * cache, fault reports and the availability list. The repo helper pairs a new device for every
 * repository it builds, and board takes the first state its stream emits. Room state is set up
 * through newRoom and admin PUTs before the repository is asked.
 */
package id.roomx.panel.data

import android.content.Context
import id.roomx.panel.TestServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The repository: the schedule board, offline, fault reports, availability. */
@RunWith(RobolectricTestRunner::class)
class RoomXApiRepositoryTest {
    /**
     * One preferences file for all rooms; ScheduleCache separates entries by the room id it is
     * given.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("roomx_schedule_cache", Context.MODE_PRIVATE)

    /** The repository PanelRoot builds for a device paired to [roomId]. */
    private fun repo(roomId: String, cache: ScheduleCache? = null, baseUrl: String? = null, pollMs: Long = 15_000): RoomXApiRepository {
        val (id, token) = pairDevice(roomId)
        val room = RoomInfo(roomId, "Ruang $roomId", "Gedung A", "")
        return RoomXApiRepository(room, baseUrl ?: Config.API_BASE_URL, pollMs = pollMs, cache = cache, deviceId = id, deviceToken = token)
    }

    /**
     * Only the first emission: one fetch and its mapping, or the offline fallback.
     */
    private fun board(repo: RoomXApiRepository): PanelUiState = runBlocking { withTimeout(15_000) { repo.stream().first() } }

    private fun board(roomId: String) = board(repo(roomId))

    private fun put(roomId: String, notice: String, body: JSONObject) = TestServer.admin("PUT", "/rooms/$roomId/$notice", body)

    @Test
    fun mapsEachScheduleStateTheServerServes() {
        TestServer.stub
        val free = board(newRoom()) as PanelUiState.Available
        assertEquals(Freshness.LIVE, free.freshness)
        // A room with no entries is available with no upcoming class.
        assertEquals(null, free.soonMinutes)

        val soon = board(newRoom(entry(10, 60, "Matematika"))) as PanelUiState.Available
        // The class starts 10 minutes after the entry was built; the range allows for whole-minute
        // truncation and time passing before the fetch.
        assertTrue("soonMinutes ${soon.soonMinutes}", soon.soonMinutes in 8..10)
        assertEquals("Matematika", soon.next?.title)

        val physics = entry(-5, 40, "Fisika")
        val inUse = board(newRoom(physics)) as PanelUiState.InUse
        // The end time is shown exactly as the timetable wrote it.
        assertEquals(physics.getString("end"), inUse.untilTime)
        assertEquals("Fisika", inUse.schedule.single { it.current }.title)

        val exam = board(newRoom(entry(-5, 40, "UTS Kimia", "exam"))) as PanelUiState.Exam
        assertEquals("UTS Kimia", exam.examLabel)

        val holidayRoom = newRoom(entry(-5, 40, "Fisika"))
        put(holidayRoom, "holiday", JSONObject().put("name", "Hari Guru"))
        // The holiday wins over the class that would otherwise hold the room.
        assertEquals("Hari Guru", (board(holidayRoom) as PanelUiState.Holiday).info.name)

        val eventRoom = newRoom()
        put(eventRoom, "event", JSONObject().put("name", "Pentas Seni"))
        assertEquals("Pentas Seni", (board(eventRoom) as PanelUiState.Event).info.name)
        // An org-wide event leaves the room available and shows only as a banner.
        put(eventRoom, "event", JSONObject().put("name", "Hari Olahraga").put("scope", "org"))
        assertEquals("Hari Olahraga", (board(eventRoom) as PanelUiState.Available).eventBanner)

        val noticed = newRoom()
        put(noticed, "alert", JSONObject().put("title", "Gempa").put("message", "Keluar gedung").put("minutes", 5))
        put(noticed, "moved", JSONObject().put("toRoomId", "R-102"))
        val banners = board(noticed)
        assertEquals("Gempa", banners.alert?.titleEn)
        // The alert title comes back as titleEn, and the moved notice's room id resolves to the
        // stub room's name.
        assertEquals("Ruang 102", banners.moved?.toRoomName)
    }

    @Test
    fun notModifiedKeepsTheCachedScheduleUntilTheServerChanges() {
        val roomId = newRoom()
        val cache = ScheduleCache(prefs, roomId)
        val repo = repo(roomId, cache)
        assertTrue(board(repo) is PanelUiState.Available)
        // Mark the cached body: only a 304 answer, which re-maps the cached copy, can show the mark.
        val cached = cache.load()!!
        assertNotNull(cached.etag)
        // The edited body keeps its ETag, so the next request revalidates it.
        cache.save(cached.copy(body = JSONObject(cached.body).put("holiday", JSONObject().put("name", "dari cache")).toString()))
        assertEquals("dari cache", (board(repo) as PanelUiState.Holiday).info.name)
        put(roomId, "holiday", JSONObject().put("name", "Libur Nasional"))
        // Once the server's content changes the ETag no longer matches and the new body replaces
        // the cached one.
        assertEquals("Libur Nasional", (board(repo) as PanelUiState.Holiday).info.name)
    }

    @Test
    fun pokeRefetchesAtOnce() {
        val roomId = newRoom()
        // A 60 s poll interval means a second state within 5 s can only come from the poke.
        val repo = repo(roomId, pollMs = 60_000)
        // UNLIMITED so the collector's send never suspends while the test waits.
        val states = Channel<PanelUiState>(Channel.UNLIMITED)
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch { repo.stream().collect { states.send(it) } }
        try {
            runBlocking {
                assertTrue(withTimeout(15_000) { states.receive() } is PanelUiState.Available)
                put(roomId, "holiday", JSONObject().put("name", "Libur"))
                PanelTelemetry.poke()
                assertTrue(withTimeout(5_000) { states.receive() } is PanelUiState.Holiday)
            }
        } finally {
            // Cancelling the scope stops the endless stream collector started above.
            scope.cancel()
        }
    }

    @Test
    fun offlinePaintsTheCachedScheduleStaleOrTheOfflineState() {
        val roomId = newRoom(entry(-5, 40, "Fisika"))
        val cache = ScheduleCache(prefs, roomId)
        // This online fetch fills the cache the offline repositories below read.
        assertTrue(board(repo(roomId, cache)) is PanelUiState.InUse)
        val dead = deadBaseUrl()
        val stale = board(repo(roomId, cache, dead))
        assertTrue("$stale", stale is PanelUiState.InUse)
        assertFalse(stale.freshness.online)
        // The stale label comes from the time the cache was filled, formatted by staleAgoLabel.
        assertEquals(staleAgoLabel(cache.load()!!.fetchedAtMs), stale.freshness.agoLabel)
        assertTrue(stale.freshness.agoLabel.matches(Regex("terakhir \\d\\d:\\d\\d")))
        // No cache for the room and no server leaves only the Offline state.
        assertTrue(board(repo(roomId, ScheduleCache(prefs, "other-room"), dead)) is PanelUiState.Offline)
    }

    @Test
    fun reportsFaultsWithAndWithoutPhoto() = runBlocking {
        val roomId = newRoom()
        val (id, token) = pairDevice(roomId)
        val repo = RoomXApiRepository(RoomInfo(roomId, roomId, "", ""), deviceId = id, deviceToken = token)
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte())
        // Arguments are category, note, photo bytes and a key; a photo is reported as attached
        // only when bytes are given.
        assertEquals(FaultResult.Ok(photoAttached = true), repo.reportFault(FaultCategory.AC, "panas", jpeg, "k-1"))
        assertEquals(FaultResult.Ok(photoAttached = false), repo.reportFault(FaultCategory.PROJECTOR))
        val faults = stubRecords("faults", id)
        // Categories reach the stub in lower case, in the order reported.
        assertEquals(listOf("ac", "projector"), faults.map { it.getString("category") })
        assertEquals("panas", faults[0].getString("note"))
        assertTrue(faults[0].getString("photoUrl").contains("/admin/photos/"))
        // The board counts both open faults for the room.
        assertEquals(2, board(repo).openFaults?.count)
        // The server's cooldown for a category, a rejected token, and a device without a room.
        assertEquals(FaultResult.RateLimited, repo.reportFault(FaultCategory.AC))
        val stranger = RoomXApiRepository(RoomInfo(roomId, roomId, "", ""), deviceId = id, deviceToken = "bad")
        assertEquals(FaultResult.Forbidden, stranger.reportFault(FaultCategory.OTHER))
        TestServer.admin("PUT", "/devices/$id/config", JSONObject().put("roomId", JSONObject.NULL))
        // Clearing the device's room on the server makes later reports NotBound.
        assertEquals(FaultResult.NotBound, repo.reportFault(FaultCategory.OTHER))
    }

    @Test
    fun availabilityListsRoomsWithTheirState() = runBlocking {
        val busy = newRoom(entry(-5, 40, "Fisika"))
        // The list covers all rooms on the stub, not only the device's own.
        val rooms = repo(newRoom()).availability()!!
        val r = rooms.single { it.roomId == busy }
        assertEquals("Ruang $busy", r.name)
        assertEquals("inuse", r.state)
        assertFalse(r.isFree)
        assertTrue(rooms.single { it.roomId == "R-102" }.isFree)
    }
}
