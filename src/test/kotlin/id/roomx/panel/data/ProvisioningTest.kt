/*
 * Drives provisioningFlow the way PanelRoot does and checks the states it emits and what it leaves
 * in ProvisioningStore and ConfigCache. The run helper collects the flow with a short poll
 * interval, records every state in seen, and claims any shown code through an admin call when a
 * room is given. Tests seed the store or cache first to start from a paired, rejected or offline
 * device, then read stored values back through fresh ProvisioningStore instances to prove they
 * were persisted, not just held in memory.
 */
package id.roomx.panel.data

import android.content.Context
import id.roomx.panel.TestServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Pairing by code, silent rejoin, identifier sync, a rejected token, the token store. */
@RunWith(RobolectricTestRunner::class)
class ProvisioningTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var store: ProvisioningStore
    private lateinit var configCache: ConfigCache
    /**
     * A new list per test, since JUnit builds a new instance for each test; it collects states
     * across all run calls in that test.
     */
    private val seen = mutableListOf<ProvisioningState>()

    @Before fun setUp() {
        // Read only for what its getter does before the store and cache are built; the value is
        // unused.
        TestServer.stub
        store = ProvisioningStore(ctx)
        configCache = ConfigCache(ctx.getSharedPreferences("roomx_config", Context.MODE_PRIVATE))
    }

    /** Runs the flow as PanelRoot does until [done]; an admin claims any code shown for [claimRoom]. */
    private fun run(
        ids: DeviceIdentifiers,
        client: ProvisioningClient = ProvisioningClient(),
        claimRoom: String? = null,
        done: (ProvisioningState) -> Boolean = { it is ProvisioningState.Ready },
    ): ProvisioningState = runBlocking {
        withTimeout(20_000) {
            // pollMs of 100 keeps waiting for a claim short; first(done) ends collection at the
            // first matching state, and the 20 s timeout fails a flow that never gets there.
            provisioningFlow(store, client, ids, pollMs = 100, configCache = configCache).onEach {
                seen += it
                // A code shown twice is claimed twice; without a claimRoom a ShowCode never leads
                // to Ready, so the default done predicate would time out.
                if (it is ProvisioningState.ShowCode && claimRoom != null)
                    TestServer.admin("POST", "/claim", JSONObject().put("code", it.code).put("roomId", claimRoom))
            }.first(done)
        }
    }

    @Test
    fun pairsByCodeStoresTheTokenAndCachesTheConfig() {
        val room = newRoom()
        val ids = DeviceIdentifiers("aid-" + System.nanoTime(), "SER-1")
        val ready = run(ids, claimRoom = room) as ProvisioningState.Ready
        assertTrue(seen.any { it is ProvisioningState.ShowCode })
        assertEquals(room, ready.config.roomId)
        assertEquals("Ruang $room", ready.config.roomName)
        val id = ready.config.deviceId
        // Read back by a new store, as on the next start: the token is the one the server accepts.
        val token = ProvisioningStore(ctx).deviceToken!!
        // The server accepts the stored token, showing it is the one issued at pairing.
        assertTrue(ProvisioningClient().fetchConfigResult(id, token) is ProvisioningClient.ConfigFetch.Ok)
        assertEquals(room, ProvisioningStore(ctx).roomId)
        // The cached config body alone rebuilds the config, as on an offline start.
        assertEquals(room, ProvisioningClient().configFromCachedBody(id, configCache.loadFor(id)!!)!!.roomId)
        // The identifiers reached the server once paired.
        assertEquals("SER-1", stubDevice(id).optStr("serial"))
        // The fingerprint is stored only after the identifiers were sent, marking them as synced.
        assertEquals(ids.fingerprint(), store.lastSyncedIds)
    }

    @Test
    fun rejoinsSilentlyByKnownIdentifiers() {
        val room = newRoom()
        val androidId = "aid-" + System.nanoTime()
        val (id, oldToken) = pairDevice(room, androidId)
        // Same Android id as at pairing but no claimRoom: Ready can only come by rejoining, and
        // the rejoin issues a new token for the same device id.
        val ready = run(DeviceIdentifiers(androidId, null)) as ProvisioningState.Ready
        assertTrue(seen.contains(ProvisioningState.Rejoining))
        assertFalse(seen.any { it is ProvisioningState.ShowCode })
        assertEquals(id, ready.config.deviceId)
        assertEquals(id, store.deviceId)
        assertNotEquals(oldToken, store.deviceToken)
    }

    @Test
    fun syncsIdentifiersOnlyWhenTheyChange() {
        val androidId = "aid-" + System.nanoTime()
        val (id, token) = pairDevice(newRoom(), androidId)
        // Seeding id, token and fingerprint makes the flow start as an already paired device whose
        // identifiers were synced.
        store.deviceId = id
        store.deviceToken = token
        store.lastSyncedIds = DeviceIdentifiers(androidId, "SER-A").fingerprint()
        run(DeviceIdentifiers(androidId, "SER-A"))
        // With the stored fingerprint matching, no identifiers are sent, so the stub still has no
        // serial.
        assertNull("unchanged identifiers are not sent again", stubDevice(id).optStr("serial"))
        run(DeviceIdentifiers(androidId, "SER-B"))
        assertEquals("SER-B", stubDevice(id).optStr("serial"))
        assertEquals(DeviceIdentifiers(androidId, "SER-B").fingerprint(), store.lastSyncedIds)
    }

    @Test
    fun rejectedTokenClearsTokenAndConfigCacheThenPairsAgain() {
        val (id, token) = pairDevice(newRoom())
        store.deviceId = id
        store.deviceToken = token
        configCache.save(id, (ProvisioningClient().fetchConfigResult(id, token) as ProvisioningClient.ConfigFetch.Ok).raw)
        // After the revoke the stub rejects the stored token.
        TestServer.admin("POST", "/devices/$id/revoke")
        // Stops at ShowCode: a rejected token must fall back to pairing by code.
        run(DeviceIdentifiers(null, null)) { it is ProvisioningState.ShowCode }
        assertNull(store.deviceToken)
        // A fresh store reads null too, so the token was removed from storage, not only from
        // memory.
        assertNull(ProvisioningStore(ctx).deviceToken)
        assertNull(configCache.loadFor(id))
    }

    @Test
    fun coldStartsFromTheCachedConfigWhenTheServerIsUnreachable() {
        val room = newRoom()
        val (id, token) = pairDevice(room)
        store.deviceId = id
        store.deviceToken = token
        configCache.save(id, (ProvisioningClient().fetchConfigResult(id, token) as ProvisioningClient.ConfigFetch.Ok).raw)
        // An unreachable server is not a rejection: the flow reaches Ready from the cached config
        // and keeps the token.
        val ready = run(DeviceIdentifiers(null, null), ProvisioningClient(deadBaseUrl())) as ProvisioningState.Ready
        assertEquals(room, ready.config.roomId)
        assertEquals(token, store.deviceToken)
    }

    @Test
    fun storeKeepsTheTokenAcrossInstancesAndForgetsIt() {
        val prefs = ctx.getSharedPreferences("roomx_provisioning", Context.MODE_PRIVATE)
        ProvisioningStore(ctx).deviceToken = "tok-1"
        // Under Robolectric there is no AndroidKeyStore: TokenCrypto answers null and the plain fallback is kept.
        if (TokenCrypto.encrypt("x") == null) {
            assertEquals("tok-1", prefs.getString("deviceToken", null))
            assertFalse(prefs.contains("deviceTokenEnc"))
        } else {
            assertEquals("tok-1", TokenCrypto.decrypt(prefs.getString("deviceTokenEnc", null)!!))
            assertFalse(prefs.contains("deviceToken"))
        }
        val next = ProvisioningStore(ctx)
        assertTrue(next.hasToken)
        assertEquals("tok-1", next.token)
        next.deviceToken = null
        assertFalse(ProvisioningStore(ctx).hasToken)
        assertNull(ProvisioningStore(ctx).deviceToken)
        next.deviceId = "dev-x"
        next.deviceToken = "tok-2"
        // clear removes the device id as well as the token.
        next.clear()
        assertNull(next.deviceToken)
        assertNull(ProvisioningStore(ctx).deviceId)
    }
}
