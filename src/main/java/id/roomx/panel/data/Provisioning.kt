package id.roomx.panel.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.json.JSONObject

/** Back-off delays between rejoin retries while the server answers [ProvisioningClient.Rejoin.Online]. */
val REJOIN_ONLINE_RETRY_DELAYS_MS = listOf(2_000L, 5_000L, 10_000L)

/**
 * Pure helpers wrapping [optStr] and JSONObject lookups with the
 * policy-specific fallbacks the provisioning flow uses.
 */
fun themeIdFromBranding(branding: JSONObject?): String =
    branding?.optStr("theme") ?: "navy"

/** True unless the config explicitly disables fault-photo capture. */
fun faultPhotoFromConfig(o: JSONObject): Boolean =
    if (o.has("faultPhoto") && !o.isNull("faultPhoto")) o.optBoolean("faultPhoto", true) else true

/**
 * Idle-timeout minutes from a `kioskPolicy` JSON object, or `null` when
 * absent / explicitly null / non-numeric.
 */
fun idleTimeoutFromKioskPolicy(kp: JSONObject?): Int? {
    if (kp == null) return null
    if (!kp.has("idleTimeoutMin") || kp.isNull("idleTimeoutMin")) return null
    val raw = kp.opt("idleTimeoutMin")
    // Only JSON numbers count: a string such as "5" gives null, and 2.9 is truncated to 2.
    return (raw as? Number)?.toInt()
}

/**
 * Resolve which persisted theme id to use as a cold-start hint. Returns
 * the cached theme only when the cached `deviceId` matches the device
 * we are about to set up.
 */
fun cachedThemeFor(
    storedDeviceId: String?,
    storedTheme: String?,
    wantDeviceId: String?,
): String? = if (wantDeviceId != null && storedDeviceId == wantDeviceId) storedTheme else null

/**
 * The shared provisioning ladder:
 *
 *  - **Stored credentials**: fetch the config with the stored `deviceId` and token.
 *  - **Silent re-pair** (identifiers present): try the rejoin endpoint. `Paired`
 *    stores the fresh token and settles on the config; `Online` is retried with
 *    back-off before falling back to enrollment; `Unreachable` holds
 *    [ProvisioningState.Failed] and retries the rejoin.
 *  - **Enrollment** (no identity, or rejoin declined): mint an enrollment code
 *    via `/initiate`, display it, then poll `/confirm` until paired.
 */
fun provisioningFlow(
    store: ProvisioningStore,
    client: ProvisioningClient = ProvisioningClient(),
    identifiers: DeviceIdentifiers = DeviceIdentifiers(null, null),
    pollMs: Long = 3_000L,
    configCache: ConfigCache? = null,
): Flow<ProvisioningState> = flow {
    emit(ProvisioningState.Working)

    val settleUnreachable = "Can't reach the server"

    // 1. Fast path: previously paired.
    val storedDeviceId = store.deviceId
    val storedToken = store.deviceToken
    // Both values must be present; a deviceId stored during enrollment without a token skips this
    // path.
    if (storedDeviceId != null && storedToken != null) {
        if (settle(store, client, configCache, storedDeviceId, storedToken, identifiers, settleUnreachable)) return@flow
        // false → 401; fall through to re-pair.
    }

    // 2. Silent re-pair against a known stable id.
    if (!identifiers.isEmpty) {
        emit(ProvisioningState.Rejoining)
        var onlineRetry = 0
        rejoin@ while (true) {
            when (val r = client.rejoin(identifiers)) {
                is ProvisioningClient.Rejoin.Paired -> {
                    // Keep the stored deviceId when the server doesn't return one.
                    r.deviceId?.let { store.deviceId = it }
                    // Without a deviceId from the server or the store there is nothing to fetch
                    // /config with, so this drops to enrollment.
                    val id = store.deviceId ?: break@rejoin
                    store.deviceToken = r.deviceToken
                    store.roomId = r.roomId
                    if (settle(store, client, configCache, id, r.deviceToken, identifiers,
                            "Paired \u2014 waiting for configuration\u2026")
                    ) return@flow
                    break@rejoin // config 401; fall back to fresh enroll
                }

                ProvisioningClient.Rejoin.Online -> {
                    // Retry rejoin with back-off before giving up and
                    // burning a new enrollment code.
                    if (onlineRetry < REJOIN_ONLINE_RETRY_DELAYS_MS.size) {
                        // Three Online answers wait 2s, 5s and 10s, 17s in all; the fourth Online
                        // answer breaks out to enrollment.
                        delay(REJOIN_ONLINE_RETRY_DELAYS_MS[onlineRetry])
                        onlineRetry++
                        continue@rejoin
                    }
                    // Retries exhausted: fall back to fresh enroll.
                    break@rejoin
                }

                ProvisioningClient.Rejoin.Unreachable -> {
                    // Transient — hold + retry, never silently burn a code.
                    emit(ProvisioningState.Failed(settleUnreachable))
                    // This loop never exits while the server stays unreachable, so enrollment is
                    // only reached once rejoin gets a definite answer.
                    delay(5_000)
                    emit(ProvisioningState.Rejoining)
                    continue@rejoin // retry the re-pair
                }

                // Any other answer: fall back to fresh enroll.
                else -> break@rejoin
            }
        }
    }

    // 3. Fresh enrollment: show a code, poll until an operator assigns it.
    while (true) {
        val init = client.initiate(identifiers.androidId)
        if (init == null) {
            emit(ProvisioningState.Failed(settleUnreachable))
            delay(5_000)
            continue
        }
        val (deviceId, code) = init
        // The deviceId is persisted before any token exists; the fast path needs both, so a
        // restart here skips it.
        store.deviceId = deviceId
        emit(ProvisioningState.ShowCode(code))

        var expired = false
        while (!expired) {
            // The delay comes first, so the code is on screen before the first /confirm call.
            delay(pollMs)
            when (val r = client.confirm(deviceId, code)) {
                is ProvisioningClient.Confirm.Paired -> {
                    store.deviceToken = r.deviceToken
                    store.roomId = r.roomId
                    if (settle(store, client, configCache, deviceId, r.deviceToken, identifiers,
                            "Paired \u2014 waiting for configuration\u2026")
                    ) return@flow
                    // settle has already cleared the token and cache, so a new code is shown
                    // rather than retrying this one.
                    expired = true // config 401 → show a fresh code
                }

                ProvisioningClient.Confirm.Pending -> { /* keep polling */ }
                // Keep polling with the same code; only an explicit Invalid restarts.
                ProvisioningClient.Confirm.Unreachable -> { /* keep polling */ }
                // Leaves the inner loop so the outer one mints a fresh code via /initiate.
                ProvisioningClient.Confirm.Invalid -> expired = true   // refresh code
            }
        }
    }
}.flowOn(Dispatchers.IO)

// Settle on a config: fetch /config with the token, cache it on success and
// sync identifiers once per change. Returns true once a Ready state has been
// emitted, and false when /config answered 401 and the caller should re-pair.
// While unreachable, falls back to the cached config or emits Failed and retries.
private suspend fun FlowCollector<ProvisioningState>.settle(
    store: ProvisioningStore,
    client: ProvisioningClient,
    configCache: ConfigCache?,
    deviceId: String,
    token: String,
    identifiers: DeviceIdentifiers,
    unreachableMsg: String,
): Boolean {
    while (true) {
        when (val cr = client.fetchConfigResult(deviceId, token)) {
            is ProvisioningClient.ConfigFetch.Ok -> {
                // Cache so the next cold start paints offline.
                configCache?.save(deviceId, cr.raw)
                // Sync runs only when the fingerprint changed since the last accepted sync, so an
                // unchanged device skips the call.
                if (!identifiers.isEmpty &&
                    store.lastSyncedIds != identifiers.fingerprint()
                ) {
                    when (client.syncIdentifiers(deviceId, token, identifiers)) {
                        // Conflict is recorded as synced too, so it isn't re-sent on every settle;
                        // other results leave the old fingerprint and retry next time.
                        ProvisioningClient.SyncResult.Ok,
                        ProvisioningClient.SyncResult.Conflict ->
                            store.lastSyncedIds = identifiers.fingerprint()
                        else -> {}
                    }
                }
                // Ready is emitted whatever the sync result was; a failed sync never blocks the
                // config.
                emit(ProvisioningState.Ready(cr.config))
                return true
            }
            ProvisioningClient.ConfigFetch.Unauthorized -> {
                // Stale credential — drop it and the cache; the caller re-pairs.
                store.deviceToken = null
                // The cache is cleared too, so the offline fallback can't paint a config for a
                // rejected credential.
                configCache?.clear()
                return false
            }
            // Reachability loss — fall back to the cached config for this
            // deviceId, otherwise show the failure and retry.
            ProvisioningClient.ConfigFetch.Unreachable -> {
                // The cache is looked up by deviceId, so a config saved for another device is not
                // used.
                val cached = configCache?.loadFor(deviceId)
                val offline = cached?.let { client.configFromCachedBody(deviceId, it) }
                if (offline != null) {
                    emit(ProvisioningState.Ready(offline))
                    return true
                }
                // With no usable cache this retries every 5s and only returns on Ok, 401 or a
                // later cache hit.
                emit(ProvisioningState.Failed(unreachableMsg))
                delay(5_000)
            }
        }
    }
}
