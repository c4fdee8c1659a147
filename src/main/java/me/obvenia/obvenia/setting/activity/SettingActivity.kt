/*
 * Runs the settings screen as a thin view. Every tap goes to a SettingPresenter, and the presenter
 * calls back into small show/hide methods to update the version text, the new-version badge, the
 * check-version button and the feedback unread count. onCreate sets the layout before it calls
 * presenter.initView and bindClickListeners, because both of them touch views from that layout.
 * onDestroy then releases the presenter.
 */
package me.obvenia.obvenia.setting.activity

import android.os.Bundle
import android.view.View
import app.imageurl.BaseActivity
import app.setting.presenter.SettingPresenter
import kotlinx.android.synthetic.main.activity_setting.*
import me.obvenia.obvenia.R

class SettingActivity : BaseActivity() {

    /**
     * The presenter is built on first access with no locking, so it must first be reached from one
     * thread; onCreate is the first place that reaches it.
     */
    val presenter: SettingPresenter by lazy(LazyThreadSafetyMode.NONE) { SettingPresenter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        setTitle(R.string.setting)
        presenter.initView()
        bindClickListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The result is passed on with the fixed tag "contact_us", and the presenter decides what
        // the grant means.
        presenter.onRequestPermissionsResult(this, "contact_us", requestCode, permissions, grantResults)
    }

    fun bindClickListeners() {
        fl_check_version.setOnClickListener {
            presenter.fetchUpdateInfo()
        }
        fl_account_info.setOnClickListener {
            presenter.openAccountInfo()
        }
        fl_call_setting.setOnClickListener {
            presenter.openCallSettings()
        }
        fl_privacy_and_notify.setOnClickListener {
            presenter.openMessageSettings()
        }
        fl_feedback.setOnClickListener {
            presenter.openFeedback()
        }
        tv_logout.setOnClickListener {
            presenter.showLogoutDialog()
        }
        tv_switch_account.setOnClickListener {
            presenter.openSwitchAccount()
        }
        fl_abount_us.setOnClickListener {
            presenter.openAboutUs()
        }
    }

    fun showNewVersion() {
        v_new_version.visibility = View.VISIBLE
    }

    fun showVersionName(versionInfo: String) {
        tv_version_name.text = versionInfo
    }

    /**
     * This shows any count as plain text, so zero appears as "0"; to remove the badge, call
     * hideFeedbackUnread instead.
     */
    fun showFeedbackUnread(unreadNum: Int) {
        tv_feedback_unread.text = unreadNum.toString()
        tv_feedback_unread.visibility = View.VISIBLE
    }

    fun hideFeedbackUnread() {
        tv_feedback_unread.visibility = View.GONE
    }

    fun enableCheckVersion() {
        fl_check_version.isEnabled = true
    }

    fun disableCheckVersion() {
        fl_check_version.isEnabled = false
    }

    fun hideNewVersion() {
        v_new_version.visibility = View.GONE
    }

    fun showVersionInfo(versionInfo: String) {
        tv_version_info.text = versionInfo
    }
}
