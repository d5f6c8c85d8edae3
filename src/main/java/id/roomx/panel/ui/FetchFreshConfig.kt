package id.roomx.panel.ui

import id.roomx.panel.data.PanelConfig
import id.roomx.panel.data.ProvisioningClient

/**
 * Fetches a fresh config for [id] with [token] through [client].
 */
internal suspend fun fetchFreshConfig(
    client: ProvisioningClient,
    id: String,
    token: String,
): PanelConfig = client.fetchConfig(id, token)
