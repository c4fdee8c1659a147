/*
 * Listens for ACTION_PHONE_STATE_CHANGED on the application context and re-emits the string state
 * extra as TelephonyManager's int call-state constants. Nothing is emitted on subscribe, only
 * changes. The receiver is unregistered when the subscription is disposed.
 */
package app.call.common.monitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.telephony.TelephonyManager
import io.reactivex.rxjava3.core.Observable

/**
 * The phone's own call state, as TelephonyManager numbers it: 0 idle, 1 ringing, 2 off hook (a
 * phone call took the audio, which interrupts an app call).
 */
object SystemInterruptMonitor {

    @JvmStatic
    fun observe(context: Context): Observable<Int> = Observable.create { emitter ->
        val appContext = context.applicationContext
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // A missing or unknown state extra emits nothing. An incoming call gives RINGING,
                // then OFFHOOK if answered, then IDLE when it ends.
                when (intent.getStringExtra(TelephonyManager.EXTRA_STATE)) {
                    TelephonyManager.EXTRA_STATE_IDLE -> emitter.onNext(TelephonyManager.CALL_STATE_IDLE)
                    TelephonyManager.EXTRA_STATE_RINGING -> emitter.onNext(TelephonyManager.CALL_STATE_RINGING)
                    TelephonyManager.EXTRA_STATE_OFFHOOK -> emitter.onNext(TelephonyManager.CALL_STATE_OFFHOOK)
                }
            }
        }
        appContext.registerReceiver(receiver, IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
        emitter.setCancellable { appContext.unregisterReceiver(receiver) }
    }
}
