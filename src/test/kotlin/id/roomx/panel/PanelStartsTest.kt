/*
 * Starts a panel, claims the pairing code it shows for room R-101 and waits for the room board:
 * the same steps as PanelServerJobs, without its base class.
 */
package id.roomx.panel

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class PanelStartsTest {
    @Test
    fun pairsByCodeAndShowsTheRoom() {
        // The stub must start before the activity is built so that the base-URL property is set.
        TestServer.stub
        TestServer.pauseFrames()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        var code: String? = null
        waitFor("a pairing code") {
            code = screenTexts(root).firstOrNull { TestServer.deviceWithCode(it) != null }
            code != null
        }
        TestServer.admin("POST", "/claim", JSONObject().put("code", code).put("roomId", "R-101"))
        waitFor("the room board", 30) { screenTexts(root).any { "Ruang 101" in it } }
    }
}
