/*
 * Declares the listener through which network type changes are passed on.
 */
package app.base.core.network

/**
 * What [app.network.NetworkUtils] tells about network changes.
 */
object NetworkMonitor {

    interface Listener {
        /** [networkType] is one of the NetworkUtils.NETWORK_* numbers (0 = no network). */
        fun onNetworkTypeChanged(networkType: Int)
    }
}
