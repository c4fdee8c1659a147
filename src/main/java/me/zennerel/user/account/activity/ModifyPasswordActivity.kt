/*
 * A change-password form with old, new and repeat password fields. Either the complete text or the
 * save menu item runs validateInput, and only on success calls
 * ModifyPasswordPresenter.submitPasswordChange. The presenter is created and set up in onCreate
 * before initViews attaches the handlers. onDestroy is forwarded to it. showContactServiceDialog
 * shows a message whose positive button adds a ServiceContactDialog, replacing any earlier one
 * that is still visible.
 */
package me.zennerel.user.account.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import app.util.WindowExtensions
import app.util.setClickInterval
import app.imageurl.BaseActivity
import app.call.common.AppConfig
import app.download.ValidateUtils
import app.core.user.R
import service.contact.ServiceContactDialog
import account.login.phone.ModifyPasswordPresenter
import kotlinx.android.synthetic.main.user_activity_modify_password.*

/**
 * 修改密码
 */
class ModifyPasswordActivity : BaseActivity() {
    var presenter: ModifyPasswordPresenter? = null
    // Holds the ServiceContactDialog most recently added by showProgressDialog, so the next call
    // can dismiss it first.
    private var progressDialog: ServiceContactDialog? = null


    fun getOldPwd(): String {
        return dv_et_old_pwd.getPassword()
    }

    fun getNewPwd(): String {
        return dv_et_new_pwd.getPassword()
    }

    private fun getRepeatPwd(): String {
        return dv_et_repeat_pwd.getPassword()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_modify_password)
        presenter = ModifyPasswordPresenter(this)
        presenter?.setupPage()

        // Runs after the presenter is assigned, so the click handlers registered here always find
        // a presenter.
        initViews()
    }

    private fun initViews() {
        setTitle(R.string.title_modify_password)

        dv_et_old_pwd.hint = "请输入旧密码"
        dv_et_new_pwd.hint = resources.getString(R.string.set_pwd_format_tips)
        dv_et_repeat_pwd.hint = "请重复输入新密码"

        // 点击完成
        tv_complete.setClickInterval {
            if (validateInput()) {
                presenter?.submitPasswordChange()
            }
        }

        tv_forget_old_password.setClickInterval {
            presenter?.requestVerifyCode(false)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // When isReviewMode is true, no items are inflated, so tv_complete is the only way to
        // submit. Returning true still lets the menu be shown.
        if (!AppConfig.isReviewMode()) {
            menuInflater.inflate(R.menu.user_save, menu)
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // super is called whatever the result, and submission happens only for menu_save with
        // valid input.
        if (item.itemId == R.id.menu_save && validateInput()) {
            presenter?.submitPasswordChange()
        }

        return super.onOptionsItemSelected(item)
    }

    // Checks run in order and stop at the first failure, so only one message appears. Example: old
    // "a", new "abc", repeat "abd". All three are non-empty, so if isValidPassword rejects "abc"
    // the format dialog shows and the mismatch is never reported. The old password is only checked
    // for emptiness.
    private fun validateInput(): Boolean {
        val old = getOldPwd()
        val new = getNewPwd()
        val repeat = getRepeatPwd()

        if (TextUtils.isEmpty(old)) {
            showToast("请输入旧密码")
            return false
        }

        if (TextUtils.isEmpty(new)) {
            showToast("请输入新密码")
            return false
        }

        if (TextUtils.isEmpty(repeat)) {
            showToast("请重复输入新密码")
            return false
        }

        // Only the new password is format-checked; the repeat value is only compared to it
        // afterwards.
        if (!ValidateUtils.isValidPassword(new)) {
            showPasswordFormatDialog()
            return false
        }

        if (new != repeat) {
            showPasswordMismatchDialog()
            return false
        }

        return true
    }

    fun showPasswordMismatchDialog() {
        val dialog = AlertDialog.Builder(this)
                .setMessage("新密码与确认密码不一致，请重新输入")
                .setPositiveButton("确认", null)
                .create()

        // Applied to the created dialog before show(), as in the other two dialog builders.
        WindowExtensions.disableAssistAndAutoFill(dialog)

        dialog.show()
    }

    fun showPasswordFormatDialog() {
        val dialog = AlertDialog.Builder(this)
                .setMessage("新密码请设置为6-16位字母、数字组合密码")
                .setPositiveButton("确认", null)
                .create()

        WindowExtensions.disableAssistAndAutoFill(dialog)

        dialog.show()
    }

    fun showContactServiceDialog(msg: String?) {
        val dialog = AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton("联系客服", { _, _->
                    showProgressDialog()
                })
                .setNegativeButton("取消", null)
                .create()

        WindowExtensions.disableAssistAndAutoFill(dialog)

        dialog.show()
    }

    private fun showProgressDialog() {
        // An earlier dialog is dismissed only if it is still visible. dismissAllowingStateLoss
        // allows this even after state has been saved.
        progressDialog?.run {
            if (isVisible) {
                dismissAllowingStateLoss()
            }
        }
        // A new instance is created and added on every call, whether or not an earlier one
        // existed.
        progressDialog = ServiceContactDialog.newInstance()
        addFragment(progressDialog)
    }
}
