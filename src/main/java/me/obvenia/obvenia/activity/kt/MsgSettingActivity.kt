/*
 * Runs the message and push settings screen, with a presenter created in onCreate. Listeners
 * forward the push row tap and each switch toggle to the presenter. The presenter reflects state
 * back through the show and set methods. onResume lets the presenter refresh, and both onDestroy
 * and finish hand it cleanup calls, so both may run for one screen.
 */
package me.obvenia.obvenia.activity.kt

import android.os.Bundle
import android.view.View
import kotlinx.android.synthetic.main.activity_msg_setting.*
import me.obvenia.obvenia.R
import me.obvenia.obvenia.presenter.kt.MsgSettingPresenter
import org.jetbrains.anko.onCheckedChange
import org.jetbrains.anko.onClick

class MsgSettingActivity : BaseActivity() {

	/**
	 * Stays null until onCreate, which is why every call uses a safe call.
	 */
	var presenter: MsgSettingPresenter? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_msg_setting)
		presenter = MsgSettingPresenter(this)
		bindListeners()
	}

	private fun bindListeners() {
		rl_all_push.onClick { presenter?.onAllPushClick() }
		// CompoundButton also fires this listener when setCallChecked changes the state in code,
		// so the presenter's own updates come back as toggles.
		sc_call.onCheckedChange { _, isChecked -> presenter?.onCallToggled(isChecked) }
		sc_contact_message.onCheckedChange { _, isChecked -> presenter?.onContactMessageToggled(isChecked) }
		sc_group_message.onCheckedChange { _, isChecked -> presenter?.onGroupMessageToggled(isChecked) }
		sc_live.onCheckedChange { _, isChecked -> presenter?.onLiveToggled(isChecked) }
	}

	fun showPushEnabled() {
		// The per-type switches are shown only while push is on.
		ll_message_setting.visibility = View.VISIBLE
		tv_push_status.text = "已开启"
	}

	fun showPushDisabled() {
		ll_message_setting.visibility = View.GONE
		tv_push_status.text = "已关闭"
	}

	fun setCallChecked(checked: Boolean) {
		sc_call.isChecked = checked
	}

	fun setContactMessageChecked(checked: Boolean) {
		sc_contact_message.isChecked = checked
	}

	fun setGroupMessageChecked(checked: Boolean) {
		sc_group_message.isChecked = checked
	}

	fun setLiveChecked(checked: Boolean) {
		sc_live.isChecked = checked
	}

	override fun onResume() {
		super.onResume()
		presenter?.resume()
	}

	override fun onDestroy() {
		super.onDestroy()
		presenter?.destroy()
	}

	override fun finish() {
		super.finish()
		// This runs before onDestroy's destroy call, so the presenter receives release first.
		presenter?.release()
	}
}
