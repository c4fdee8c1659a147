/*
 * Exposes the wired headset plug state as a stream of Boolean values. When subscribed on the main
 * thread, it first emits the current state from AudioManager. It then registers a receiver for
 * ACTION_HEADSET_PLUG that emits on each plug or unplug, and cancelling the subscription
 * unregisters that receiver.
 */
package me.zennerel.core.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Looper

import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.functions.Cancellable

import java.lang.ref.WeakReference

import timber.log.Timber

internal class HeadSetEvent(context: Context) : ObservableOnSubscribe<Boolean> {

    /**
     * The context is held weakly so this source does not retain it. Registration and
     * unregistration each fetch it from the reference again.
     */
    private val contextRef: WeakReference<Context?> = WeakReference<Context?>(context)


    @Suppress("DEPRECATION")
    override fun subscribe(emitter: ObservableEmitter<Boolean>) {
        // Same main-thread rule as the Bluetooth source: off the main thread the error goes to
        // emitter.onError and nothing is registered.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            emitter.onError(
                IllegalStateException(
                    "Expected to be called on the main thread but was " + Thread.currentThread().name
                )
            )
            return
        }
        //初始化判断是否有插入
        val context = contextRef.get()
        val manager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        manager?.let {
            // isWiredHeadsetOn is deprecated, which is what the suppression on this method covers.
            // It returns true when a wired headset is reported as plugged in.
            if (!manager.isWiredHeadsetOn) {
                emitter.onNext(false)
            } else {
                emitter.onNext(true)
            }
        } ?: emitter.onNext(false)

        //监听耳机插拔事件
        val headSetReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The plug broadcast carries "state" as 0 for unplugged and 1 for plugged. Any
                // other value, or a missing extra, emits nothing.
                if (intent.hasExtra("state")) {
                    when {
                        intent.getIntExtra("state", 0) == 0 -> {
                            emitter.onNext(false)
                        }
                        intent.getIntExtra("state", 0) == 1 -> {
                            emitter.onNext(true)
                        }
                    }
                }
            }
        }

        context?.registerReceiver(
            headSetReceiver,
            IntentFilter(Intent.ACTION_HEADSET_PLUG)
        )
        // The cancellable is set after registration. Unregistering takes a fresh get() of the weak
        // context, so a cleared context skips the unregister.
        emitter.setCancellable(object : Cancellable {

            override fun cancel() {
                contextRef.get()?.unregisterReceiver(headSetReceiver)
                Timber.d("headSet : cancel emiter and unregister receiver")
            }
        })
    }

}
