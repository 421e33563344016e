/*
 * Classifies the active network by asking ConnectivityManager for its capabilities and checking
 * transports in order: Wi-Fi, then cellular, then anything else.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * The kind of network the device is on, as reported to analytics.
 */
object NetworkUtils {
    enum class ConnectionType {
        None,
        Wifi,
        Cellular,
        Other
    }

    fun getConnectionType(context: Context): ConnectionType {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return ConnectionType.None
        // No active network, or no capabilities for it, counts as None.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return ConnectionType.None
        return when {
            // Wi-Fi is tested first, so a network reporting both Wi-Fi and cellular counts as
            // Wifi.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionType.Wifi
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectionType.Cellular
            else -> ConnectionType.Other
        }
    }
}
