/*
 * Test helpers that set up and read back state on the stub server through its admin calls. newRoom
 * builds a room and its timetable from entry objects, pairDevice pairs a device to it through the
 * panel's own provisioning client, and stubDevice and stubRecords read back what the stub
 * recorded. Entry times come from TestServer.now(), so a timetable is always relative to the
 * moment the test runs.
 */
package id.roomx.panel.data

import id.roomx.panel.TestServer
import org.json.JSONArray
import org.json.JSONObject
import stubs.RoomXStubServer
import java.util.concurrent.atomic.AtomicInteger

private val rooms = AtomicInteger()

/** A fresh room on the stub with the given timetable entries (see [entry]); returns its id. */
fun newRoom(vararg entries: JSONObject): String {
    // The counter keeps ids distinct within one run and the nanoTime suffix varies them between
    // runs: the third room made when nanoTime ends in 12345 gets "T-3-12345".
    val id = "T-" + rooms.incrementAndGet() + "-" + System.nanoTime() % 100_000
    TestServer.admin("PUT", "/rooms/$id", JSONObject().put("name", "Ruang $id"))
    TestServer.admin("PUT", "/rooms/$id/schedule", JSONObject().put("entries", JSONArray(entries.toList())))
    return id
}

/** A timetable entry for today, [from]..[to] minutes from now on the Jakarta clock (kept inside the day). */
fun entry(from: Int, to: Int, title: String, kind: String = "class"): JSONObject =
    JSONObject().put("start", hmIn(from)).put("end", hmIn(to)).put("title", title).put("teacher", "Bu Sari").put("kind", kind)

private fun hmIn(min: Int): String {
    val now = TestServer.now()
    // Clamped to the day, so near midnight an entry is shorter than asked: at 23:50 an offset of
    // 30 gives 1460, clamped to 1439, "23:59".
    val m = (now.hour * 60 + now.minute + min).coerceIn(0, 1439)
    return "%02d:%02d".format(m / 60, m % 60)
}

/** A device paired to [roomId] by code, through the panel's own client: (deviceId, token). */
fun pairDevice(roomId: String, androidId: String? = null): Pair<String, String> {
    // Read only for what its getter does before the client is built; the value is unused.
    TestServer.stub
    val client = ProvisioningClient()
    val (id, code) = client.initiate(androidId)!!
    TestServer.admin("POST", "/claim", JSONObject().put("code", code).put("roomId", roomId))
    // Confirm answers Paired only after the admin claim above; any other answer fails the cast.
    return id to (client.confirm(id, code) as ProvisioningClient.Confirm.Paired).deviceToken
}

/** The stub's record of device [id] (admin view). */
fun stubDevice(id: String): JSONObject {
    val all = JSONObject(TestServer.admin("GET", "/devices")).getJSONArray("devices")
    // first throws when the stub lists no such device.
    return (0 until all.length()).map { all.getJSONObject(it) }.first { it.getString("deviceId") == id }
}

/** The admin list [name] (heartbeats, faults, screenshots, acks) filtered to device [id]. */
fun stubRecords(name: String, id: String): List<JSONObject> {
    val all = JSONObject(TestServer.admin("GET", "/$name")).getJSONArray(name)
    return (0 until all.length()).map { all.getJSONObject(it) }.filter { it.optString("deviceId") == id }
}

/** A base URL where nothing listens: a second stub, stopped. */
fun deadBaseUrl(): String = RoomXStubServer.start(0).let { s -> s.baseUrl().also { s.stop() } }
