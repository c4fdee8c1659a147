package me.zennerel.live.service

import app.constants.AudioRoute
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMValueCallBack
import q.a.a

/**
 * Live room service.
 */
internal class LiveRoomService {

    /**
     * Created only on first use.
     */
    private val disposables by lazy { h.a.a.c.a() }

    // Picks the audio route from the wired and bluetooth headset states
    private val headsetRoute = h.a.a.e.b<Boolean, Boolean, AudioRoute> { earphoneHeadset, bluetoothHeadset ->
        if (earphoneHeadset) {
            // A wired headset wins when both wired and bluetooth are connected.
            AudioRoute.EARPHONE
        } else {
            // DEFAULT only when neither headset is connected.
            if (bluetoothHeadset) AudioRoute.BLUETOOTH else AudioRoute.DEFAULT
        }
    }

    /**
     * Failures are only logged and never retried; the same holds for the quit callbacks below.
     */
    private val deleteGroupCallback = object : TIMCallBack {
        override fun onError(code: Int, desc: String?) {
            a.b("live delete tim group onError : %d, %s", code, desc)
        }

        override fun onSuccess() {
            a.c("live delete tim group onSuccess")
        }
    }

    private val quitGroupCallback = object : TIMCallBack {
        override fun onError(code: Int, desc: String?) {
            a.b("live quit tim group onError : %d, %s", code, desc)
        }

        override fun onSuccess() {
            a.c("live quit tim group onSuccess")
        }
    }

    private val quitBroomCallback = object : TIMCallBack {
        override fun onError(code: Int, desc: String?) {
            a.b("live quit tim broom onError : %d, %s", code, desc)
        }

        override fun onSuccess() {
            a.c("live quit tim broom onSuccess")
        }
    }

    /**
     * A new callback per send, so the success log names the command it belongs to.
     */
    private fun sendTimCommandCallback(command: String): TIMValueCallBack<TIMMessage> =
        object : TIMValueCallBack<TIMMessage> {
            override fun onSuccess(message: TIMMessage?) {
                a.a("sendTimCommand onSuccess : $command")
            }

            override fun onError(code: Int, desc: String?) {
                // Only the code is logged here, not desc.
                a.b("sendTimCommand onError code : $code")
            }
        }

    private fun sendTimMessageCallback(content: String): TIMValueCallBack<TIMMessage> =
        object : TIMValueCallBack<TIMMessage> {
            override fun onSuccess(message: TIMMessage?) {
                a.a("sendTimMessage onSuccess : $content")
            }

            override fun onError(code: Int, desc: String?) {
                a.b("sendTimMessage onError code : $code")
            }
        }

    /**
     * Both outcomes are discarded, for calls whose result does not matter.
     */
    private val emptyCallback = object : TIMCallBack {
        override fun onError(code: Int, desc: String?) {}

        override fun onSuccess() {}
    }

    /**
     * Receives a Throwable and does nothing with it.
     */
    private val ignoreError = h.a.a.e.f_2<Throwable> { }

}
