/*
 * Routes every row tap to AccountBindPresenter and offers it setters and dialogs for showing
 * results. The presenter is made in onCreate, and its captcha verifier and event subscriptions are
 * set up after the listeners. It receives every activity result forwarded here and is released in
 * onDestroy before super. Dialog buttons call straight back into it.
 */
package me.obvenia.obvenia.setting.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.imageurl.BaseActivity
import app.resources.LoginType
import app.setting.presenter.AccountBindPresenter
import kotlinx.android.synthetic.main.activity_account_info.*
import me.obvenia.obvenia.R

/**
 * 账号与绑定: the phone, the password, one bound social account (WeChat, QQ or Weibo) and the
 * real-name state. The presenter does the binding and calls back the show/set methods below.
 */
class AccountInfoActivity : BaseActivity() {

    lateinit var presenter: AccountBindPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_info)
        setTitle("账号与绑定")
        presenter = AccountBindPresenter(this)
        fl_bind_phone.setOnClickListener { presenter.onPhoneClick() }
        fl_password.setOnClickListener { presenter.onPasswordClick() }
        fl_bind_wechat.setOnClickListener { presenter.requestBind(LoginType.WECHAT.value) }
        fl_bind_qq.setOnClickListener { presenter.requestBind(LoginType.QQ.value) }
        fl_bind_weibo.setOnClickListener { presenter.requestBind(LoginType.WEIBO.value) }
        fl_real_name.setOnClickListener { presenter.refreshCertification() }
        presenter.initCaptchaVerifier()
        presenter.subscribeEvents()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes on after super, whatever its request code; the presenter decides which
        // ones it handles.
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        presenter.release()
        super.onDestroy()
    }

    fun setPhoneBound(phone: String) {
        tv_phone_state.text = phone
    }

    fun showPhoneUnbound() {
        tv_phone_state.text = "未绑定"
    }

    fun setCertification(state: String) {
        tv_real_name_state.text = state
    }

    fun showWeChatBound() {
        showSnsBound(tv_wechat_state)
    }

    fun showQqBound() {
        showSnsBound(tv_qq_state)
    }

    fun showWeiboBound() {
        showSnsBound(tv_weibo_state)
    }

    // Only one social account is bound at a time.
    private fun showSnsBound(bound: android.widget.TextView) {
        // Marks the given row bound and both others unbound: e.g. showQqBound leaves WeChat and
        // Weibo at 未绑定.
        for (state in arrayOf(tv_wechat_state, tv_qq_state, tv_weibo_state)) {
            state.text = if (state == bound) "已绑定" else "未绑定"
        }
    }

    fun showChangeBindDialog(platform: Int) {
        // Continuing binds the chosen platform through the presenter; cancel does nothing and
        // keeps the old binding.
        AlertDialog.Builder(this)
                .setMessage("只能绑定一个第三方账号，绑定新账号后将解除原有绑定，是否继续？")
                .setPositiveButton("继续") { _, _ -> presenter.bindPlatform(platform) }
                .setNegativeButton("取消", null)
                .show()
    }

    fun showBindSuccessDialog(mobile: String) {
        AlertDialog.Builder(this)
                .setMessage("已绑定手机号：$mobile")
                .setPositiveButton("确定", null)
                .show()
    }

    fun showUnbindPhoneDialog() {
        // A password needs a bound phone first, so the confirm button starts the captcha step of
        // phone binding.
        AlertDialog.Builder(this)
                .setMessage("设置密码前请先绑定手机号")
                .setPositiveButton("去绑定") { _, _ -> presenter.startGetCaptcha() }
                .setNegativeButton("取消", null)
                .show()
    }

    fun showRealNameDialog(certified: Boolean) {
        AlertDialog.Builder(this)
                .setMessage(if (certified) "你已完成实名认证" else "你还没有完成实名认证")
                .setPositiveButton("确定", null)
                .show()
    }

    fun showContactServiceDialog(msg: String?) {
        AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton("确定", null)
                .show()
    }
}
