/*
 * Wraps the headset connection broadcast in an Observable. Each subscription reads the current
 * profile state, registers its own receiver on the application context and unregisters it when
 * disposed. Only CONNECTED and DISCONNECTED are emitted and CONNECTING or DISCONNECTING broadcasts
 * are ignored, so the same value can arrive twice in a row.
 */
package app.call.common.monitor

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import io.reactivex.rxjava3.core.Observable

/**
 * Bluetooth headset connected (true) or disconnected (false). The current state comes first
 * (false without an adapter or the permission to read it), then each change.
 */
object BluetoothMonitor {

    @JvmStatic
    fun observe(context: Context): Observable<Boolean> = Observable.create { emitter ->
        val appContext = context.applicationContext
        // Emitted synchronously during subscribe, so the subscriber has a value before any
        // broadcast.
        emitter.onNext(isConnected())
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED == intent.action) {
                    // A broadcast without the state extra counts as disconnected.
                    val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
                    when (state) {
                        BluetoothProfile.STATE_CONNECTED -> emitter.onNext(true)
                        BluetoothProfile.STATE_DISCONNECTED -> emitter.onNext(false)
                    }
                }
            }
        }
        // Registered on the application context, so the receiver holds no reference to the
        // caller's activity.
        appContext.registerReceiver(receiver, IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED))
        emitter.setCancellable { appContext.unregisterReceiver(receiver) }
    }

    @Suppress("DEPRECATION")
    private fun isConnected(): Boolean = try {
        // A null adapter makes the comparison null == STATE_CONNECTED, which is false; the
        // SecurityException comes from reading the state without Bluetooth permission.
        BluetoothAdapter.getDefaultAdapter()?.getProfileConnectionState(BluetoothProfile.HEADSET) ==
                BluetoothProfile.STATE_CONNECTED
    } catch (e: SecurityException) {
        false
    }
}
