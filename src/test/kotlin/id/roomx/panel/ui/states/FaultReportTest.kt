/*
 * Drives the fault-report entry end to end: each test creates a stub room, pairs a device to it,
 * builds a RoomXApiRepository with that device's id and token, and shows FaultReportEntry with a
 * FaultReporter over it. Clicks walk the sheet in order (entry, category, submit), and each
 * outcome is checked in three places: the screen, the collected toasts and cooldown map, and the
 * stub's fault list filtered to this device. The photo test installs the two shadows below so the
 * front camera yields [PHOTO], and that exact byte array must come back from the stub's photo
 * link.
 */
package id.roomx.panel.ui.states

import android.Manifest
import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import id.roomx.panel.TestServer
import id.roomx.panel.data.FaultCategory
import id.roomx.panel.data.PanelUiState
import id.roomx.panel.data.RoomInfo
import id.roomx.panel.data.RoomXApiRepository
import id.roomx.panel.ui.FaultReporter
import id.roomx.panel.ui.PanelCopy
import id.roomx.panel.ui.UiLanguage.EN
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import java.nio.ByteBuffer

/** The photo the shadow front camera takes: a small real JPEG. */
private val PHOTO: ByteArray by lazy {
    // ImageIO encodes an 8x8 black RGB image on the plain JVM, so the bytes are a valid JPEG
    // without any Android codec; being lazy, the same array serves the shadow and the final
    // comparison.
    java.io.ByteArrayOutputStream().also {
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()
}

/** Robolectric's capture session takes no picture: this one fills each target surface once. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class FrontCameraSession : ShadowCameraCaptureSessionImpl() {
    @Implementation
    override fun capture(request: CaptureRequest, listener: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        // Locking and posting an untouched canvas on each target surface sends one frame to that
        // surface's consumer, which is what lets the ImageReader behind it produce an image; the
        // returned 1 stands as the capture's sequence id.
        for (s in request.targets) s.unlockCanvasAndPost(s.lockCanvas(null))
        return 1
    }
}

/** The image that ImageReader hands out holds [PHOTO] as its JPEG plane. */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class JpegSurfaceImage : ShadowImageReader.ShadowSurfaceImage() {
    /**
     * Robolectric injects the SurfaceImage being shadowed; it is needed as the enclosing instance
     * for the inner SurfacePlane constructor below.
     */
    @RealObject lateinit var image: Any

    @Implementation
    protected fun nativeCreatePlanes(numPlanes: Int, format: Int, usage: Long): Any {
        // SurfacePlane is a non-public inner class, so it is reached by name and its constructor
        // opened by reflection; the first parameter is the enclosing SurfaceImage.
        val type = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        val plane = type.getDeclaredConstructor(image.javaClass, Int::class.java, Int::class.java, ByteBuffer::class.java)
            .apply { isAccessible = true }
        // Always returns a one-element plane array, whatever numPlanes and format ask for, with a
        // fresh ByteBuffer over [PHOTO] so reading starts at position 0 each time.
        return java.lang.reflect.Array.newInstance(type, 1).also {
            java.lang.reflect.Array.set(it, 0, plane.newInstance(image, 0, 0, ByteBuffer.wrap(PHOTO)))
        }
    }
}

/** The fault report, from the entry through FaultReporter and RoomXApiRepository.reportFault to the stub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class FaultReportTest : StatesComposeTest() {
    /**
     * Snapshot state, so FaultReportEntry recomposes when a category gains a cooldown entry; tests
     * expect it filled only after a successful report.
     */
    private val cooldown = mutableStateMapOf<FaultCategory, Long>()
    /**
     * Collects every toast message the entry emits, in order.
     */
    private val toasts = mutableListOf<String>()

    /**
     * Uses the paired device's id and token, so reports are attributed to this device on the stub.
     */
    private fun repo(room: RoomInfo, device: Pair<String, String>) =
        RoomXApiRepository(room, TestServer.stub.baseUrl(), deviceId = device.first, deviceToken = device.second)

    /**
     * Blocks for the first state the repository emits and drops the rest of the stream.
     */
    private fun stateOf(repo: RoomXApiRepository): PanelUiState = runBlocking { repo.stream().first() }

    /**
     * The stub's fault list is shared by all tests, so filtering by deviceId keeps other tests'
     * reports out of the counts.
     */
    private fun faultsOf(deviceId: String): List<JSONObject> = JSONObject(TestServer.admin("GET", "/faults"))
        .getJSONArray("faults").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        .filter { it.optString("deviceId") == deviceId }

    /**
     * Each click must find its node: the category exists only once the sheet is open, and submit
     * only once a category is picked.
     */
    private fun send(category: String) {
        compose.onNodeWithText(PanelCopy.faultReportEntry(EN)).performClick()
        compose.onNodeWithText(category).performClick()
        compose.onNodeWithText(PanelCopy.faultSubmit(EN)).performClick()
    }

    /**
     * Number of nodes showing exactly [text]; 0 means absent.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun okClosesTheSheetCoolsTheCategoryAndMarksTheEntry() {
        val room = stubRoom("FR-OK", "Lab Fisika")
        val device = pairDevice(room.id)
        val repo = repo(room, device)
        // Held in mutable state so that assigning a fresh state later recomposes the entry with
        // the new openFaults.
        var state by mutableStateOf(stateOf(repo))
        show { FaultReportEntry(cooldown, false, state.openFaults, FaultReporter(repo, state), { toasts += it }) }
        assertEquals(0, shown(PanelCopy.faultAlreadyReported(EN)))

        send("Projector")
        // The report goes over the network off the main thread, so this waits up to 30 s for the
        // toast.
        compose.waitUntil(30_000) { toasts.isNotEmpty() }
        assertEquals(listOf(PanelCopy.reportOk(EN)), toasts)
        // The sheet's subtitle being gone shows that the sheet closed after success.
        assertEquals(0, shown(PanelCopy.reportSheetSub(EN)))
        // single() fails if the device has no report or more than one.
        val fault = faultsOf(device.first).single()
        // The English label "Projector" is sent as the category "projector".
        assertEquals("projector", fault.getString("category"))

        // The room's open report marks the entry; acknowledged, it is being handled.
        state = stateOf(repo)
        seen(PanelCopy.faultAlreadyReported(EN))
        // Acknowledging through the admin API changes the fault's status; the state is then
        // refetched so the entry reads it.
        TestServer.admin("PUT", "/faults/${fault.getString("id")}", JSONObject().put("status", "ack"))
        state = stateOf(repo)
        seen(PanelCopy.faultBeingHandled(EN))

        // The reported category is on cooldown; the others are not.
        compose.onNodeWithText(PanelCopy.faultReportEntry(EN)).performClick()
        // Only the reported category is disabled; another one, such as Furniture, stays enabled.
        compose.onNodeWithText("Projector").assertIsNotEnabled()
        compose.onNodeWithText("Furniture").assertIsEnabled()
    }

    @Test
    fun refusalsStayOnTheSheetWithoutCooldown() {
        val room = stubRoom("FR-NO", "Lab Kimia")
        val device = pairDevice(room.id)
        var repo = repo(room, device)
        val state = stateOf(repo)
        // Sent before (e.g. before a restart emptied the cooldown map): the server refuses a repeat.
        runBlocking { repo.reportFault(FaultCategory.AC) }
        // The reporter lambda builds a FaultReporter at every call and reads the var repo at that
        // time, so reassigning repo later changes the credentials the next retry uses.
        show { FaultReportEntry(cooldown, false, null, { c, p, k -> FaultReporter(repo, state)(c, p, k) }, { toasts += it }) }

        send("Air conditioning")
        waitSeen(PanelCopy.reportRateLimited(EN))
        seen(PanelCopy.reportRetry(EN))

        // Unbinding the device from its room makes the retry come back as not bound.
        TestServer.admin("PUT", "/devices/${device.first}/config", JSONObject().put("roomId", JSONObject.NULL))
        compose.onNodeWithText(PanelCopy.reportRetry(EN)).performClick()
        waitSeen(PanelCopy.reportNotBound(EN))

        // Same device id with a wrong token: the retry ends in the generic failure.
        repo = repo(room, device.first to "not-the-token")
        compose.onNodeWithText(PanelCopy.reportRetry(EN)).performClick()
        waitSeen(PanelCopy.reportFailed(EN))

        // None of the three refusals toasted or set a cooldown, and the stub still holds only the
        // report sent directly.
        assertTrue(toasts.isEmpty())
        assertTrue(cooldown.isEmpty())
        assertEquals(1, faultsOf(device.first).size)
    }

    @Test
    @Config(shadows = [FrontCameraSession::class, JpegSurfaceImage::class])
    fun okWithPhotoShowsTheSentThumbnail() {
        val app = RuntimeEnvironment.getApplication()
        // A front-facing camera "1" and the CAMERA permission let the photo path run under
        // Robolectric.
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("1", chars)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val room = stubRoom("FR-PH", "Lab Biologi")
        val device = pairDevice(room.id)
        val repo = repo(room, device)
        val state = stateOf(repo)
        // The second argument is true here, and this is the only test in which the photo notice is
        // expected.
        show { FaultReportEntry(cooldown, true, null, FaultReporter(repo, state), { toasts += it }) }

        compose.onNodeWithText(PanelCopy.faultReportEntry(EN)).performClick()
        compose.onNodeWithText("Network / Wi-Fi").performClick()
        // The photo notice is checked after a category is picked and before submitting.
        seen(PanelCopy.faultPhotoNotice(EN))
        compose.onNodeWithText(PanelCopy.faultSubmit(EN)).performClick()
        waitSeen(PanelCopy.faultSentTitle(EN))
        seen(PanelCopy.faultSentThumbHint(EN))
        assertEquals(listOf(PanelCopy.reportOk(EN)), toasts)
        // The report's photoUrl is fetched from the stub, and its bytes must equal [PHOTO], so the
        // JPEG plane went through unchanged.
        val url = faultsOf(device.first).single().getString("photoUrl")
        val photo = java.net.URL(url).openStream().use { it.readBytes() }
        assertArrayEquals(PHOTO, photo)
    }
}
