/*
 * Fetches the public signage JSON for the room that the config state currently holds.
 */
package id.roomx.panel.ui

import androidx.compose.runtime.MutableState

import id.roomx.panel.data.PanelConfig
import id.roomx.panel.data.ProvisioningClient

import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class SignageFetch(
    private val client: ProvisioningClient,
    private val cfgState: MutableState<PanelConfig>,
) : suspend (CoroutineScope) -> JSONObject {
    override suspend fun invoke(scope: CoroutineScope): JSONObject =
        client.getPublicJson("/signage?roomId=" + URLEncoder.encode(cfgState.value.roomId, "UTF-8"))
}
