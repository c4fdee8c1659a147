/*
 * Reads the active network from ConnectivityManager and reduces it to one of the five type
 * numbers; every is/get/networkType variant ends in getNetworkType or isConnected. Listeners share
 * a single broadcast receiver registered on AppState's context. The first addListener creates it,
 * and it is unregistered when removeListener empties the list. Both broadcasts and
 * syncNetworkState go through dispatch, which compares with lastType so listeners hear only real
 * changes.
 */
package app.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import app.base.core.network.NetworkMonitor
import app.call.common.AppState
import app.download.PreferenceStore.contextOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Network state: whether a network is up and which kind it is, as a type number
 * ([NETWORK_NONE] 0, [NETWORK_WIFI] 1, [NETWORK_2G] 2, [NETWORK_3G] 3, [NETWORK_4G] 4), and the
 * listeners told when the type changes.
 *
 * The context argument may be a Context, a View, a Fragment, a reference to one of them, or
 * anything else (then the application context is used); see PreferenceStore.contextOf.
 */
object NetworkUtils {

    const val NETWORK_NONE = 0
    const val NETWORK_WIFI = 1
    const val NETWORK_2G = 2
    const val NETWORK_3G = 3
    const val NETWORK_4G = 4

    /**
     * Matches no real type, so after reset the next dispatch always counts as a change.
     */
    private const val UNKNOWN = -1

    /**
     * Copy-on-write so dispatch can loop over the listeners while another thread adds or removes
     * one.
     */
    private val listeners = CopyOnWriteArrayList<NetworkMonitor.Listener>()
    private var receiver: BroadcastReceiver? = null

    /** The last type handed to the listeners; [reset] forgets it, [syncNetworkState] refreshes it. */
    @Volatile
    private var lastType = UNKNOWN

    private fun activeNetwork(any: Any?): NetworkInfo? {
        // Resolves any argument to a Context, then asks its application context for the service; a
        // missing service gives null, which is read as no network.
        val cm = contextOf(any).applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return cm?.activeNetworkInfo
    }

    @JvmStatic
    @JvmOverloads
    fun isConnected(context: Any? = null): Boolean = activeNetwork(context)?.isConnected == true

    @JvmStatic
    @JvmOverloads
    fun isNetworkAvailable(context: Any? = null): Boolean = isConnected(context)

    @JvmStatic
    @JvmOverloads
    fun isNetworkConnected(context: Any? = null): Boolean = isConnected(context)

    @JvmStatic
    @JvmOverloads
    fun isWifi(context: Any? = null): Boolean = getNetworkType(context) == NETWORK_WIFI

    @JvmStatic
    @JvmOverloads
    fun getNetworkType(context: Any? = null): Int {
        val info = activeNetwork(context)
        if (info == null || !info.isConnected) return NETWORK_NONE
        // Ethernet is reported as NETWORK_WIFI, so isWifi is true on a wired link too.
        if (info.type == ConnectivityManager.TYPE_WIFI || info.type == ConnectivityManager.TYPE_ETHERNET) {
            return NETWORK_WIFI
        }
        // Mobile links are sorted by subtype: the listed older subtypes give 2, LTE and NR give 4,
        // and any other subtype, unknown ones included, gives 3 (for example UMTS).
        return when (info.subtype) {
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN -> NETWORK_2G
            TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_NR -> NETWORK_4G
            else -> NETWORK_3G
        }
    }

    @JvmStatic
    @JvmOverloads
    fun getApproach(context: Any? = null): Int = getNetworkType(context)

    @JvmStatic
    @JvmOverloads
    fun networkType(context: Any? = null): Int = getNetworkType(context)

    /**
     * Adds a listener told of every change of the network type. The first listener starts
     * watching connectivity broadcasts; removing the last one stops it.
     */
    @JvmStatic
    fun addListener(listener: NetworkMonitor.Listener) {
        if (!listeners.contains(listener)) listeners.add(listener)
        if (receiver == null) {
            val context = AppState.context
            // Seeded with the current type, so the first broadcast is passed on only if the type
            // differs from it.
            lastType = getNetworkType(context)
            val r = object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    // Reads the type again rather than using the intent's extras, so every
                    // broadcast is judged by the current active network.
                    dispatch(getNetworkType(c))
                }
            }
            receiver = r
            @Suppress("DEPRECATION")
            context.registerReceiver(r, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
    }

    @JvmStatic
    fun removeListener(listener: NetworkMonitor.Listener) {
        listeners.remove(listener)
        // Only the last removal unregisters. lastType is left as is, and the next addListener
        // seeds it again.
        if (listeners.isEmpty()) {
            receiver?.let { r ->
                try {
                    AppState.context.unregisterReceiver(r)
                } catch (e: IllegalArgumentException) {
                    // already unregistered
                }
            }
            receiver = null
        }
    }

    /** Reads the current type now and tells the listeners if it differs from the last one. */
    @JvmStatic
    fun syncNetworkState(context: Any?) {
        dispatch(getNetworkType(context))
    }

    /** Forgets the last type, so the next sync or broadcast is reported as a change. */
    @JvmStatic
    fun reset() {
        lastType = UNKNOWN
    }

    private fun dispatch(type: Int) {
        // Example: lastType 1 and a reading of 4 tell every listener 4; a second reading of 4
        // tells nobody.
        if (type == lastType) return
        lastType = type
        for (l in listeners) l.onNetworkTypeChanged(type)
    }
}
