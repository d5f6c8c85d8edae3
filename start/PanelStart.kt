/*
 * Keeps the panel running from MainActivity for a configured time and reports what it shows. It
 * reads its settings from system properties, starts a local stub unless a server is given, and
 * pins ANDROID_ID. It then loops: each round sleeps 100 ms and idles the main looper by the same
 * 100 ms, collects the screen's texts through screenTexts, and prints them, with a PNG when native
 * graphics are on, only when they changed. At the end it tears down the activity and stops any
 * stub it started.
 */
package id.roomx.panel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import id.roomx.panel.data.Config
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.RoomXStubServer
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start: the Robolectric host runs the panel from MainActivity against the stub server (started
 * here on start.port, or a running one at start.server) for start.seconds, and prints the texts on
 * the screen each time they change. Where the native graphics library loads (x86_64), it also saves
 * a picture of the screen as PNG into start.pictures. roomx.useFakeData=true shows the demo data.
 * It is no test: only `mvn -Pstart test` runs it (see README.md).
 */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "w1280dp-h800dp-mdpi")
class PanelStart {
    @Test
    fun run() {
        // Runs for 120 s unless start.seconds says otherwise.
        val seconds = System.getProperty("start.seconds", "120").toLong()
        // A blank start.server counts as absent.
        val server = System.getProperty("start.server")?.takeIf { it.isNotBlank() }
        // A local stub is started only without a server, and only that stub is stopped at the end.
        val stub = if (server == null) RoomXStubServer.start(System.getProperty("start.port", "8787").toInt()) else null
        System.setProperty("roomx.apiBaseUrl", server ?: stub!!.baseUrl())
        val pictures = File(System.getProperty("start.pictures", "target/start")).apply { mkdirs() }
        // Pictures are drawn only in NATIVE graphics mode.
        val native = System.getProperty("robolectric.graphicsMode") == "NATIVE"
        val androidId = System.getProperty("start.androidId", "5a7e0d3c1b2a4f60")
        println("start: panel against ${Config.API_BASE_URL} for $seconds s, ANDROID_ID $androidId" +
            if (native) ", pictures in $pictures" else " (no pictures: native graphics don't load here)")
        // Frames follow the looper's clock, as on a device, so endless animations don't hold the host;
        // a new window's first frame runs at once, so that a reboot command can recreate the activity.
        TestServer.pauseFrames()
        // The device keeps its ANDROID_ID from one start to the next, as a device does across a
        // reinstall, so a start against a server that knows it rejoins its room.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, androidId)
        // setup() takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        var shown = activity.get()
        val end = System.currentTimeMillis() + seconds * 1000
        var last = ""
        var shots = 0
        // Bounded by wall-clock time, not by the looper's clock.
        while (System.currentTimeMillis() < end) {
            // The host's clock follows the real one, so the panel's timers and the network meet.
            Thread.sleep(100)
            // Advancing the looper by the same 100 ms as the sleep keeps its clock in step with
            // real time.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            // A reboot command recreates the activity: the controller then holds the new one.
            if (activity.get() !== shown) {
                shown = activity.get()
                println("start: MainActivity recreated")
            }
            val root = activity.get().window.decorView
            val texts = screenTexts(root)
            // Unchanged screens are skipped; the empty starting value makes the first non-empty
            // screen print.
            if (texts == last) continue
            last = texts
            // Elapsed seconds are the run length minus whole seconds left: for example, 120 s with
            // 115500 ms left prints +5 s.
            println("---- screen at +${seconds - (end - System.currentTimeMillis()) / 1000} s ----\n$texts")
            // Width is 0 until the first layout, and no bitmap is made then.
            if (native && root.width > 0) {
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                // Files are numbered in order: screen-001.png, screen-002.png, and so on.
                val file = File(pictures, "screen-%03d.png".format(++shots))
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("(picture: $file)")
            }
        }
        // Tears the activity down in lifecycle order before the stub stops.
        activity.pause().stop().destroy()
        stub?.stop()
    }

    /** The texts of every Compose root under [view], top to bottom, one line each. */
    private fun screenTexts(view: View): String {
        // For a Compose root it reads the unmerged semantics nodes, joins each node's texts with
        // spaces, drops blank ones, and orders them by their top edge.
        if (view is RootForTest) {
            return view.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
                .mapNotNull { node ->
                    node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.takeIf { it.isNotBlank() }
                        ?.let { node.boundsInRoot.top to it }
                }
                .sortedBy { it.first }.joinToString("\n") { it.second }
        }
        // Other view groups recurse into every child; trim removes only the leading and trailing
        // blank lines that children without text add.
        return if (view is ViewGroup) (0 until view.childCount).joinToString("\n") { screenTexts(view.getChildAt(it)) }.trim() else ""
    }
}
