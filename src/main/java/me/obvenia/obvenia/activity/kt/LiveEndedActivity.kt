/*
 * Shows the end screen of a live session: the owner name, the listen count and a background image,
 * all supplied by the presenter after start(). The presenter is created at construction, before
 * onCreate runs.
 */
package me.obvenia.obvenia.activity.kt

import android.graphics.Bitmap
import android.os.Bundle
import kotlinx.android.synthetic.main.activity_live_ended.*
import me.obvenia.obvenia.R
import me.obvenia.obvenia.util.StatusBarHelper
import me.obvenia.obvenia.presenter.kt.LiveEndedPresenter

class LiveEndedActivity : BaseActivity() {

	val presenter: LiveEndedPresenter = LiveEndedPresenter(this)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		StatusBarHelper.setStatusBarColor(this, R.color.alpha)
		setContentView(R.layout.activity_live_ended)
		presenter.start()
	}

	/**
	 * 显示主播的 id / name Btn
	 */
	fun showEndInfo(listenCount: Int, ownerId: Int, ownerName: String?) {
		tv_end_owner_name.text = ownerName
		// The count is placed into a fixed label.
		tv_listen_total.text = "$listenCount 人收听过"
		// The owner id is captured here, so each call rebinds the button to the latest id.
		btn_to_ownerinfo.setOnClickListener {
			presenter.openOwnerInfo(ownerId)
		}
		btn_quit.setOnClickListener {
			finish()
		}

	}

	/**
	 * 设置背景图片
	 */
	fun setBackgroundBitmap(bitmap: Bitmap?) {
		iv_end_live_background.setImageBitmap(bitmap)
	}

}
