/*
 * Runs the password-setting screen for several flows, picked by the what_intent code that
 * SetPasswordPresenter reads from the launching intent. The presenter must read the extras in
 * onCreate before setupViews, because the button label and the submit path both depend on
 * getWhatIntent. Typing enables the button once six characters are present. Submitting runs the
 * full ValidateUtils check and then calls the presenter method for codes 1, 6 or 2.
 */
package me.zennerel.user.account.activity

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.util.disableAssistAndAutoFill
import app.util.setClickInterval
import app.imageurl.BaseActivity
import app.download.ValidateUtils
import app.lib.user.R
import account.login.phone.SetPasswordPresenter
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.user_activity_set_password.*

class SetPasswordActivity : BaseActivity() {
    private var presenter: SetPasswordPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_set_password)
        presenter = SetPasswordPresenter(this)
        presenter?.readIntentExtras()
        setupViews()
    }

    override fun onDestroy() {
        presenter?.destroy()
        super.onDestroy()
    }

    //设置密码提示文案
    fun setupViews() {
        setTitle(R.string.title_set_password)
        if (presenter?.getWhatIntent() == 1) {
            // Code 1, the value sent by the registration flow, labels the button "下一步" (next
            // step). Every other code, including null, labels it "完成" (done).
            btn_set_pwd_next!!.text = "下一步"
        } else {
            btn_set_pwd_next!!.text = "完成"
        }
        dv_et_pwd!!.setHint(getString(R.string.set_pwd_format_tips))
        // Input is capped at 16 characters.
        dv_et_pwd!!.setMaxLength(16)

        btn_set_pwd_next.setClickInterval { submitPassword() }

        val passwordDisposable = dv_et_pwd!!.afterTextChangeEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { textChangeEvent ->
                    val editable = textChangeEvent.editable
                    val password = if (editable == null) "" else editable.toString()
                    // This is only a length gate. For example, "abc12" keeps the button disabled
                    // and "abc123" enables it, but the full format rule is checked in
                    // submitPassword.
                    btn_set_pwd_next!!.isEnabled = password.length >= 6
                }
        presenter?.addDisposable(passwordDisposable)

        // The separate complete text performs the same submission as the button.
        tv_complete.setClickInterval { submitPassword() }
    }

    fun showFormatError() {
        val errorDialog = AlertDialog.Builder(this).setMessage(R.string.set_pwd_format_tips)
                .setPositiveButton("确认", null).create()
        errorDialog.disableAssistAndAutoFill()
        errorDialog.show()
    }

    private fun submitPassword() {
        if (ValidateUtils.isValidPassword(password)) {
            // A code other than 1, 6 or 2, or a null presenter, makes a valid password do nothing.
            // An invalid password always shows the format dialog.
            when (presenter?.getWhatIntent()) {
                1 -> presenter?.submitBindPassword(password)
                6 -> presenter?.setPassword(password)
                2 -> presenter?.resetPassword(password)
            }
        } else
            showFormatError()
    }

    private val password: String
        get() = dv_et_pwd!!.password
}
