package id.roomx.panel.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.os.Build
import android.view.Window
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.roomx.panel.BuildConfig
import id.roomx.panel.data.ApkInstaller
import id.roomx.panel.data.CommandCache
import id.roomx.panel.data.CommandClient
import id.roomx.panel.data.CommandEffect
import id.roomx.panel.data.Config
import id.roomx.panel.data.ConfigCache
import id.roomx.panel.data.FakePanelRepository
import id.roomx.panel.data.HeartbeatClient
import id.roomx.panel.data.OtaUpdateCache
import id.roomx.panel.data.PanelCommands
import id.roomx.panel.data.PanelTelemetry
import id.roomx.panel.data.ProvisioningClient
import id.roomx.panel.data.ProvisioningState
import id.roomx.panel.data.ProvisioningStore
import id.roomx.panel.data.RoomXApiRepository
import id.roomx.panel.data.ScheduleCache
import id.roomx.panel.data.SchoolHours
import id.roomx.panel.data.ScreenshotClient
import id.roomx.panel.data.SignageCache
import id.roomx.panel.data.SignageFeed
import id.roomx.panel.data.SseClient
import id.roomx.panel.data.ThemeCache
import id.roomx.panel.data.UpdateClient
import id.roomx.panel.data.commandEffect
import id.roomx.panel.data.nextPollDelay
import id.roomx.panel.data.provisioningFlow
import id.roomx.panel.data.readDeviceIdentifiers
import id.roomx.panel.data.signageToSlides
import id.roomx.panel.domain.JakartaTime
import id.roomx.panel.ui.theme.PanelTheme
import id.roomx.panel.ui.theme.RoomXPanelTheme
import id.roomx.panel.ui.theme.ThemeMode
import id.roomx.panel.ui.theme.ThemeTemplates
import id.roomx.panel.ui.theme.isDarkNow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Entry point of the panel UI.
 *
 * Persists identity + token, shows the pairing screen until the panel is provisioned, and once it
 * is ready keeps config, commands, updates, screenshots, signage and heartbeat running in the
 * background. Falls back to [FakePanelRepository] only in the explicit fake-data mode.
 */
@Composable
fun PanelRoot(
    onKioskPolicy: (Boolean) -> Unit = {},
    onMaintenanceEscape: () -> Unit = {},
) {
    // Fake mode returns before any cache, network callback or background loop is set up.
    if (Config.USE_FAKE_DATA) { PanelApp(repository = remember { FakePanelRepository() }); return }

    val context = LocalContext.current
    val store = remember { ProvisioningStore(context) }
    val themeCache = remember { ThemeCache(context.getSharedPreferences("roomx_theme", Context.MODE_PRIVATE)) }
    val configCache = remember { ConfigCache(context.getSharedPreferences("roomx_config", Context.MODE_PRIVATE)) }
    // Last-known signage feed, persisted so a cold start can show the slides before any network reply.
    val signageCache = remember { SignageCache(context.getSharedPreferences("roomx_signage", Context.MODE_PRIVATE)) }
    // Remembers which versionCode was already handed to the installer, so it is not started twice.
    val otaCache = remember { OtaUpdateCache(context.getSharedPreferences("roomx_ota", Context.MODE_PRIVATE)) }
    // Remote-command dedup: ids of commands whose side effect already ran.
    val commandCache = remember { CommandCache(context.getSharedPreferences("roomx_commands", Context.MODE_PRIVATE)) }
    LaunchedEffect(Unit) {
        // The cache is loaded only when the feed is still empty, so it never overwrites slides
        // that are already live. Unparsable cached JSON is ignored.
        if (SignageFeed.slides.value.isEmpty()) {
            signageCache.load()?.let { raw ->
                runCatching { JSONObject(raw) }.getOrNull()?.let { SignageFeed.slides.value = signageToSlides(it) }
            }
        }
    }
    val earlyTemplate = remember(store.deviceId) { ThemeTemplates.byId(themeCache.loadFor(store.deviceId)) }
    val identifiers = remember { readDeviceIdentifiers(context) }
    // Bumped on reset to restart the provisioning flow.
    var resetGeneration by remember { mutableStateOf(0) }
    // Reset wipes the identity and every local cache, so the panel needs a fresh admin re-register.
    val onReset: () -> Unit = remember(store, themeCache, configCache, signageCache, commandCache, otaCache) {
        {
            // Every cache is cleared before the generation bump, so the restarted flow finds no
            // stale identity or data.
            store.clear(); themeCache.clear(); configCache.clear(); signageCache.clear()
            commandCache.clear(); otaCache.clear()
            resetGeneration++
        }
    }

    // Keying on resetGeneration builds a new flow after each reset. collectAsState shows Working
    // until that flow emits.
    val state by remember(resetGeneration) { provisioningFlow(store, identifiers = identifiers, configCache = configCache) }
        .collectAsState(initial = ProvisioningState.Working)

    // Listen for the default network for as long as the panel is shown.
    DisposableEffect(Unit) {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A default network coming up pokes every waiting loop, so they retry at once instead of
        // waiting out their timeouts.
        val callback = NetworkPokeCallback()
        connectivity.registerDefaultNetworkCallback(callback)
        NetworkCallbackDisposer(connectivity, callback)
    }

    // Auto light/dark for the screens shown before a room theme loads (pairing / connecting /
    // error), following the Jakarta clock with mode=auto and default school hours.
    val jktClock = JakartaTime.now()
    // Minutes since midnight on the Jakarta clock, for example 07:30 gives 7 * 60 + 30 = 450.
    val earlyDark = isDarkNow(jktClock.hour * 60 + jktClock.minute, ThemeMode.AUTO, SchoolHours.DEFAULT, false)
    when (val s = state) {
        is ProvisioningState.Ready -> {
            // Live config snapshot, updated by the config re-fetch.
            val currentConfig = remember(s.config.deviceId) { mutableStateOf(s.config) }
            // Persist the theme on every Ready so the next launch renders instantly.
            LaunchedEffect(currentConfig.value.deviceId, currentConfig.value.theme) {
                themeCache.save(currentConfig.value.deviceId, currentConfig.value.theme)
            }
            // Report the kiosk policy to the host whenever it changes.
            val kioskLocked = currentConfig.value.kioskLocked
            LaunchedEffect(kioskLocked) { onKioskPolicy(currentConfig.value.kioskLocked) }
            // ── Config re-fetch ──
            // Re-fetches the authed config on every poke, or every 60 s at the latest; a failed or
            // unchanged fetch leaves the current config as it is.
            LaunchedEffect(s.config.deviceId) {
                val client = ProvisioningClient()
                var pokes = PanelTelemetry.pokes.value
                // The flow has just delivered this config, so the first re-fetch waits for a poke
                // or for 60 s. The poke counter is snapshotted and the wait ends once it changes;
                // on timeout, withTimeoutOrNull returns null and the loop goes on anyway.
                withTimeoutOrNull(60_000, AwaitPoke(pokes))
                while (true) {
                    // The loop ends once a reset has cleared the identity or the token.
                    val savedId = store.deviceId ?: break
                    val savedToken = store.token ?: break
                    // A failed fetch throws; it counts as no fresh config.
                    val fresh = withContext(Dispatchers.IO) {
                        runCatching { fetchFreshConfig(client, savedId, savedToken) }.getOrNull()
                    }
                    // Writing only when the configs differ by equals avoids pointless writes that
                    // would re-run the effects and remember blocks keyed on the config.
                    if (fresh != null && fresh != currentConfig.value) currentConfig.value = fresh
                    pokes = PanelTelemetry.pokes.value
                    withTimeoutOrNull(60_000, AwaitPoke(pokes))
                }
            }
            // ── Live server events (SSE) ──
            LaunchedEffect(currentConfig.value.deviceId) {
                val token = store.token ?: return@LaunchedEffect
                SseClient().eventsWithReconnect(currentConfig.value.deviceId, token)
                    .collect(PanelEventCollector(onReset, token, context, commandCache, currentConfig))
            }
            // ── Server→panel command inbox ──
            // Drains pending commands on mount, then again on every poke or every 60 s at the latest.
            LaunchedEffect(currentConfig.value.deviceId) {
                val token = store.token ?: return@LaunchedEffect
                val commandClient = CommandClient()
                while (true) {
                    val commands = withContext(Dispatchers.IO, PendingCommandsFetch(commandClient, token, currentConfig))
                    commands.forEach { command ->
                        applyCommand(
                            commandId = command.id,
                            type = command.type,
                            text = command.text,
                            deviceId = currentConfig.value.deviceId,
                            token = token,
                            client = commandClient,
                            context = context,
                            markHandled = MarkHandledFunction(commandCache),
                        )
                    }
                    val observed = PanelTelemetry.pokes.value
                    // The snapshot is taken after the drain, so a poke raised during it, such as
                    // from a REFRESH command, counts as already seen and does not start another
                    // drain at once.
                    withTimeoutOrNull(60_000) { awaitPokeAfter(observed) }
                }
            }
            // ── In-app update ──
            // Checks for a newer build two minutes after launch, then every 3 h (6 h after an
            // install attempt). Each versionCode is handed to the installer at most once.
            LaunchedEffect(currentConfig.value.deviceId) {
                val token = store.token ?: return@LaunchedEffect
                val updateClient = UpdateClient()
                val installer = ApkInstaller(context)
                // Let the device settle after boot/launch before the first check.
                delay(120_000)
                while (true) {
                    val info = withContext(Dispatchers.IO, UpdateInfoFetch(updateClient, token, currentConfig))
                    var attempted = false
                    if (info != null && !otaCache.alreadyStarted(info.versionCode)) {
                        attempted = true
                        val result = withContext(Dispatchers.IO, DownloadAndInstallAction(installer, info))
                        // Only a started install is recorded. A failed install of the same
                        // versionCode is tried again on the next cycle, six hours later.
                        if (result is ApkInstaller.Result.Started) otaCache.record(info.versionCode)
                    }
                    // The waits are 21,600,000 ms (6 h) after an attempt and 10,800,000 ms (3 h)
                    // otherwise.
                    delay(if (attempted) 6 * 60 * 60 * 1000L else 3 * 60 * 60 * 1000L)
                }
            }
            // ── Periodic screenshot ──
            // First capture after 15 s, then one every 2 min; a failed capture is ignored.
            LaunchedEffect(currentConfig.value.deviceId) {
                val token = store.token ?: return@LaunchedEffect
                // Without an Activity context there is no window to capture, so no capture loop
                // starts.
                val activity = context as? Activity ?: return@LaunchedEffect
                val client = ScreenshotClient()
                delay(15_000)
                while (true) {
                    // A thrown capture is swallowed so the loop keeps its 2 min rhythm.
                    runCatching {
                        client.captureAndUpload(activity.window, currentConfig.value.deviceId, token)
                    }
                    // 2 * 60 * 1000 = 120,000 ms between captures.
                    delay(2 * 60 * 1000L)
                }
            }
            // ── Signage feed ──
            // Fetched on mount, then on every poke or every 5 min at the latest; the last good feed
            // is cached for the next cold start.
            LaunchedEffect(currentConfig.value.deviceId) {
                val configClient = ProvisioningClient()
                while (true) {
                    // A failed fetch throws; it leaves the current slides and cache as they are.
                    val payload = runCatching {
                        withContext(Dispatchers.IO, SignageFetch(configClient, currentConfig))
                    }.getOrNull()
                    if (payload != null) {
                        SignageFeed.slides.value = signageToSlides(payload)
                        signageCache.save(payload.toString())
                    }
                    // The snapshot is taken after the fetch, so a poke raised during the fetch is
                    // absorbed and waits for the next change or the 5 min timeout.
                    val pokesAtStart = PanelTelemetry.pokes.value
                    withTimeoutOrNull(5 * 60_000L) { awaitPokeChange(pokesAtStart) }
                }
            }
            // ── Heartbeat ──
            // Every 60 s, backing off on failures and cut short by a poke. Three 401s in a row
            // trigger an independent config check; only a confirmed Unauthorized resets the panel.
            LaunchedEffect(currentConfig.value.deviceId) {
                val hbClient = HeartbeatClient()
                var failures = 0
                var unauthorized = 0
                while (true) {
                    // The snapshot is taken before the send, so a poke that arrives while the beat
                    // is in flight ends the next wait at once.
                    val pokesAtStart = PanelTelemetry.pokes.value
                    // Fresh battery % on every beat.
                    val battery = withContext(Dispatchers.IO) { batteryLevel(context) }
                    // The heartbeat stops once the token has been cleared.
                    val result = hbClient.send(
                        currentConfig.value.deviceId, store.token ?: break, "v" + BuildConfig.VERSION_NAME,
                        PanelTelemetry.screenState.value,
                        battery,
                        Build.VERSION.RELEASE,
                    )
                    if (result == HeartbeatClient.HbResult.Ok) failures = 0 else failures++
                    unauthorized = if (result == HeartbeatClient.HbResult.Unauthorized) unauthorized + 1 else 0
                    if (unauthorized >= 3) {
                        val verdictToken = store.token ?: break
                        val verdict = withContext(Dispatchers.IO) { fetchVerdict(verdictToken, currentConfig) }
                        // A result other than Unauthorized, such as success or a network error,
                        // clears the count, so three more 401s are needed before the next check.
                        if (verdict is ProvisioningClient.ConfigFetch.Unauthorized) { onReset(); break } else unauthorized = 0
                    }
                    // The base wait is 60 s, adjusted by the failure count; a poke still cuts it
                    // short.
                    val wait = nextPollDelay(60_000, failures)
                    withTimeoutOrNull(wait) { PanelTelemetry.pokes.first(PokeChangedFilter(pokesAtStart)) }
                }
            }
            // SharedPreferences is read from disk on first access — resolve it once here rather
            // than on every recomposition.
            val scheduleCacheStore = remember {
                context.getSharedPreferences("roomx_schedule_cache", Context.MODE_PRIVATE)
            }
            // Any change to the config or the token builds a new repository, and with it a new
            // schedule cache keyed on the roomId.
            val repository = remember(currentConfig.value, store.token) {
                RoomXApiRepository(
                    room = currentConfig.value.toRoomInfo(),
                    pollMs = currentConfig.value.pollIntervalMs,
                    cache = ScheduleCache(scheduleCacheStore, currentConfig.value.roomId),
                    deviceId = currentConfig.value.deviceId,
                    deviceToken = store.token,
                )
            }
            PanelApp(
                repository = repository,
                template = ThemeTemplates.byId(currentConfig.value.theme),
                schoolHours = currentConfig.value.schoolHours,
                faultPhoto = currentConfig.value.faultPhoto,
                idleTimeoutMin = currentConfig.value.idleTimeoutMin,
                screenSchedule = currentConfig.value.screenSchedule,
                locale = currentConfig.value.locale,
                onMaintenanceEscape = onMaintenanceEscape,
            )
        }
        is ProvisioningState.ShowCode -> RoomXPanelTheme(earlyDark, earlyTemplate) { PairingScreen(code = s.code, deviceId = store.deviceId, onReset = onReset) }
        is ProvisioningState.Failed -> RoomXPanelTheme(earlyDark, earlyTemplate) { PairingScreen(code = null, error = s.reason, deviceId = store.deviceId, paired = store.hasToken, onReset = onReset) }
        ProvisioningState.Working -> RoomXPanelTheme(earlyDark, earlyTemplate) { PairingScreen(code = null, deviceId = store.deviceId, paired = store.hasToken, onReset = onReset) }
        // Rejoining: keep the pairing code hidden and show a reconnecting status.
        ProvisioningState.Rejoining -> RoomXPanelTheme(earlyDark, earlyTemplate) {
            PairingScreen(code = null, deviceId = store.deviceId, paired = false, onReset = onReset, status = PanelCopy.reconnecting(LocalLanguage.current))
        }
    }
}

// Walks the ContextWrapper chain to the hosting Activity's window, if any.
private fun Context.findActivityWindow(): Window? {
    var current: Context = this
    // The walk stops at the first context that is not a ContextWrapper and returns null if no
    // Activity was found.
    while (current is ContextWrapper) {
        if (current is Activity) return current.window
        current = current.baseContext
    }
    return null
}

// Pairing / error / working screen. The pairing code is what the admin types into
// RoomX Console → Devices → Register Device, so it is the most prominent element; everything else
// stays secondary. A long press resets the panel.
@Composable
fun PairingScreen(
    code: String?,
    error: String? = null,
    deviceId: String? = null,
    paired: Boolean = false,
    onReset: () -> Unit = {},
    status: String? = null,
) {
    val colors = PanelTheme.colors
    val context = LocalContext.current
    // Keep the pairing code out of screenshots and the recents preview while it is shown.
    DisposableEffect(code != null) {
        val window = context.findActivityWindow()
        if (code != null && window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        // Only the effect run that added the flag clears it.
        SecureFlagDisposer(code, window)
    }
    Surface(modifier = Modifier.fillMaxSize(), color = colors.navy900) {
        // A long press anywhere on the screen resets the panel, wiping its identity and caches.
        Box(modifier = Modifier.fillMaxSize().pointerInput(Unit, ResetOnTapHandler(onReset)), contentAlignment = Alignment.Center) {
            Column(verticalArrangement = Arrangement.spacedBy(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("ROOMX", color = Color.White.copy(alpha = 0.65f), fontSize = 20.sp, fontWeight = FontWeight.Medium, letterSpacing = 6.sp)

                // Any shown code, or an unpaired panel with no status, gets the pairing heading.
                // Rejoining passes a status, so it reads "Reconnecting".
                val heading = if (code != null || (!paired && status == null)) "Pair this panel" else "Reconnecting"
                Text(heading, color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                if (code != null) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(18.dp))
                            .background(Color.White.copy(alpha = 0.08f))
                            .border(1.dp, colors.brand, RoundedCornerShape(18.dp))
                            .padding(horizontal = 44.dp, vertical = 26.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(code, color = Color.White, fontSize = 66.sp, fontWeight = FontWeight.Bold, letterSpacing = 14.sp)
                    }
                    Text("In RoomX Console, open Devices → Register Device, enter this code, then choose the room this panel is in.", color = Color.White.copy(alpha = 0.6f), fontSize = 18.sp, textAlign = TextAlign.Center, modifier = Modifier.widthIn(max = 540.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = colors.brand, strokeWidth = 2.dp)
                        Text("Waiting for admin…", color = Color.White.copy(alpha = 0.5f), fontSize = 15.sp)
                    }
                } else if (error != null) {
                    // Once paired, this screen is just a brief pre-room fallback (offline/transient);
                    // the panel shows its room again as soon as the connection is back.
                    val detail = if (paired) "Can't reach the server. This panel will show its room again as soon as the connection is back." else error
                    Text(detail, color = Color.White.copy(alpha = 0.85f), fontSize = 18.sp, textAlign = TextAlign.Center, modifier = Modifier.widthIn(max = 540.dp))
                    Text(if (paired) "Reconnecting…" else "Retrying…", color = Color.White.copy(alpha = 0.5f), fontSize = 15.sp)
                } else {
                    CircularProgressIndicator(color = colors.brand)
                    Text(status ?: if (paired) "Reconnecting to the server…" else "Connecting…", color = Color.White.copy(alpha = 0.6f), fontSize = 18.sp)
                }
                if (!deviceId.isNullOrBlank()) Text("ID: $deviceId", color = Color.White.copy(alpha = 0.35f), fontSize = 13.sp, letterSpacing = 1.sp)
            }
        }
    }
}

/**
 * Runs the side effect of one command, then acknowledges it. REBOOT has no local side effect
 * before the ack; once the ack succeeds the Activity is recreated on the main thread.
 */
internal suspend fun applyCommand(
    commandId: String?,
    type: String?,
    text: String?,
    deviceId: String,
    token: String,
    client: CommandClient,
    context: Context,
    // Returns true only the first time a command id is seen, so a re-delivered command doesn't
    // repeat its side effect.
    markHandled: (String) -> Boolean,
) {
    // A command without an id is dropped unacknowledged, since both the ack and the dedup need the
    // id.
    commandId ?: return
    when (commandEffect(type)) {
        CommandEffect.IDENTIFY -> {
            // The ack is sent even for a repeated id, so the server can stop redelivering it,
            // while the side effect runs only once.
            if (markHandled(commandId)) PanelCommands.identify.value = true
            ackIo(client, deviceId, commandId, token)
        }
        CommandEffect.MESSAGE -> {
            if (markHandled(commandId)) {
                PanelCommands.message.value = text
            }
            ackIo(client, deviceId, commandId, token)
        }
        CommandEffect.REFRESH -> {
            if (markHandled(commandId)) PanelTelemetry.poke()
            ackIo(client, deviceId, commandId, token)
        }
        CommandEffect.REBOOT -> {
            // REBOOT is not passed through markHandled. The activity is recreated only after the
            // ack succeeds; a failed ack leaves it running, and the command may arrive again.
            if (ackIo(client, deviceId, commandId, token)) {
                withContext(Dispatchers.Main) {
                    (context as? Activity)?.recreate()
                }
            }
        }
        CommandEffect.SCREENSHOT -> {
            // Capture this activity's window and upload it, then ack.
            if (markHandled(commandId)) {
                (context as? Activity)?.window?.let { w ->
                    ScreenshotClient().captureAndUpload(w, deviceId, token)
                }
            }
            ackIo(client, deviceId, commandId, token)
        }
        CommandEffect.ACK_ONLY -> {
            ackIo(client, deviceId, commandId, token)
        }
    }
}

/**
 * Returns whether the ack succeeded; only REBOOT acts on that result.
 */
private suspend fun ackIo(client: CommandClient, deviceId: String, id: String, token: String): Boolean =
    withContext(Dispatchers.IO) { client.ack(deviceId, id, token) }
