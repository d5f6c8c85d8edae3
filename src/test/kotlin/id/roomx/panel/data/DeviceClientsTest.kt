/*
 * Exercises each device-side client against the stub, one freshly paired device per test. Most
 * tests queue or publish something through an admin call, drive the client under test, then read
 * the stub's records back with stubRecords to check what arrived. Persistent caches are checked by
 * building a second instance over the same SharedPreferences file. ClockSkew is a shared
 * singleton, so the test that feeds it resets it afterwards.
 */
package id.roomx.panel.data

import android.app.Activity
import android.content.Context
import id.roomx.panel.TestServer
import id.roomx.panel.waitFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.RoomXStubServer
import java.time.Instant
import kotlin.math.abs

/** The device clients: live events, commands, heartbeat, screenshot, signage, update. */
@RunWith(RobolectricTestRunner::class)
class DeviceClientsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The same name always opens the same preferences file, which is how a new cache instance sees
     * what an earlier one wrote.
     */
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)
    private lateinit var room: String
    private lateinit var id: String
    private lateinit var token: String

    /**
     * JUnit builds a new instance per test, so each test gets its own room, device and token.
     */
    @Before fun setUp() {
        room = newRoom()
        pairDevice(room).let { id = it.first; token = it.second }
    }

    @Test
    fun liveEventsReachTheCollectorAndItsOwnFailureReachesTheCaller() = runBlocking {
        // A first connect gets only new events, so commands are issued until the collector has one.
        val issuing = launch(Dispatchers.IO) {
            // Runs on Dispatchers.IO so these blocking admin calls don't stall the collector on
            // runBlocking's thread.
            while (true) {
                TestServer.admin("POST", "/devices/$id/commands", JSONObject().put("type", "identify"))
                delay(500)
            }
        }
        // The collector's own exception must come out of eventsWithReconnect unchanged; a timeout
        // or a failed cast would leave a different message and fail the check below.
        val failure = runCatching {
            withTimeout(30_000) {
                SseClient().eventsWithReconnect(id, token).collect {
                    assertEquals("identify", (it as PanelEvent.CommandIssued).type)
                    throw IllegalStateException("not handled")
                }
            }
        }.exceptionOrNull()
        // runBlocking waits for its children, so without this cancel the endless loop would keep
        // the test from ever finishing.
        issuing.cancel()
        assertEquals("not handled", failure?.message)
    }

    @Test
    fun commandsAreFetchedAckedAndHandledOnce() {
        val client = CommandClient()
        TestServer.admin("POST", "/devices/$id/commands", JSONObject().put("type", "identify"))
        TestServer.admin("POST", "/devices/$id/commands", JSONObject().put("type", "message").put("text", "Halo"))
        val pending = client.fetchPending(id, token)
        assertEquals(listOf("identify", "message"), pending.map { it.type })
        assertEquals("Halo", pending[1].text)
        // An ack removes only that command from the pending list; the other stays queued.
        assertTrue(client.ack(id, pending[0].id, token))
        assertEquals(listOf(pending[1].id), client.fetchPending(id, token).map { it.id })
        assertEquals(listOf(pending[0].id), stubRecords("acks", id).map { it.getString("id") })
        // Acking again answers 404, which still counts as acknowledged.
        assertTrue(client.ack(id, pending[0].id, token))
        val cache = CommandCache(prefs("roomx_commands"))
        // markHandled answers true only the first time an id is seen, and the third call shows the
        // handled ids persist across instances.
        assertTrue(cache.markHandled(pending[0].id))
        assertFalse(cache.markHandled(pending[0].id))
        assertFalse(CommandCache(prefs("roomx_commands")).markHandled(pending[0].id))
    }

    @Test
    fun heartbeatCarriesTheDeviceStateAndFeedsClockSkew() = runBlocking {
        // Two samples an hour either side of the server's clock make the median +1 h off it; the
        // heartbeat's serverTime, a third sample on the server's clock, moves the skew back to it.
        val now = System.currentTimeMillis()
        // Skew is measured against the stub's clock, which need not match the system clock.
        val server = RoomXStubServer.clock.millis()
        ClockSkew.reset()
        ClockSkew.addSample(Instant.ofEpochMilli(server + 3_600_000).toString(), now)
        ClockSkew.addSample(Instant.ofEpochMilli(server - 3_600_000).toString(), now)
        try {
            val hb = HeartbeatClient()
            // The arguments are app version, screen state, battery and OS version; each must reach
            // the stub's record as sent.
            assertEquals(HeartbeatClient.HbResult.Ok, hb.send(id, token, "v0.2.3", "available", 57, "15"))
            val sent = stubRecords("heartbeats", id).single()
            assertEquals("v0.2.3", sent.getString("appVersion"))
            assertEquals("available", sent.getString("screenState"))
            assertEquals(57, sent.getInt("battery"))
            assertEquals("15", sent.getString("osVersion"))
            // Skew is server minus device time; the 60 s margin absorbs time passing between
            // reading the two clocks.
            assertTrue("skew ${ClockSkew.skewMs}", abs(ClockSkew.skewMs - (server - now)) < 60_000)
            // Battery and OS version may be left out; a wrong token gives Unauthorized rather than
            // an error.
            assertEquals(HeartbeatClient.HbResult.Unauthorized, hb.send(id, "bad", "v0.2.3", "available"))
        } finally {
            // Reset in finally so a failed assertion can't leave a skew that shifts other tests'
            // clocks.
            ClockSkew.reset()
        }
    }

    @Test
    fun screenshotUploadReachesTheServer() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The upload runs on the main dispatcher, which under Robolectric is the test thread's own
        // looper; await is called only once waitFor sees it done, so it returns at once instead of
        // blocking that looper.
        val upload = CoroutineScope(Dispatchers.Main).async { ScreenshotClient().captureAndUpload(activity.window, id, token) }
        waitFor("the screenshot upload") { upload.isCompleted }
        assertTrue(runBlocking { upload.await() })
        assertTrue(stubRecords("screenshots", id).single().getInt("bytes") > 0)
    }

    @Test
    fun signageFeedBecomesSlidesAndIsCachedForAColdStart() {
        val slides = org.json.JSONArray()
            .put(JSONObject().put("tag", "INFO").put("live", true).put("title", "Pentas Seni").put("sub", "Aula, 10:00"))
            .put(JSONObject().put("tag", "KOSONG"))
        TestServer.admin("PUT", "/signage", JSONObject().put("roomId", room).put("slides", slides))
        // As PanelRoot's signage loop: the public feed, the slides, the cache.
        val payload = ProvisioningClient().getPublicJson("/signage?roomId=$room")
        val live = signageToSlides(payload)
        assertEquals(listOf(SignageSlide("INFO", true, "Pentas Seni", "Aula, 10:00")), live)
        SignageCache(prefs("roomx_signage")).save(payload.toString())
        // The cache holds the raw payload string, so slides from a cold start equal the live ones.
        assertEquals(live, signageToSlides(JSONObject(SignageCache(prefs("roomx_signage")).load()!!)))
    }

    @Test
    fun updateIsFoundDownloadedAndStartedOnce() {
        // Varies between runs; with nanoTime % 900 equal to 123 the version is 9123.
        val vc = 9_000 + (System.nanoTime() % 900).toInt()
        TestServer.admin("POST", "/update?versionCode=$vc", "PK-fake-apk-bytes")
        val updates = UpdateClient()
        // Only a strictly newer version is offered: a device already on vc gets null, one on vc -
        // 1 gets the update.
        assertNull(updates.check(id, token, vc))
        val info = updates.check(id, token, vc - 1)!!
        assertEquals(vc, info.versionCode)
        val installer = ApkInstaller(app)
        assertEquals(ApkInstaller.Result.Started, installer.downloadAndInstall(info))
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
        // Rewriting the name to one the stub doesn't serve, for example ".../9123.apk" to
        // ".../1.apk", makes the download answer 404.
        assertEquals(ApkInstaller.Result.DownloadFailed(404), installer.downloadAndInstall(info.copy(url = info.url.replace("$vc.apk", "1.apk"))))
        val ota = OtaUpdateCache(prefs("roomx_ota"))
        assertFalse(ota.alreadyStarted(vc))
        ota.record(vc)
        // Started versions persist per version code; a different code is not marked.
        assertTrue(OtaUpdateCache(prefs("roomx_ota")).alreadyStarted(vc))
        assertFalse(OtaUpdateCache(prefs("roomx_ota")).alreadyStarted(vc + 1))
    }
}
