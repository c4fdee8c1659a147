/*
 * Holds reusable pieces for a live room built on the Tencent IM SDK and RxJava. These are log-only
 * callbacks for deleting or quitting IM groups and rooms, and factories for send callbacks whose
 * logs name the sent text. It also has a function that picks an audio route from two headset
 * flags, a no-op callback and an error-swallowing consumer. The disposable container is created
 * lazily, so it exists only once something touches it.
 */
package me.zennerel.live.service

import app.constants.AudioRoute
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMValueCallBack
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.functions.Consumer
import timber.log.Timber

/**
 * Live room service.
 */
internal class LiveRoomService {

    /**
     * Lazy creation means no CompositeDisposable is allocated until the first access.
     */
    private val disposables by lazy { CompositeDisposable() }

    // Picks the audio route from the wired and bluetooth headset states
    private val headsetRoute = BiFunction<Boolean, Boolean, AudioRoute> { earphoneHeadset, bluetoothHeadset ->
        if (earphoneHeadset) {
            // A wired headset wins over bluetooth: (true, true) gives EARPHONE, only (false, true)
            // gives BLUETOOTH, and (false, false) gives DEFAULT.
            AudioRoute.EARPHONE
        } else {
            if (bluetoothHeadset) AudioRoute.BLUETOOTH else AudioRoute.DEFAULT
        }
    }

    /**
     * Only logs the outcome; desc may be null and is formatted as-is by Timber.
     */
    private val deleteGroupCallback = object : TIMCallBack {
        override fun onError(code: Int, desc: String?) {
            Timber.e("live delete tim group onError : %d, %s", code, desc)
        }

        override fun onSuccess() {
            Timber.i("live delete tim group onSuccess")
        }
    }

    private val quitGroupCallback = object : TIMCallBack {
        override fun onError(code: Int, desc: String?) {
            Timber.e("live quit tim group onError : %d, %s", code, desc)
        }

        override fun onSuccess() {
            Timber.i("live quit tim group onSuccess")
        }
    }

    /**
     * Same logging pattern as quitGroupCallback, under its own broom tag so the two exits can be
     * told apart in logs.
     */
    private val quitBroomCallback = object : TIMCallBack {
        override fun onError(code: Int, desc: String?) {
            Timber.e("live quit tim broom onError : %d, %s", code, desc)
        }

        override fun onSuccess() {
            Timber.i("live quit tim broom onSuccess")
        }
    }

    /**
     * Builds a new callback per send so the success log can name the command; the error log
     * records only the code, not desc or the command.
     */
    private fun sendTimCommandCallback(command: String): TIMValueCallBack<TIMMessage> =
        object : TIMValueCallBack<TIMMessage> {
            override fun onSuccess(message: TIMMessage?) {
                Timber.d("sendTimCommand onSuccess : $command")
            }

            override fun onError(code: Int, desc: String?) {
                Timber.e("sendTimCommand onError code : $code")
            }
        }

    /**
     * Same shape as sendTimCommandCallback, but the success log carries the message content
     * instead of the command.
     */
    private fun sendTimMessageCallback(content: String): TIMValueCallBack<TIMMessage> =
        object : TIMValueCallBack<TIMMessage> {
            override fun onSuccess(message: TIMMessage?) {
                Timber.d("sendTimMessage onSuccess : $content")
            }

            override fun onError(code: Int, desc: String?) {
                Timber.e("sendTimMessage onError code : $code")
            }
        }

    /**
     * For SDK calls whose result is not needed; both success and failure are discarded without
     * logging.
     */
    private val emptyCallback = object : TIMCallBack {
        override fun onError(code: Int, desc: String?) {}

        override fun onSuccess() {}
    }

    /**
     * Passing this as the error consumer keeps an Rx error from going to RxJava's global error
     * handler, but the error is then lost without a trace.
     */
    private val ignoreError = Consumer<Throwable> { }

}
