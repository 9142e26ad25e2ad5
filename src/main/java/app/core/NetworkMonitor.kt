/*
 * Watches Wi-Fi and cellular networks through ConnectivityManager and turns each change into a
 * ConnectionType, which it passes to onStateChanged. networkRequest and networkCallback are only
 * built here; nothing in this class registers them with the manager. Until onStateChanged is
 * replaced, events are discarded.
 */
package app.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

class NetworkMonitor(val connectivityManager: ConnectivityManager) {
    val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()

    /**
     * Assign this before the callback is registered, or the first events reach the no-op handler.
     */
    var onStateChanged: ((state: ConnectionType) -> Unit) = NoOpNetworkHandler

    // A metered active network is reported as LTE, any other as WIFI.
    val networkCallback = object: ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            onStateChanged(if (connectivityManager.isActiveNetworkMetered) ConnectionType.LTE else ConnectionType.WIFI)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            // Reports NO_CONNECTION for the network that was lost.
            onStateChanged(ConnectionType.NO_CONNECTION)
        }

    }

    object NoOpNetworkHandler: (ConnectionType) -> Unit  {
        override fun invoke(connectionType: ConnectionType) {}
    }

    companion object NetworkMonitorFactory {
        fun create(context: Context): NetworkMonitor {
            // Gets the connectivity system service from any Context and casts it, so callers need
            // only a Context to build a monitor.
            val connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return NetworkMonitor(connectivityManager)
        }
    }
}
