/*
 * Lets a Compose DisposableEffect unregister a NetworkPokeCallback from its ConnectivityManager
 * when the effect is disposed.
 */
package id.roomx.panel.ui

import android.net.ConnectivityManager

import androidx.compose.runtime.DisposableEffectResult

class NetworkCallbackDisposer(
    private val cm: ConnectivityManager,
    private val cb: NetworkPokeCallback,
) : DisposableEffectResult {
    override fun dispose() = cm.unregisterNetworkCallback(cb)
}
