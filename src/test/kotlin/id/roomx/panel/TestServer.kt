/*
 * Holds the one stub server of a test JVM and the helpers the panel tests share: admin HTTP calls,
 * finding the device behind a pairing code on screen, a wait that runs the main looper alongside
 * the real clock, and a reader of Compose texts. The stub starts on first use of stub, which also
 * sets the system property that the panel takes its base URL from. It therefore has to be touched
 * before an activity is built. pauseFrames stops Choreographer frames and, through
 * FirstFrameAtOnce, lets them run only from an activity's resume until its window is attached.
 */
package id.roomx.panel

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock
import stubs.RoomXStubServer
import java.net.HttpURLConnection
import java.net.URL
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit

/** The stub server that the tests run the panel against: one per test JVM, reached through the base-URL setting. */
object TestServer {
    /**
     * The server's day runs from 10:00 in Jakarta whenever the tests run, so a schedule built around
     * its now stays inside the day; the panel follows the server's clock through serverTime.
     */
    val stub: RoomXStubServer by lazy {
        // Today's date in Jakarta at 10:00. At 15:00 Jakarta the offset comes out five hours back,
        // so the stub's clock starts at 10:00 and then moves with real time.
        val tenOClock = ZonedDateTime.now(ZoneId.of("Asia/Jakarta")).truncatedTo(ChronoUnit.DAYS).withHour(10)
        RoomXStubServer.clock = Clock.offset(Clock.systemUTC(), Duration.between(Instant.now(), tenOClock))
        // Port 0 lets the system choose a free port, and the chosen base URL goes into the
        // roomx.apiBaseUrl property.
        RoomXStubServer.start(0).also { System.setProperty("roomx.apiBaseUrl", it.baseUrl()) }
    }

    /** The server's time now, in Jakarta. */
    fun now(): ZonedDateTime = stub.let { ZonedDateTime.now(RoomXStubServer.clock.withZone(ZoneId.of("Asia/Jakarta"))) }

    /**
     * Frames follow the looper's clock, as on a device: the panel's endless animations would
     * otherwise keep Robolectric drawing frames without end. Only the frame that attaches a new
     * window runs at once: Robolectric's recreate (the panel's reboot command) idles the looper
     * without moving the clock and then needs the new window's view root, which that frame makes.
     */
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(FirstFrameAtOnce)
    }

    private object FirstFrameAtOnce : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            // Resumed and not yet attached: its window is about to be added (setup or recreate).
            val decor = activity.window.decorView
            // A decor view that is already attached, as on a resume after a pause, leaves frames
            // paused.
            if (decor.isAttachedToWindow) return
            ShadowChoreographer.setPaused(false)
            // A frame already asked for (the old window's animations) would hold the new window's
            // first traversal until the clock reaches it: the clock goes there now.
            val wait = ShadowChoreographer.getNextVsyncTimeNanos() - SystemClock.uptimeNanos()
            if (wait > 0) ShadowSystemClock.advanceBy(Duration.ofNanos(wait))
            decor.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // Frames pause again as soon as the window is attached, and the listener
                    // removes itself so it fires once.
                    ShadowChoreographer.setPaused(true)
                    v.removeOnAttachStateChangeListener(this)
                }
                override fun onViewDetachedFromWindow(v: View) {}
            })
        }
        override fun onActivityCreated(activity: Activity, state: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /** One admin call, as the server's console makes it; returns the answer's body. */
    fun admin(method: String, path: String, body: Any? = null): String {
        val conn = URL(stub.adminUrl() + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        // Only a call with a body sets doOutput and the JSON content type. The body is written as
        // its toString, so a JSONObject goes out as JSON text.
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = conn.responseCode
        // Error codes are read from errorStream, and a missing stream gives empty text. Any code
        // of 400 or more throws with the method, path, status and body.
        val text = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
        check(code < 400) { "$method $path -> $code $text" }
        return text
    }

    /** The device that holds the pairing code [code], once the panel has minted one. */
    fun deviceWithCode(code: String): JSONObject? {
        val devices = JSONObject(admin("GET", "/devices")).getJSONArray("devices")
        // Fetches the full device list on every call and returns the first device whose code field
        // equals [code], or null.
        return (0 until devices.length()).map { devices.getJSONObject(it) }.firstOrNull { it.optString("code") == code }
    }
}

/**
 * Runs the main looper in step with the real clock until [done] holds or [seconds] pass, so that the
 * panel's timers and its network calls to the stub meet; fails after the time runs out.
 */
fun waitFor(what: String, seconds: Long = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    // done is checked before each step, so a condition that already holds returns without idling.
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // Each step sleeps 50 ms of real time and advances the looper 50 ms, so the default 20
        // seconds allow at most about 400 steps.
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
    }
}

/** The texts that the Compose roots under [view] show, top to bottom. */
fun screenTexts(view: android.view.View): List<String> = when (view) {
    is androidx.compose.ui.node.RootForTest ->
        view.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
            .mapNotNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }
    is android.view.ViewGroup -> (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) }
    else -> emptyList()
}
