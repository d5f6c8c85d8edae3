/*
 * Shared kit for the state tests: a base class that wires the Compose rule, wraps content as
 * PanelApp does, and asserts texts, plus top-level helpers that set up stub rooms and paired
 * devices through TestServer's admin API and read a repository's first state. The rule chain makes
 * the activity registration run before the Compose rule launches its activity.
 */
package id.roomx.panel.ui.states

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import id.roomx.panel.TestServer
import id.roomx.panel.data.PanelUiState
import id.roomx.panel.data.ProvisioningClient
import id.roomx.panel.data.RoomInfo
import id.roomx.panel.data.RoomXApiRepository
import id.roomx.panel.ui.LocalDimens
import id.roomx.panel.ui.LocalLanguage
import id.roomx.panel.ui.PanelDimens
import id.roomx.panel.ui.UiLanguage
import id.roomx.panel.ui.theme.RoomXPanelTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** createComposeRule() launches androidx.activity.ComponentActivity, which the manifest doesn't declare. */
class RegisterComponentActivity : ExternalResource() {
    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        // Has to run before the Compose rule starts its activity, which the rule chain below
        // guarantees.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}

/** A Compose test that shows panel pieces the way PanelApp provides for them: theme, dimens, language. */
abstract class StatesComposeTest {
    /**
     * The v2 rule resumes effects on the main thread, as the panel's own dispatcher does; v1's
     * unconfined one resumed a load back from Dispatchers.IO on the IO thread, and the finder at
     * times never showed what it loaded.
     */
    val compose = createComposeRule()
    /**
     * The outer rule runs first and wraps the Compose rule.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(compose)
    /**
     * Snapshot state, so tests can switch the language after showing content and see it recompose.
     */
    val lang = mutableStateOf(UiLanguage.EN)

    /**
     * No TestServer.pauseFrames() here: these pieces run no endless frame animation (LocalPulse is
     * left at its default), and with paused frames the compose rule's waitForIdle never returns.
     */
    fun show(content: @Composable () -> Unit) {
        // Evaluated only for its side effect; the value is discarded.
        TestServer.stub
        compose.setContent {
            RoomXPanelTheme {
                CompositionLocalProvider(
                    LocalDimens provides PanelDimens.from(1280f, 800f),
                    LocalLanguage provides lang.value,
                    content = content,
                )
            }
        }
    }

    /** Fails unless some node shows exactly [text]. */
    fun seen(vararg texts: String) = texts.forEach {
        // Texts are checked in order, and the first missing one throws IllegalStateException
        // naming it.
        check(compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty()) { "not shown: $it" }
    }

    /**
     * Polls up to 30 s for a node showing exactly [text]; when time runs out, waitUntil throws.
     */
    fun waitSeen(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }
}

/** Minutes since midnight in Jakarta, on the stub's clock. */
fun nowMin(): Int = TestServer.now().let { it.hour * 60 + it.minute }

/**
 * Zero-padded hours and minutes: for example, 605 gives "10:05".
 */
fun hm(min: Int) = "%02d:%02d".format(min / 60, min % 60)

/** Creates (or renames) room [id] on the stub and sets today's timetable: (start, end, title, kind). */
fun stubRoom(id: String, name: String, vararg entries: List<Any>): RoomInfo {
    // PUT on the room sets its name, creating or renaming it.
    TestServer.admin("PUT", "/rooms/$id", JSONObject().put("name", name))
    // Each entry is destructured by position, so it needs at least four elements, with start and
    // end as Int, or the cast throws.
    val list = entries.map { (s, e, title, kind) ->
        JSONObject().put("start", hm(s as Int)).put("end", hm(e as Int)).put("title", title).put("kind", kind)
    }
    // The whole timetable is sent at once; no entries gives an empty array.
    TestServer.admin("PUT", "/rooms/$id/schedule", JSONObject().put("entries", org.json.JSONArray(list)))
    return RoomInfo(id, name, "Gedung A", "")
}

/** The first state RoomXApiRepository maps for [room] from the stub (anonymous schedule path). */
fun stubState(room: RoomInfo): PanelUiState =
    runBlocking { RoomXApiRepository(room, TestServer.stub.baseUrl()).stream().first() }

/** Pairs a fresh device to [roomId] as provisioningFlow does (mint a code, admin claims it, confirm): (deviceId, token). */
fun pairDevice(roomId: String): Pair<String, String> {
    val client = ProvisioningClient(TestServer.stub.baseUrl())
    // Mints a device id and pairing code; the result is asserted non-null.
    val (id, code) = client.initiate(null)!!
    TestServer.admin("POST", "/claim", JSONObject().put("code", code).put("roomId", roomId))
    // The cast throws if confirm answers anything but Paired.
    return id to (client.confirm(id, code) as ProvisioningClient.Confirm.Paired).deviceToken
}
