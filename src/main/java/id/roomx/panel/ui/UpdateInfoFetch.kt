/*
 * Asks the update service whether a newer build exists, sending the installed build's version
 * code.
 */
package id.roomx.panel.ui

import androidx.compose.runtime.MutableState

import id.roomx.panel.BuildConfig
import id.roomx.panel.data.PanelConfig
import id.roomx.panel.data.UpdateClient
import id.roomx.panel.data.UpdateInfo

import kotlinx.coroutines.CoroutineScope

internal class UpdateInfoFetch(
    private val updates: UpdateClient,
    private val token: String,
    private val cfgState: MutableState<PanelConfig>,
) : suspend (CoroutineScope) -> UpdateInfo? {
    override suspend fun invoke(scope: CoroutineScope): UpdateInfo? =
        runCatching { updates.check(cfgState.value.deviceId, token, BuildConfig.VERSION_CODE) }.getOrNull()
}
