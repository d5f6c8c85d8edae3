package id.roomx.panel.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import id.roomx.panel.data.CommandCache
import id.roomx.panel.data.CommandClient
import id.roomx.panel.data.PanelConfig
import id.roomx.panel.data.PanelEvent
import id.roomx.panel.data.PanelTelemetry
import id.roomx.panel.data.ProvisioningClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that dispatches an incoming panel event: on DeviceRevoked the config is fetched
 * and the device is reset if the fetch is unauthorized, an issued command is applied (handled
 * commands are tracked by [commandCache]), and any other known event pokes [PanelTelemetry].
 */
internal class PanelEventCollector(
    private val onReset: () -> Unit,
    private val token: String,
    private val context: Context,
    private val commandCache: CommandCache,
    private val cfg: MutableState<PanelConfig>,
) : FlowCollector<PanelEvent> {
    /**
     * Emit suspends upstream, so a slow fetch or command delays later events.
     */
    override suspend fun emit(event: PanelEvent) {
        // Unknown events are dropped without poking; other unmatched types poke.
        when (event) {
            is PanelEvent.DeviceRevoked ->
                if (withContext(Dispatchers.IO) { fetchVerdict(token, cfg) } is ProvisioningClient.ConfigFetch.Unauthorized) {
                    // Only an Unauthorized verdict resets; any other fetch result keeps the
                    // device.
                    onReset()
                }
            is PanelEvent.CommandIssued -> {
                // Device id is read when the event arrives, picking up config changes.
                applyCommand(
                    event.commandId,
                    event.type,
                    event.text,
                    cfg.value.deviceId,
                    token,
                    CommandClient(),
                    context,
                    commandCache::markHandled,
                )
            }
            is PanelEvent.Unknown -> {}
            else -> PanelTelemetry.poke()
        }
    }
}
