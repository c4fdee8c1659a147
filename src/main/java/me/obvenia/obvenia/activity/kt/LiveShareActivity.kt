/*
 * Runs a share sheet that fades in a backdrop and slides its panel up, then pops in the close
 * button. Share buttons are forwarded to the presenter. Closing by button, backdrop or back key
 * slides the panel out and finishes only when that animation ends. finish releases the presenter
 * and turns off the window transition.
 */
package me.obvenia.obvenia.activity.kt

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlinx.android.synthetic.main.activity_live_share.*
import me.obvenia.obvenia.R
import me.obvenia.obvenia.presenter.kt.LiveSharePresenter

/**
 *
 * 直播间分享
 */
class LiveShareActivity : BaseActivity() {

	val presenter: LiveSharePresenter<LiveShareActivity> by lazy(LazyThreadSafetyMode.NONE) {
		LiveSharePresenter(this)
	}


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_live_share)
		animateIn()
	}


	private fun animateIn() {
		// Starts the backdrop fully transparent so it fades from 0 to 1.
		v_background.alpha = 0f
		v_background.animate().alpha(1f).start()
		// Slides the panel to its laid-out position from wherever the layout offsets it.
		v_share_panel.animate()
				.translationY(0f)
				.setInterpolator(DecelerateInterpolator())
				.setListener(object : Animator.AnimatorListener {
					override fun onAnimationRepeat(animation: Animator?) {
					}

					override fun onAnimationEnd(animation: Animator?) {
						// The close button grows only after the panel has arrived.
						v_share_close.animate().scaleX(1f).scaleY(1f).start()
					}

					override fun onAnimationCancel(animation: Animator?) {
					}

					override fun onAnimationStart(animation: Animator?) {
					}
				}).start()
	}

	override fun click(v: View?) {
		when (v?.id) {
		// 微博分享
			R.id.v_pw_weibo_share -> {
				presenter.shareWeibo()
			}
		// 微信朋友圈
			R.id.v_wx_post_share -> {
				presenter.shareWxPost()
			}
		// 微信好友
			R.id.v_wx_friend_share -> {
				presenter.shareWxFriend()
			}
		// QQ空间
			R.id.v_pw_qqzone_share -> {
				presenter.shareQzone()
			}
			// Tapping the dimmed backdrop closes the sheet the same way as the close button.
			R.id.v_share_close, R.id.v_background -> {
				animateOut()
			}
		}
	}

	private fun animateOut() {
		v_share_close.animate().scaleX(0f).scaleY(0f).start()
		// Moving down by the panel's own height takes it just out of view. finish waits for
		// onAnimationEnd, so the activity stays until the slide completes.
		val animator = v_share_panel.animate().translationY(v_share_panel.height.toFloat())
				.setListener(object : AnimatorListenerAdapter() {
					override fun onAnimationEnd(animation: Animator?) {
						finish()
					}
				})
		animator?.start()
	}

	override fun useDefaultBehavior(): Boolean {
		return false
	}

	override fun finish() {
		presenter.release()
		super.finish()
		// A zero transition stops the window from animating again after the panel's own slide-out.
		overridePendingTransition(0, 0)
	}

	override fun onBackPressed() {
		// Back goes through the exit animation instead of finishing at once.
		animateOut()
	}
}
