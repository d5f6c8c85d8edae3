package id.roomx.panel.ui

import androidx.compose.runtime.MutableState

import id.roomx.panel.data.PanelConfig
import id.roomx.panel.data.ProvisioningClient

/**
 * Fetches the config of the current device as a typed [ProvisioningClient.ConfigFetch] result.
 */
internal suspend fun fetchVerdict(token: String, cfg: MutableState<PanelConfig>): ProvisioningClient.ConfigFetch =
    ProvisioningClient().fetchConfigResult(cfg.value.deviceId, token)
