/*
 * Fetches the pending commands for the configured device, using a token fixed at construction.
 */
package id.roomx.panel.ui

import androidx.compose.runtime.MutableState

import id.roomx.panel.data.CommandClient
import id.roomx.panel.data.DeviceCommand
import id.roomx.panel.data.PanelConfig

import kotlinx.coroutines.CoroutineScope

internal class PendingCommandsFetch(
    private val client: CommandClient,
    private val token: String,
    private val cfgState: MutableState<PanelConfig>,
) : suspend (CoroutineScope) -> List<DeviceCommand> {
    /**
     * The device id is read from the state on each call, so a config change applies to the next
     * fetch, and exceptions propagate unchanged.
     */
    override suspend fun invoke(scope: CoroutineScope): List<DeviceCommand> = client.fetchPending(cfgState.value.deviceId, token)
}
