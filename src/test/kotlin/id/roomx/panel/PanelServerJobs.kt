/*
 * Starts MainActivity under Robolectric with the stub server behind it and checks what the panel
 * does when the stub's admin side acts on it. The base class gives each test a panel under a fresh
 * random ANDROID_ID, takes it down afterwards, and offers pairing and long-press helpers. Every
 * wait steps the main looper through waitFor, while the stub is driven through TestServer.admin
 * and the screen is read through screenTexts. The crash-guard test bypasses the panel and calls
 * CrashGuard's handler directly.
 */
package id.roomx.panel

import android.app.ActivityManager
import android.app.AlarmManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * MainActivity against the stub: reset and revocation, commands, kiosk policy; and the crash guard.
 * One panel a test class: Compose's process-wide UI dispatcher outlives Robolectric's reset of the
 * main looper, so each class runs in a test JVM of its own (surefire's reuseForks=false).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
abstract class PanelServerJobs {
    /** The panel that [controller] holds: after a recreate (the reboot command) that is the new activity. */
    protected class Panel(private val controller: ActivityController<MainActivity>) {
        val activity: MainActivity get() = controller.get()
        val root: View get() = activity.window.decorView
        /**
         * Returns the first text on screen that the stub knows as some device's pairing code, or
         * null. Each text checked costs one device-list call to the stub.
         */
        fun code(): String? = screenTexts(root).firstOrNull { TestServer.deviceWithCode(it) != null }
    }

    protected fun start(): Panel {
        // Touching the lazy stub starts the server and sets the base-URL property before the
        // activity is built and reads it.
        TestServer.stub
        // Frames are paused before setup so that the first window attach goes through
        // FirstFrameAtOnce.
        TestServer.pauseFrames()
        // A device of its own: the stub re-pairs identifiers it already knows.
        val app = RuntimeEnvironment.getApplication()
        // Uses the first 16 characters of a random UUID, the hyphen included.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, UUID.randomUUID().toString().take(16))
        return Panel(Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it })
    }

    private var controller: ActivityController<MainActivity>? = null

    /** The panel is taken down, and what it left queued runs, so the next test's panel starts clean. */
    @org.junit.After
    fun stop() {
        controller?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits for a pairing code, claims it for [room] and waits for the board; returns the device id. */
    protected fun Panel.pair(room: String = "R-101"): String {
        var code: String? = null
        // waitFor throws on timeout, so once it returns, code is set and the non-null assertions
        // after it hold.
        waitFor("a pairing code") { code = code(); code != null }
        val id = TestServer.deviceWithCode(code!!)!!.getString("deviceId")
        TestServer.admin("POST", "/claim", JSONObject().put("code", code).put("roomId", room))
        // The board wait looks for the text Ruang 101, whatever room is passed.
        waitFor("the room board", 30) { screenTexts(root).any { "Ruang 101" in it } }
        return id
    }

    /** Holds a finger at ([x], [y]) long enough for a long press, running the looper meanwhile. */
    protected fun Panel.longPress(x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        // Real time passes in 20 ms sleeps while the looper moves 20 ms each step, so about 900 ms
        // pass on both clocks. Work that the looper does not drive also gets that real time.
        val end = System.currentTimeMillis() + 900
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

}

class PanelResetTest : PanelServerJobs() {
    @Test
    fun longPressOnPairingAndARevocationBothGoBackToANewCode() {
        val panel = start()
        var first: String? = null
        waitFor("a pairing code") { first = panel.code(); first != null }
        // This is the screen centre in the 1280 by 800 configuration; the new code must differ
        // from the first.
        panel.longPress(640f, 400f)
        waitFor("a new pairing code") { panel.code().let { it != null && it != first } }

        val id = panel.pair()
        TestServer.admin("POST", "/devices/$id/revoke")
        waitFor("pairing after revocation", 30) { panel.code() != null }
    }

}

class PanelCommandsTest : PanelServerJobs() {
    @Test
    fun identifyAndMessageShowTheirOverlaysAndAreAckedAndRebootComesBackToTheRoom() {
        val panel = start()
        val id = panel.pair()
        val identify = JSONObject(TestServer.admin("POST", "/devices/$id/commands", JSONObject().put("type", "identify"))).getString("id")
        waitFor("the identify overlay") { screenTexts(panel.root).any { "Panel ini" in it } }
        val message = JSONObject(
            TestServer.admin("POST", "/devices/$id/commands", JSONObject().put("type", "message").put("text", "Rapat guru 10:00")),
        ).getString("id")
        waitFor("the message overlay") { "Rapat guru 10:00" in screenTexts(panel.root) }
        // Both commands count as acked once their ids appear in the stub's ack list.
        waitFor("both acks") {
            val acks = JSONObject(TestServer.admin("GET", "/acks")).getJSONArray("acks")
            val ids = (0 until acks.length()).map { acks.getJSONObject(it).getString("id") }
            identify in ids && message in ids
        }

        // Reboot: the activity is recreated and comes back to the same room from the stored identity.
        val before = panel.activity
        TestServer.admin("POST", "/devices/$id/commands", JSONObject().put("type", "reboot"))
        // Every ID line seen while waiting is kept, so the check after the wait covers the whole
        // reboot, not just its end.
        val shownIds = mutableSetOf<String>()
        waitFor("the board after the reboot", 30) {
            shownIds += screenTexts(panel.root).filter { it.startsWith("ID: ") }
            // The identity check proves that the activity was recreated and is not still showing
            // the old board.
            panel.activity !== before && screenTexts(panel.root).any { "Ruang 101" in it }
        }
        assertNull(panel.code())
        assertTrue(shownIds.all { it == "ID: $id" })
        val devices = JSONObject(TestServer.admin("GET", "/devices")).getJSONArray("devices")
        // The stub lists exactly one device with the same id, so the reboot reused the stored
        // identity instead of registering anew.
        assertEquals(listOf(id), (0 until devices.length()).map { devices.getJSONObject(it).getString("deviceId") })
    }

}

class PanelKioskTest : PanelServerJobs() {
    @Test
    fun kioskPolicyLocksTheTaskAndTheCornerEscapeUnlocksForFiveMinutes() {
        val panel = start()
        val am = panel.activity.getSystemService(ActivityManager::class.java)!!
        val id = panel.pair()
        // The task is unlocked after pairing, before any policy is pushed.
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        TestServer.admin("PUT", "/devices/$id/config", JSONObject().put("kioskPolicy", JSONObject().put("locked", true)))
        waitFor("lock task") { am.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_LOCKED }

        // One long press in the top-left corner leaves the lock on; the second one unlocks.
        panel.longPress(30f, 30f)
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)
        panel.longPress(30f, 30f)
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)

        // Five minutes of frames one second apart: the relock is a handler message on this clock.
        ShadowChoreographer.setFrameDelay(Duration.ofSeconds(1))
        // Four minutes in, the task is still unlocked; after 61 seconds more, past five minutes in
        // all, it is locked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4))
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)
    }

    @Test
    fun crashGuardRelaunchesTwoSecondsLaterThreeTimesAMinuteAtMost() {
        val app = RuntimeEnvironment.getApplication()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // The guard installs once per process; this test's process starts it afresh.
        CrashGuard::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
        // With no default handler set, the handler read after install is the one that install set.
        Thread.setDefaultUncaughtExceptionHandler(null)
        try {
            CrashGuard.install(app)
            val guard = Thread.getDefaultUncaughtExceptionHandler()!!
            val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
            // Calls the guard directly on the test thread; nothing is actually thrown.
            fun crash() = guard.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))

            crash()
            // The first crash schedules an ELAPSED_REALTIME alarm 2000 ms ahead that starts
            // MainActivity.
            val relaunch = alarms.nextScheduledAlarm!!
            assertEquals(AlarmManager.ELAPSED_REALTIME, relaunch.type)
            assertEquals(SystemClock.elapsedRealtime() + 2_000, relaunch.triggerAtTime)
            assertEquals(MainActivity::class.java.name, shadowOf(relaunch.operation).savedIntent.component!!.className)
            // All four crashes come moments apart, so they fall inside one minute: the second and
            // third still schedule a relaunch, and the fourth does not.
            repeat(2) { crash(); assertNotNull(alarms.nextScheduledAlarm) }
            crash()
            assertNull("a fourth crash within the minute", alarms.nextScheduledAlarm)
        } finally {
            // The JVM's previous handler comes back even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
