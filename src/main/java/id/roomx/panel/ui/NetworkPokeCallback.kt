package id.roomx.panel.ui

import android.net.ConnectivityManager
import android.net.Network

import id.roomx.panel.data.PanelTelemetry

/**
 * ConnectivityManager.NetworkCallback that pokes [PanelTelemetry] whenever the device's network
 * becomes available.
 */
class NetworkPokeCallback : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // Several networks may each trigger this, so pokes can repeat.
        PanelTelemetry.poke()
    }
}
