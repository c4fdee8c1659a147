/*
 * Runs the phone-number and SMS-code login screen, with the actual code sending, logins, account
 * list and permission handling delegated to a PhoneLoginPresenter created in onCreate. onCreate
 * builds the views, slides the login container in and wires listeners, while the presenter calls
 * back into the public methods here to fill the phone number, country, and account popup. Text
 * changes in the phone and code fields recompute whether the send-code and next buttons are
 * enabled. When READ_SMS is granted and the preference allows it, an SMS content observer posts
 * codes to smsHandler, which writes them into the code field. Choosing a country comes back
 * through onActivityResult, and the menu switches to password login.
 */
package me.zennerel.user.account.activity

import android.Manifest
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qiniu.android.utils.StringUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import account.SmsContentObserver
import account.SmsCountDownTimer
import account.login.phone.PhoneLoginPresenter
import account.switcher.LoginAccountListAdapter
import app.download.PermissionUtils
import app.download.PreferenceStore
import app.download.ValidateUtils
import app.imageurl.BaseActivity
import app.net.api.WebUrlConfig
import app.resources.AnimResources
import app.resources.IdRes
import app.resources.LayoutIds
import app.resources.LayoutResources
import app.resources.LoginType
import app.resources.StringResources
import app.util.disableAssistAndAutoFill
import app.util.setClickInterval
import kotlinx.android.synthetic.main.user_activity_phone_login.*
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.model.data.user.PWUser
import me.zennerel.user.widget.DeletableEditText

class PhoneLoginActivity : BaseActivity() {
    /**
     * Country dialing code without the plus sign, as passed to phone validation, SMS sending and
     * login; defaults to "86" when setPhoneNumber receives a bare number.
     */
    var countryCode = ""
    private var countDownTimer: SmsCountDownTimer? = null
    private var smsObserver: SmsContentObserver? = null
    private var loginPresenter: PhoneLoginPresenter? = null
    private var accountPopup: PopupWindow? = null
    /**
     * Tracks whether the saved-account popup is open so a click on the phone field alternates
     * between opening and closing it; the popup's dismiss listener also resets it to false.
     */
    private var accountListShowing = false

    // Receives the verification code read from incoming SMS and fills it in
    private val smsHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Only messages whose what is 1001 are handled, and their obj must be a String or the
            // cast throws; all other messages are ignored.
            if (msg.what == 1001) {
                val content = msg.obj as String
                det_code_number.setContent(content)
            }
        }
    }

    override fun navigateUp() {
        closeActivity()
    }

    override fun onBackPressed() {
        closeActivity()
    }

    private fun closeActivity() {
        this@PhoneLoginActivity.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.user_activity_phone_login)
        loginPresenter = PhoneLoginPresenter(this)
        setupView()
        animateLoginContainer()
        bindListeners()
    }

    private fun setupView() {
        setTitle("")
        setupLoginButtons()
        // The account-list toggle icon is hidden in both fields here; showAccountPopup later
        // switches the phone field's icon state.
        det_code_number.findViewById<ImageView>(IdRes.iv_show_account).visibility = View.GONE
        det_phone_number.findViewById<ImageView>(IdRes.iv_show_account).visibility = View.GONE
        det_phone_number.findViewById<EditText>(IdRes.et_content)
                .setPadding(0, 0, 0, 0)
        det_phone_number.setHint("请输入手机号")
        det_code_number.setHint("")
        // The presenter reads the launching intent before the countdown and SMS setup, so anything
        // it fills in is already present when the buttons are first evaluated.
        this.loginPresenter?.initFromIntent()
        // Creates and starts a SmsCountDownTimer on the send-code label with zero milliseconds
        // remaining.
        startCountDown(0)
        requestSmsPermission()
    }

    private fun requestSmsPermission() {
        // A stored false for "sign_in_permission" skips both the observer and the permission
        // prompt; when the key is absent the default true lets it proceed.
        if (!PreferenceStore.getPreferenceValue(this, "sign_in_permission", true)) {
            return
        }
        if (PermissionUtils.checkPermissions(this, Manifest.permission.READ_SMS)) {
            registerSmsObserver()
        } else {
            // Request code 2311 comes back through onRequestPermissionsResult, which hands it to
            // the presenter rather than registering the observer itself.
            ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.READ_SMS),
                    2311
            )
        }
    }

    fun registerSmsObserver() {
        // A SecurityException during registration is swallowed, leaving smsObserver assigned but
        // not registered, so code entry falls back to typing.
        try {
            smsObserver = SmsContentObserver(this, smsHandler)
            contentResolver.registerContentObserver(
                    Uri.parse("content://sms"),
                    true,
                    smsObserver!!
            )
        } catch (ignored: java.lang.SecurityException) {
        }
    }

    private fun animateLoginContainer() {
        ll_login_container.alpha = 1f
        // The container starts shifted right by its measured width and animates to translation 0
        // over 500 ms; setupLoginButtons had set alpha 0, which is raised to 1 here first.
        val startValue = ll_login_container.measuredWidth.toFloat()
        val animator = ObjectAnimator.ofFloat(
                ll_login_container,
                View.TRANSLATION_X,
                startValue,
                0f
        )
        animator.duration = 500
        animator.start()
    }

    private fun bindListeners() {
        iv_wechat_login.setClickInterval {
            loginPresenter?.loginWeixin()
        }
        iv_weibo_login.setClickInterval {
            loginPresenter?.loginWeibo()
        }
        iv_qq_login.setClickInterval {
            loginPresenter?.loginQq()
        }
        tv_country_code.setClickInterval {
            startActivityForResult(
                    Intent(this, CountryCodeActivity::class.java),
                    getRequestCode()
            )
        }
        tip_words.setClickInterval {
            // The third argument false is passed unchanged to the presenter's sendSmsCode.
            this.loginPresenter?.sendSmsCode(countryCode, phoneNumber, false)
        }
        tv_next.setClickInterval {
            applyCodeInput(readCodeInput())
        }
        tv_user_agreement_url.setClickInterval {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("url", WebUrlConfig.userAgreementUrl)
            startActivity(intent)
        }
        // Both text-change subscriptions are handed to the presenter's addDisposable, and results
        // are observed on the main thread because they change button state.
        this.loginPresenter?.let {
            it.addDisposable(
                    det_phone_number.textChanges()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe {
                                updateSendCodeButton()
                                updateNextButton()
                            }
            )
        }
        this.loginPresenter?.let {
            it.addDisposable(
                    det_code_number.textChanges()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { updateNextButton() }
            )
        }
        // Toggling the agreement checkbox re-evaluates the next button, since it is one of its
        // three conditions.
        iv_user_agreement.setClickInterval {
            updateNextButton()
        }
        tv_login_feedback.setClickInterval {
            this.loginPresenter?.openLoginFeedback()
        }
        // Toggles the saved account list below the phone number field
        det_phone_number.setClickListener(object: DeletableEditText.ClickListener {
            override fun onClick() {
                // Each branch flips the flag: closed opens the list through the presenter, open
                // dismisses the popup.
                accountListShowing = if (!accountListShowing) {
                    loginPresenter?.showUserList()
                    !accountListShowing
                } else {
                    dismissAccountPopup()
                    !accountListShowing
                }
            }

        })
    }

    private fun updateNextButton() {
        // Enabled only when the code has at least 6 characters, the agreement is checked, and the
        // phone field is non-empty; for example code "12345" keeps it disabled even with
        // everything else set.
        tv_next.isEnabled = det_code_number.getContent().length >= 6 &&
                iv_user_agreement.isChecked && phoneNumber.isNotEmpty()
    }

    fun updateSendCodeButton() {
        // Requires a phone that passes validation for the current country code and a label that
        // still reads the obtain-code string, so any other label text keeps the button disabled.
        tip_words.isEnabled = ValidateUtils.isValidPhone(countryCode, this.phoneNumber) &&
                tip_words.text == getString(StringResources.login_code_obtain)
    }

    private fun applyCodeInput(codeInput: String?) {
        // A null input counts as length 0, so it neither shows the toast nor logs in. Longer than
        // 6 characters shows the prompt; for example "1234567" gives the toast.
        if (codeInput?.length ?: 0 > 6) {
            this.showToast(StringResources.login_verfication_code_prompt)
            return
        }
        // Exactly 6 characters triggers captcha login; shorter input does nothing, though
        // updateNextButton already keeps the button disabled below 6.
        if (codeInput?.length == 6) {
            this.loginPresenter?.loginWithCaptcha(
                    this.countryCode,
                    this.phoneNumber,
                    codeInput
            )
        }
    }

    fun showInvalidPhoneDialog() {
        val builder = AlertDialog.Builder(this)
                .setMessage("你输入了无效手机号码，请重新输入")
                .setPositiveButton("", null)
        val dialog = builder.create()
        dialog.disableAssistAndAutoFill()
        dialog.show()
    }

    private fun readCodeInput(): String {
        return det_code_number.getContent()
    }

    private fun setupLoginButtons() {
        ll_login_container.visibility = View.VISIBLE
        ll_login_container.alpha = 0f
        fl_huawei_login.visibility = View.GONE
        // A "from" extra of 1 hides all three third-party labels and leaves tv_huawei_login
        // unchanged. Otherwise the stored "third_login" value decides which single label is
        // visible, and the Huawei label is hidden in every one of those branches.
        if (intent.getIntExtra("from", 0) == 1) {
            tv_wechat_login.visibility = View.INVISIBLE
            tv_weibo_login.visibility = View.INVISIBLE
            tv_qq_login.visibility = View.INVISIBLE
        } else {
            val loginType = PreferenceStore.getPreferenceValue(
                    this, "third_login", 0
            )
            if (loginType == LoginType.WECHAT.value) {
                tv_wechat_login.visibility = View.VISIBLE
                tv_weibo_login.visibility = View.INVISIBLE
                tv_qq_login.visibility = View.INVISIBLE
                tv_huawei_login.visibility = View.INVISIBLE
            } else if (loginType == LoginType.WEIBO.value) {
                tv_wechat_login.visibility = View.INVISIBLE
                tv_weibo_login.visibility = View.VISIBLE
                tv_qq_login.visibility = View.INVISIBLE
                tv_huawei_login.visibility = View.INVISIBLE
            } else if (loginType == LoginType.QQ.value) {
                tv_wechat_login.visibility = View.INVISIBLE
                tv_weibo_login.visibility = View.INVISIBLE
                tv_qq_login.visibility = View.VISIBLE
                tv_huawei_login.visibility = View.INVISIBLE
            } else {
                tv_wechat_login.visibility = View.INVISIBLE
                tv_weibo_login.visibility = View.INVISIBLE
                tv_qq_login.visibility = View.INVISIBLE
                tv_huawei_login.visibility = View.INVISIBLE
            }
        }
    }

    fun clearPhoneNumberText() {
        det_phone_number.clearContent()
    }

    fun clearPhoneField() {
        // Resets the phone field's account state through resetAccountState, unlike
        // clearPhoneNumberText, which only empties its text.
        det_phone_number.resetAccountState()
    }

    fun focusPhoneNumberInput() {
        det_phone_number.requestContentFocus()
    }

    /**
     * Read fresh from the phone field on every access, so the button checks always see the current
     * input.
     */
    val phoneNumber: String
        get() = det_phone_number.getContent()

    fun fillPhoneNumber(phoneNum: String) {
        det_phone_number.setContent(phoneNum)
        det_phone_number.setSelection()
    }

    fun startCountDown(millisUntilFinished: Long) {
        // Replaces any existing timer reference without cancelling the old one.
        countDownTimer = SmsCountDownTimer(tip_words, millisUntilFinished)
        countDownTimer!!.start()
    }

    private fun stopCountDown() {
        if (this.countDownTimer != null) {
            // cancel stops further ticks, then onFinish is called directly so the timer's finish
            // handling still runs on the label before the reference is dropped.
            this.countDownTimer!!.cancel();
            this.countDownTimer!!.onFinish()
        }
        this.countDownTimer = null
    }

    override fun onDestroy() {
        stopCountDown()
        // Stopping the countdown and resetting the presenter's captcha state happen before
        // super.onDestroy.
        this.loginPresenter?.resetCaptcha()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(LayoutResources.user_password_login, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == IdRes.menu_password) {
            navigateToPasswordLogin()
            // This screen finishes after launching password login, so going back from there does
            // not return here.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun navigateToPasswordLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(
                intent.putExtra("from", this.loginPresenter?.getFromType())
        )
        overridePendingTransition(
                0,
                AnimResources.activity_exit_alpha
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result that is not an OK country-code pick, including other request codes, is
        // forwarded to the presenter.
        if (resultCode != Activity.RESULT_OK
                || requestCode != REQUEST_COUNTRY_CODE
        ) {
            this.loginPresenter?.handleActivityResult(requestCode, resultCode, data)
            return
        }
        if (data == null) {
            return
        }
        val countryCode = data.getStringExtra("country_code")
        this.countryCode = countryCode
        // The plus sign is added for display only; for example "852" is shown as "+852" while
        // countryCode stays "852".
        tv_country_code.text = String.format("+$countryCode")
        // The phone field is cleared because a number typed for the old country no longer applies;
        // the next button is then re-evaluated.
        det_phone_number.setContent("")
        updateNextButton()
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        // Every permission result, including the READ_SMS request from requestSmsPermission, goes
        // to the presenter tagged with "read_phone_num".
        this.loginPresenter?.onRequestPermissionsResult(
                this,
                "read_phone_num",
                requestCode,
                permissions,
                grantResults
        )
    }

    // Accepts either "countryCode:phone" or a bare phone number
    fun setPhoneNumber(intentPhoneNumber: String) {
        // "852:91234567" sets countryCode to "852" and the phone field to "91234567"; text without
        // a colon is taken as the whole phone number under country code 86.
        if (intentPhoneNumber.contains(":")) {
            val countryAndPhone = intentPhoneNumber.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            this.countryCode = countryAndPhone[0]
            tv_country_code.text = String.format("", countryAndPhone[0])
            det_phone_number.setContent(countryAndPhone[1])
        } else {
            countryCode = "86"
            tv_country_code.text = String.format("+86")
            det_phone_number.setContent(intentPhoneNumber)
        }
    }

    override fun onPause() {
        super.onPause()
        // The observer registered during setupView is unregistered whenever the screen pauses.
        if (smsObserver != null) {
            contentResolver.unregisterContentObserver(smsObserver!!)
        }
    }

    fun setCountryName(countryName: String?) {
        // The country label is made visible before being overwritten with the name, so a hidden
        // label becomes shown.
        if (!(tv_country_code.visibility == View.VISIBLE)) {
            tv_country_code.visibility = View.VISIBLE
        }
        tv_country_code.text = countryName
    }

    fun showAccountPopup(accounts: ArrayList<PWUser>?) {
        // Null or empty account lists return without building a popup or touching the phone
        // field's icons.
        if (accounts == null) {
            return
        }
        if (accounts.size == 0) {
            return
        }
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(
                LayoutIds.user_layout_popup_window_login_account,
                null
        )
        val recyclerView = view.findViewById<RecyclerView>(IdRes.rc_login_account)
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = linearLayoutManager
        // Selecting an account passes its country code and account to the presenter, then closes
        // the popup, which runs the dismiss listener below.
        val adapter = LoginAccountListAdapter(
                context = this,
                callback = this.loginPresenter,
                itemClick = { account, code ->
                    this.loginPresenter?.setCountryAndAccount(code, account)
                    dismissAccountPopup()
                }
        )
        adapter.setData(accounts)
        recyclerView.adapter = adapter
        accountPopup = PopupWindow(
                view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Being focusable and outside-touchable with a transparent background lets a touch outside
        // the popup dismiss it.
        accountPopup?.isFocusable = true
        accountPopup?.isOutsideTouchable = true
        accountPopup?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        accountPopup?.animationStyle = android.R.style.Animation_Dialog
        // Anchored directly below the phone field's divider with no offset, at full width.
        accountPopup?.showAsDropDown(fl_et_phone_login_devider, 0, 0)
        // On dismiss the toggle icon is restored, the clear icon reappears only if the field has
        // text, and the flag is reset so the next tap opens the list again.
        accountPopup?.setOnDismissListener {
            det_phone_number.setHideAccountImage()
            if (StringUtils.isNullOrEmpty(det_phone_number.getContent())) {
                det_phone_number.hideClearIcon()
            } else {
                det_phone_number.showClearIcon()
            }
            accountListShowing = false
        }
        det_phone_number.setShowAccountImage()
        det_phone_number.hideClearIcon()
    }

    private fun dismissAccountPopup() {
        // Dismisses only a popup that exists and is showing, so repeated calls do nothing.
        if (accountPopup != null && accountPopup!!.isShowing) {
            accountPopup?.dismiss()
        }
    }

    companion object {
        /**
         * The same value 10 is used to launch the country picker in bindListeners and to recognise
         * its result in onActivityResult.
         */
        private var REQUEST_COUNTRY_CODE: Int = 10
        fun getRequestCode(): Int {
            return REQUEST_COUNTRY_CODE
        }
    }
}
