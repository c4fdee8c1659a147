/*
 * Shows a share panel over a transparent background, fading the background in and sliding the
 * panel to its resting place when the screen is created. Clicks from the share options are routed
 * by view id to a SharePresenter created in onCreate, and the two Wx targets are forwarded only
 * when the presenter reports it can share there. Tapping the background or cancel slides the panel
 * down by its own height and finishes only when that animation ends.
 */
package me.obvenia.obvenia.activity.kt

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.view.View

import kotlinx.android.synthetic.main.activity_ktshare.*

import me.obvenia.obvenia.R
import me.obvenia.obvenia.presenter.kt.SharePresenter

class KTShareActivity : BaseActivity() {

    /**
     * Nullable because it is assigned in onCreate; every use goes through a safe call, so a null
     * presenter makes the share actions do nothing.
     */
    var presenter: SharePresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ktshare)
        presenter = SharePresenter(this)
        animateIn()
    }

    private fun animateIn() {
        val transparentBackground = findViewById(R.id.icv_transparent)
        // Alpha is reset to 0 first so the fade always runs from fully transparent to opaque.
        transparentBackground.alpha = 0F
        transparentBackground.animate()
                ?.alpha(1F)
                ?.start()
        // The panel animates to translationY 0, its laid-out position, so any starting offset has
        // to come from the layout.
        v_share_panel.animate()
                ?.translationY(0F)
                ?.start()
    }

    override fun isSwipeBackEnabled(): Boolean {
        return false
    }

    override fun onDestroy() {
        presenter?.destroy()
        super.onDestroy()
    }

    /**
     * A null view, or an id not in the list, matches no branch and the click is ignored.
     */
    override fun click(view: View?) {

        when {
            view?.id == R.id.tv_wx_post_share -> shareToWxPost()
            view?.id == R.id.tv_pw_friend_share -> shareToPwFriend()
            view?.id == R.id.tv_wx_friend_share -> shareToWxFriend()
            view?.id == R.id.tv_pw_post_share -> shareToPwPost()
            view?.id == R.id.icv_transparent || view?.id == R.id.tv_cancel -> animateOutAndFinish()
        }
    }

    private fun animateOutAndFinish() {
        // Moving down by the panel's own height hides it exactly, for example a 600px panel ends
        // 600px lower. finish waits for onAnimationEnd, so the panel is never cut off mid-slide.
        v_share_panel.animate()
                ?.translationY(v_share_panel.height.toFloat())
                ?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        finish()
                    }
                })
                ?.start()
    }

    override fun finish() {
        super.finish()
        // 0, 0 turns off the default exit transition, because the panel has already animated out.
        overridePendingTransition(0, 0)
    }

    private fun shareToPwPost() {
        presenter?.shareToPwPost()
    }

    private fun shareToWxFriend() {
        // Both a false answer and a null presenter skip the share.
        if (presenter?.canShareToWx() == true)
            presenter?.shareToWxFriend()
    }

    private fun shareToPwFriend() {
        presenter?.shareToPwFriend()
    }

    private fun shareToWxPost() {
        if (presenter?.canShareToWx() == true)
            presenter?.shareToWxPost()
    }

}
