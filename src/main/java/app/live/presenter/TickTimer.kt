/*
 * Counts down for a LiveGiftPresenter. It reports the remaining milliseconds to
 * updateTickCountdown on each tick and calls commitSelectedGift when time runs out. The presenter
 * is held weakly, so once it has been collected it simply receives no further calls.
 */
package app.live.presenter

import android.os.CountDownTimer

import java.lang.ref.WeakReference

class TickTimer constructor(presenter: LiveGiftPresenter, millisInFuture: Long, countDownInterval: Long)
    : CountDownTimer(millisInFuture, countDownInterval) {

    private val presenterRef: WeakReference<LiveGiftPresenter> = WeakReference<LiveGiftPresenter>(presenter)

    fun getPresenter(): LiveGiftPresenter? {
        return presenterRef.get()
    }

    override fun onFinish() {
        val presenter = getPresenter()
        presenter?.commitSelectedGift()
    }

    override fun onTick(millisUntilFinished: Long) {
        val presenter = getPresenter()
        presenter?.updateTickCountdown(millisUntilFinished)
    }
}
