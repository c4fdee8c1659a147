/*
 * Builds the landing layout and hands the agreement view, the button clicks and any splash ad to
 * WelcomePresenter. It also marks the first page dot. The presenter lives from onCreate to
 * onDestroy, and updateDots is public so that callers outside this class can move the selection.
 */
package me.obvenia.obvenia.main.activity

import android.os.Bundle
import app.imageurl.BaseActivity
import app.conversation.presenter.WelcomePresenter
import app.util.setClickInterval
import kotlinx.android.synthetic.main.activity_welcome.*
import me.obvenia.obvenia.R

/**
 * Landing screen for users who are not logged in: login, register and the agreement link. An ad
 * handed on by the splash is opened first.
 */
class WelcomeActivity : BaseActivity() {

    private lateinit var presenter: WelcomePresenter

    override fun needsInviteCheck() = false
    override fun showsHomeButton() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        presenter = WelcomePresenter(this)
        updateDots(0)
        fl_agreement.addView(presenter.createAgreementView())
        setClickInterval(btn_login, 1000) { presenter.openLogin() }
        setClickInterval(btn_register, 1000) { presenter.openRegister() }
        // The ad is handled last, once the landing screen is fully built behind whatever it opens.
        presenter.handleIntentAd()
    }

    override fun onDestroy() {
        presenter.destroy()
        super.onDestroy()
    }

    /**
     * Selects only the dot at pos. A pos outside 0..childCount-1 leaves every dot unselected.
     */
    fun updateDots(pos: Int) {
        for (i in 0 until ll_dots.childCount) {
            // E.g. three dots and pos 1 select the middle one and clear the other two.
            ll_dots.getChildAt(i).isSelected = i == pos
        }
    }
}
