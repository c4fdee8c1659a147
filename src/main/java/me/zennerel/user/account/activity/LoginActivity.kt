/*
 * Drives the login screen: the activity inflates its layout, creates a LoginPresenter, lets it
 * read the launching intent, then wires click handlers and a reactive input check that enables the
 * login button. User actions go to the presenter. The presenter calls back into the public methods
 * here to fill the phone field, show the country code, open the saved-account drop-down, switch
 * login modes and report errors. The presenter is the shared state: it receives activity results
 * and is handed the input subscription, so onCreate must create it before bindListeners runs.
 */
package me.zennerel.user.account.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.qiniu.android.utils.StringUtils

import androidx.appcompat.app.AlertDialog

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.BiFunction

import com.jakewharton.rxbinding4.widget.TextViewAfterTextChangeEvent

import kotlinx.android.synthetic.main.user_activity_login.*

import app.imageurl.BaseActivity
import app.util.setClickInterval
import app.download.CommonUtils
import app.download.PreferenceStore
import app.call.common.AppState
import app.core.user.R
import app.resources.LoginType
import account.switcher.LoginAccountAdapter
import account.login.phone.LoginPresenter

import me.zennerel.model.data.user.PWUser
import me.zennerel.model.exception.PwError
import me.zennerel.user.widget.DeletableEditText
import me.zennerel.user.widget.DeletablePasswordEditText

/**
 * User login page
 */
class LoginActivity : BaseActivity() {

    /**
     * Created in onCreate before bindListeners; every handler reaches it through a safe call, and
     * bindListeners hands it the input subscription.
     */
    private var presenter: LoginPresenter? = null
    /**
     * Holds the most recent drop-down; showAccountList replaces it each time it builds a new one.
     */
    private var accountPopup: PopupWindow? = null
    /**
     * Toggled by taps on the phone field and reset to false by the popup's dismiss listener, so
     * the next tap asks for the list again.
     */
    private var accountListShown = false

    /**
     * Every result is forwarded after the base class has seen it; the presenter decides which
     * request codes it handles.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any synthetic view access, and the presenter must exist
        // before bindListeners, or the handlers and the subscription hand-off would do nothing.
        setContentView(R.layout.user_activity_login)
        presenter = LoginPresenter(this)
        presenter?.initFromIntent()
        bindListeners()
    }

    override fun onDestroy() {
        // Clears the shared AppState flag before the presenter is released.
        AppState.inBackground = false
        presenter?.release()
        super.onDestroy()
    }

    /**
     * Shows the available third-party logins and marks the one used last
     */
    private fun updateLoginOptions() {
        // Shown up front; the else branch at the end hides it again when no option is available.
        ll_login_container.visibility = View.VISIBLE
        val octopus_flavor_sinaweibo = presenter?.isQqAvailable() ?: false
        val octopus_flavor_wechat = presenter?.isWeixinAvailable() ?: false
        val octopus_flavor_weibo = presenter?.isWeiboAvailable() ?: false
        val octopus_flavor_huawei = presenter?.isHuaweiFlavor() ?: false
        // The container stays visible if at least one of the four options is available. Each
        // button is then shown or removed on its own.
        if (octopus_flavor_sinaweibo || octopus_flavor_wechat || octopus_flavor_weibo || octopus_flavor_huawei) {
            ll_login_container.visibility = View.VISIBLE
            if (octopus_flavor_sinaweibo) {
                fl_qq_login.visibility = View.VISIBLE
            } else {
                fl_qq_login.visibility = View.GONE
            }
            if (octopus_flavor_wechat) {
                fl_wechat_login.visibility = View.VISIBLE
            } else {
                fl_wechat_login.visibility = View.GONE
            }
            if (octopus_flavor_weibo) {
                fl_weibo_login.visibility = View.VISIBLE
            } else {
                fl_weibo_login.visibility = View.GONE
            }
            if (octopus_flavor_huawei) {
                fl_huawei_login.visibility = View.VISIBLE
            } else {
                fl_huawei_login.visibility = View.GONE
            }
            // A "from" extra of 1 hides every last-used marker. Any other value, including the
            // default 0 when the extra is absent, looks up the stored login type.
            var from = intent.getIntExtra("from",0)
            if(from == 1){
                tv_wechat_login.visibility = View.INVISIBLE
                tv_weibo_login.visibility = View.INVISIBLE
                tv_qq_login.visibility = View.INVISIBLE
                tv_huawei_login.visibility = View.INVISIBLE
            }
            else{
                // The stored int under "third_login" defaults to 0 and is matched against the
                // LoginType values. For example, a stored LoginType.WEIBO.value leaves only
                // tv_weibo_login visible, and an unmatched value hides all four. INVISIBLE keeps
                // each marker's space in the layout.
                var lastLoginType = PreferenceStore.preferences.getInt(this,"third_login",0)
                if(lastLoginType == LoginType.WECHAT.value){
                    tv_wechat_login.visibility = View.VISIBLE
                    tv_weibo_login.visibility = View.INVISIBLE
                    tv_qq_login.visibility = View.INVISIBLE
                    tv_huawei_login.visibility = View.INVISIBLE
                }
                else if(lastLoginType == LoginType.WEIBO.value){
                    tv_wechat_login.visibility = View.INVISIBLE
                    tv_weibo_login.visibility = View.VISIBLE
                    tv_qq_login.visibility = View.INVISIBLE
                    tv_huawei_login.visibility = View.INVISIBLE
                }
                else if(lastLoginType == LoginType.QQ.value){
                    tv_wechat_login.visibility = View.INVISIBLE
                    tv_weibo_login.visibility = View.INVISIBLE
                    tv_qq_login.visibility = View.VISIBLE
                    tv_huawei_login.visibility = View.INVISIBLE
                }
                else if(lastLoginType == LoginType.HUAWEI.value) {
                    tv_wechat_login.visibility = View.INVISIBLE
                    tv_weibo_login.visibility = View.INVISIBLE
                    tv_qq_login.visibility = View.INVISIBLE
                    tv_huawei_login.visibility = View.VISIBLE
                }
                else{
                    tv_wechat_login.visibility = View.INVISIBLE
                    tv_weibo_login.visibility = View.INVISIBLE
                    tv_qq_login.visibility = View.INVISIBLE
                    tv_huawei_login.visibility = View.INVISIBLE
                }
            }
        } else {
            ll_login_container.visibility = View.GONE
        }
    }


    /**
     * The subscription result is not ignored; it is handed to the presenter below.
     */
    @SuppressLint("CheckResult")
    private fun bindListeners() {
        tv_login_problem.setOnClickListener { presenter?.openLoginProblem() }
        iv_wechat_login.setClickInterval { presenter?.loginWeixin() }
        iv_weibo_login.setClickInterval { presenter?.loginWeibo() }
        iv_qq_login.setClickInterval { presenter?.loginQq() }
        iv_huawei_login.setClickInterval { presenter?.loginHuawei() }
        // Hides the keyboard, then passes the current phone and password to the presenter.
        btn_login.setClickInterval {
            CommonUtils.hideSoftInput(this@LoginActivity)
            presenter?.login(getPhone(), getPasswordText())
        }
        // Clears the phone field before switching, so input typed in one mode does not carry into
        // the other.
        tv_login_type.setClickInterval {
            et_phone.content = ""
            presenter?.switchLoginType()
        }
        tv_country_code.setClickInterval { presenter?.openCountryCodePicker() }

        // combineLatest emits only after both fields have emitted at least once. Each emission
        // ignores the event payloads and rechecks both fields through checkLoginInput.
        val disposable = Observable.combineLatest(
            et_phone.textChanges(), det_password.textChanges(),
            BiFunction<TextViewAfterTextChangeEvent, TextViewAfterTextChangeEvent, Boolean> { phoneEvt, passwordEvt -> checkLoginInput() }
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (it) {
                    enableLoginButtonInstance()
                } else {
                    disableLoginButtonInstance()
                }
            }

        // The presenter is given the subscription and owns its lifetime from here.
        presenter?.addDisposable(disposable)

        updateLoginOptions()
        // A first tap asks the presenter to show users and sets the flag to true, even if no popup
        // appears. A second tap runs dismissAccountPopup and sets it to false.
        et_phone.setClickListener {
            accountListShown = if (!accountListShown) {
                presenter?.showUsers()
                !accountListShown
            } else {
                dismissAccountPopup()
                false
            }
        }
    }

    /**
     * Whether a phone and a password of at least 6 characters are entered
     */
    private fun checkLoginInput(): Boolean {
        // Phone must be non-empty. For example, a password of "abc12" (5 characters) fails and
        // "abc123" passes.
        if (TextUtils.isEmpty(getPhone())) {
            return false
        }
        val password = getPasswordText()
        if (TextUtils.isEmpty(password) || password.length < 6) {
            return false
        }
        return true
    }

    /**
     * Disable the login button
     */
    fun disableLoginButtonInstance() {
        btn_login.isEnabled = false
    }

    /**
     * Enable login button after inputting phone and password
     */
    fun enableLoginButtonInstance() {
        btn_login.isEnabled = true
    }

    fun getPhone() = et_phone.content

    fun getPasswordText() = det_password.password

    /**
     * Dismiss the account popup
     */
    private fun dismissAccountPopup() {
        // Does nothing if no popup was ever built or it is already closed.
        if (accountPopup != null && accountPopup!!.isShowing) {
            accountPopup?.dismiss()
        }
    }

    /**
     * Reset the account state of the phone field
     */
    fun resetPhoneAccountState() {
        et_phone.resetAccountState()
    }

    /**
     * Display the country code
     */
    fun showCountryCode(countryName: String?) {
        tv_country_code.visibility = View.VISIBLE
        tv_country_code.text = countryName
    }

    /**
     * Set phone number
     */
    fun setPhoneNumber(phoneNumber: String) {
        et_phone.setContentAndSelection(phoneNumber)
    }

    /**
     * Shows the saved accounts in a drop-down below the phone field
     */
    @SuppressLint("InflateParams")
    fun showAccountList(logins: ArrayList<PWUser>?) {
        // A null or empty list builds no popup and leaves the field and flag untouched.
        if (logins != null && logins.size != 0) {
            val contentView = LayoutInflater.from(this).inflate(R.layout.user_layout_popup_window_login_account, null)
            val recyclerView = contentView.findViewById<RecyclerView>(R.id.rc_login_account)
            val linearLayoutManager = LinearLayoutManager(this)
            linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
            recyclerView.layoutManager = linearLayoutManager
            // A selected row passes the country code and phone to the presenter in that order,
            // then closes the popup, which fires the dismiss listener.
            val accountAdapter = LoginAccountAdapter(this, presenter, { phoneNumber, cutnum ->
                presenter?.updateCountryAndAccount(cutnum, phoneNumber)
                dismissAccountPopup()
            })
            accountAdapter.setData(logins)
            recyclerView.adapter = accountAdapter
            accountPopup = PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Focusable plus outside-touchable lets a tap outside close the popup. The transparent
            // ColorDrawable(0) background lets that outside-touch dismissal work on older platform
            // versions.
            accountPopup?.isFocusable = true
            accountPopup?.isOutsideTouchable = true
            accountPopup?.setBackgroundDrawable(ColorDrawable(0))
            accountPopup?.animationStyle = android.R.style.Animation_Dialog
            // Anchored directly below the divider view with no offset.
            accountPopup?.showAsDropDown(fl_et_login_devider, 0, 0)
            // On close, the field's icon is restored based on whether the phone text is empty, and
            // the flag is reset.
            accountPopup?.setOnDismissListener {
                et_phone.setHideAccountImage()
                if(StringUtils.isNullOrEmpty(et_phone.content)){
                    et_phone.showEmptyIcon()
                }
                else{
                    et_phone.showFilledIcon()
                }
                accountListShown = false
            }
            // While the list is open, the field shows the account image and the empty icon.
            et_phone.setShowAccountImage()
            et_phone.showEmptyIcon()
        }
    }

    /**
     * Shows the error message; codes 40902 and 40006 get their own dialogs
     */
    fun showLoginError(pwError: PwError, defaultMsg: String) {
        // A non-empty server message replaces the caller's default.
        var msg: String? = defaultMsg
        if (!TextUtils.isEmpty(pwError.msg)) {
            msg = pwError.msg
        }
        // 40902 opens the register dialog and ignores the message. 40006 shows the message with a
        // button leading to captcha login. Every other code is shown as a toast.
        if (pwError.code == 40902) {
            showRegisterDialog()
        } else if (pwError.code == 40006) {
            AlertDialog.Builder(this)
                .setMessage(msg ?: "")
                .setPositiveButton(getString(R.string.user_login_find_password)) { _, _ ->
                    presenter?.openCaptchaLogin()
                }
                .setNegativeButton("取消", null)
                .create()
                .show()
        } else {
            showToast(msg)
        }
    }

    /**
     * Show register dialog
     */
    fun showRegisterDialog() {
        // The positive button hands off to the presenter's register-or-phone-login flow; the
        // negative button only closes the dialog.
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.app_id_register_tips))
            .setPositiveButton("立即注册") { _, _ ->
                presenter?.openRegisterOrPhoneLogin()
            }
            .setNegativeButton("取消", null)
            .create()
            .show()
    }

    /**
     * Clear the phone field
     */
    fun clearPhoneField() {
        // Delegates to the phone widget, whose clear behavior is its own.
        et_phone.clear()
    }

    /**
     * Inputs for overseas phone login, with the country code shown
     */
    fun showAppIdLoginUi() {
        // Sets the overseas-phone hints, labels the mode switch with the app_id_login text and
        // shows the country code.
        et_phone.hint = "请输入海外手机号"
        det_password.hint = "请输入登录密码"
        tv_login_type.text = getString(R.string.app_id_login)
        tv_country_code.visibility = View.VISIBLE
    }

    /**
     * Inputs for App ID login, with the country code hidden
     */
    fun showOverseasLoginUi(){
        // Sets the App ID hint and the overseas-phone label on the mode switch, and removes the
        // country code from the layout.
        et_phone.hint = getString(R.string.app_id_login_tips)
        det_password.hint = "请输入登录密码"
        tv_login_type.text = "海外手机号登录"
        tv_country_code.visibility = View.GONE
    }

}
