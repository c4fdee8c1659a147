/*
 * Turns ACTION_HEADSET_PLUG broadcasts into booleans. Each subscription registers one receiver on
 * the application context and unregisters it when disposed.
 */
package app.call.common.monitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import io.reactivex.rxjava3.core.Observable

/**
 * Wired headset plugged (true) or unplugged (false), from the system's headset-plug broadcast.
 * The broadcast is sticky, so a subscriber gets the current state first.
 */
object EarphoneMonitor {

    @JvmStatic
    fun observe(context: Context): Observable<Boolean> = Observable.create { emitter ->
        val appContext = context.applicationContext
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                if (AudioManager.ACTION_HEADSET_PLUG == intent.action) {
                    // The "state" extra is 1 when plugged and 0 when unplugged; a missing extra
                    // defaults to 0, i.e. false.
                    emitter.onNext(intent.getIntExtra("state", 0) == 1)
                }
            }
        }
        appContext.registerReceiver(receiver, IntentFilter(AudioManager.ACTION_HEADSET_PLUG))
        // The receiver stays registered until the subscription is disposed.
        emitter.setCancellable { appContext.unregisterReceiver(receiver) }
    }
}
