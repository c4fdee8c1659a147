/*
 * Turns Bluetooth adapter, connection and bond broadcasts into a stream of Boolean values for an
 * RxJava Observable. On each subscription, which must happen on the main thread, it emits a first
 * value read from the default adapter and then registers a receiver that emits a further value for
 * every matching broadcast. The context is held weakly: if it has been cleared, no first value is
 * sent and no receiver is registered. Cancelling the subscription unregisters that same receiver
 * through the emitter's cancellable.
 */
package me.zennerel.core.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper

import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.functions.Cancellable

import java.lang.ref.WeakReference
import timber.log.Timber

/**
 * Each subscribe call builds its own receiver and cancellable, so every subscriber registers and
 * unregisters separately.
 */
internal class BluetoothHeadsetEvent(context: Context) : ObservableOnSubscribe<Boolean> {

    /**
     * The weak reference keeps this source from holding the context alive. Every use goes through
     * get(), and the work is silently skipped when get() returns null.
     */
    private val contextRef: WeakReference<Context?> = WeakReference<Context?>(context)


    override fun subscribe(emitter: ObservableEmitter<Boolean>) {
        // Refuses to run off the main thread: the IllegalStateException goes to emitter.onError, and no
        // receiver is registered or initial value sent.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            emitter.onError(IllegalStateException("Expected to be called on the main thread but was " + Thread.currentThread().name))
            return
        }
        // The init block runs when this object is built, so the initial value reaches emitter.onNext
        // before the receiver is registered and before any broadcast.
        val bluetoothReceiver = object : BroadcastReceiver() {
            init {
                // emit the initial state: adapter on and at least one bonded device
                contextRef.get()?.let {
                    val defaultAdapter = BluetoothAdapter.getDefaultAdapter()
                    // For example, an adapter that is present and STATE_ON with two bonded devices
                    // gives true. An adapter that is off, an adapter that is on with zero bonded
                    // devices, or no adapter at all each give false. A bonded device counts here
                    // even if it is not currently connected.
                    var isConnected = (defaultAdapter != null
                            && defaultAdapter.state == BluetoothAdapter.STATE_ON
                            && defaultAdapter.bondedDevices.size > 0)
                    Timber.d("bluetooth : firstHeadset=$isConnected adapter?.state=${defaultAdapter?.state}")
                    emitter.onNext(isConnected)
                }
            }

            override fun onReceive(context: Context?, intent: Intent?) {
                // This starts false and is set true in only two cases: a connection change to
                // STATE_CONNECTED or a bond change to BOND_BONDED. Every other broadcast,
                // including the adapter turning on, ends by emitting false.
                var isConnected = false
                when (intent?.action) {
                    BluetoothAdapter.ACTION_STATE_CHANGED -> {
                        // Adapter power states are only logged and never set isConnected, so even
                        // STATE_ON emits false.
                        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                            BluetoothAdapter.STATE_ON -> {
                                Timber.d("bluetooth : BluetoothAdapter.STATE_ON")
                            }
                            BluetoothAdapter.STATE_OFF -> {
                                Timber.d("bluetooth : BluetoothAdapter.STATE_OFF")
                            }
                            BluetoothAdapter.STATE_TURNING_OFF -> {
                                Timber.d("bluetooth : BluetoothAdapter.STATE_TURNING_OFF")
                            }
                            BluetoothAdapter.STATE_TURNING_ON -> {
                                Timber.d("bluetooth : BluetoothAdapter.STATE_TURNING_ON")
                            }
                            else -> {
                                Timber.d("bluetooth : ACTION_STATE_CHANGED BluetoothAdapter else")
                            }
                        }
                    }
                    BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED -> {
                        // A missing extra reads as ERROR and falls to the else branch, which emits
                        // false.
                        when (intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR)) {
                            BluetoothAdapter.STATE_DISCONNECTED -> {
                                Timber.d("bluetooth : BluetoothAdapter.STATE_DISCONNECTED")
                            }
                            BluetoothAdapter.STATE_CONNECTING -> {
                                Timber.d("bluetooth : BluetoothAdapter.STATE_CONNECTING")
                            }
                            BluetoothAdapter.STATE_CONNECTED -> {
                                isConnected = true
                                Timber.d("bluetooth : BluetoothAdapter.STATE_CONNECTED")
                            }
                            BluetoothAdapter.STATE_DISCONNECTING -> {
                                Timber.d("bluetooth : BluetoothAdapter.STATE_DISCONNECTING")
                            }
                            else -> {
                                Timber.d("bluetooth : ACTION_CONNECTION_STATE_CHANGED BluetoothAdapter else")
                            }
                        }
                    }
                    BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                        // A device that finishes bonding counts as connected here, even without a
                        // profile connection.
                        when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
                            BluetoothDevice.BOND_BONDING -> {
                                Timber.d("bluetooth : BluetoothDevice.BOND_BONDING")
                            }
                            BluetoothDevice.BOND_BONDED -> {
                                isConnected = true
                                Timber.d("bluetooth : BluetoothDevice.BOND_BONDED")
                            }
                            BluetoothDevice.BOND_NONE -> {
                                Timber.d("bluetooth : BluetoothDevice.BOND_NONE")
                            }
                            else -> {
                                Timber.d("bluetooth : BluetoothDevice else")
                            }
                        }
                    }
                }
                // This runs for every received broadcast, so the same value can be emitted several
                // times in a row.
                emitter.onNext(isConnected)
            }
        }

        // The cancellable is set before registering, so disposal always tries the matching
        // unregister. If the context is gone by then, cancel does nothing.
        emitter.setCancellable(object : Cancellable {

            override fun cancel() {
                contextRef.get()?.unregisterReceiver(bluetoothReceiver)
                Timber.d("bluetooth : cancel emiter and unregister receiver")
            }
        })


        // Registration happens last. If the context was cleared, no receiver is registered and
        // only the initial value, if any, has been sent.
        contextRef.get()?.registerReceiver(bluetoothReceiver, IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        })
    }
}
