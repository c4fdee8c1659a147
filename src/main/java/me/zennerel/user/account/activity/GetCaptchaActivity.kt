/*
 * Screen where the user enters a phone number and country code, asks for an SMS code, and then
 * opens VerifyCaptchaActivity. The whatIntent extra chooses the screen title and, in
 * navigateToNext, how the verify screen is started. The presenter is created with this activity.
 * It takes the phone-number text subscription and is detached in onDestroy. The countryCode field
 * is set from the incoming intent or from CountryCodeActivity's result, and it is read when
 * checking the number, requesting the code and building the number passed on.
 */
package me.zennerel.user.account.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.imageurl.BaseActivity
import app.util.disableAssistAndAutoFill
import app.util.onClick
import app.service.ServiceRegistry
import app.call.common.AppConfig
import app.call.common.UserSession
import app.download.CommonUtils
import app.download.ValidateUtils
import app.net.api.WebUrlConfig
import app.resources.IdRes
import app.resources.LayoutIds
import app.resources.StringResources
import service.contact.ServiceContactDialog
import account.login.phone.CaptchaPresenter
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.user.widget.DeletableEditText

/**
 * Back press and up navigation both go through handleExit, so any change to exit behaviour belongs
 * there.
 */
class GetCaptchaActivity : BaseActivity() {
    private var presenter: CaptchaPresenter? = null

    // 手机号输入框的左内边距，单位 px
    private var paddingPx: Int = 0

    private var loadingDialog2: ServiceContactDialog? = null

    /**
     * Stays -1 when the extra is missing, so no title is set and navigateToNext falls to its else
     * branch.
     */
    private var whatIntent = -1
    private var phoneNumber = ""

    // 从 intentIsFresh 读取，透传给 VerifyCaptchaActivity
    private var isFresh = -1

    private var countryCode: String? = ""

    /**
     * Request code for CountryCodeActivity, also checked in onActivityResult; getRequestCode
     * exposes the same value to other callers.
     */
    companion object {
        private var countryCodeRequestCode = 10
        fun getRequestCode(): Int = countryCodeRequestCode
    }

    override fun onBackPressed() {
        handleExit()
    }

    /**
     * The presenter and paddingPx must exist before initViews, because initViews pads the field
     * and calls showCaptchaDialog, and bindClickListeners hands its subscription to the presenter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.user_activity_verify_phone)
        presenter = CaptchaPresenter(this)

        paddingPx = CommonUtils.dipToPx(this, 5f)

        initViews()

        bindClickListeners()
    }

    /**
     * The presenter's dialog is dismissed and the presenter detached before super.onDestroy.
     */
    override fun onDestroy() {
        presenter?.dismissCaptchaDialog()
        presenter?.detach()
        super.onDestroy()
    }

    /**
     * Only RESULT_OK is handled. A new country code clears the typed number, since it was checked
     * against the old code, and then re-evaluates the next button. A result from a verify screen
     * started with a result code finishes this screen with RESULT_OK as well.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when {
                requestCode == countryCodeRequestCode -> {
                    if (data == null) {
                        return
                    }
                    countryCode = data.getStringExtra("country_code")
                    findViewById<TextView>(IdRes.tv_country_code).text = String.format("+" + countryCode)
                    findViewById<DeletableEditText>(IdRes.det_phone_number).setContent("")
                    updateNextButtonState()
                }
                requestCode == 40113 -> {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                requestCode == 40114 -> {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                requestCode == 40115 -> {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }

    /**
     * Permission results go entirely to the presenter under the "read_phone_num" tag.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        presenter?.onRequestPermissionsResult(this, "read_phone_num", requestCode, permissions, grantResults)
    }

    override fun navigateUp() {
        handleExit()
    }

    fun setCountryCode(code: String?) {
        this.countryCode = code
    }

    fun getCountryCode(): String? = this.countryCode

    fun getPhoneNumber(): String {
        return this.findViewById<DeletableEditText>(IdRes.det_phone_number).getContent()
    }

    /**
     * This combined form, not the raw field text, is the number sent to the verify screen.
     */
    fun getFormattedPhoneNumber(): String {
        return CommonUtils.joinPhoneNumber(countryCode, getPhoneNumber())
    }

    fun setPhoneNumber(
        phoneNum: String
    ) {
        this.findViewById<DeletableEditText>(IdRes.det_phone_number).setContent(phoneNum)
        this.findViewById<DeletableEditText>(IdRes.det_phone_number).setSelection()
    }

    /**
     * An extra such as "1:5550100" splits at the colon, giving countryCode "1", the label "+1" and
     * the field "5550100". Without a colon, the code defaults to "86" and the whole string fills
     * the field. A missing extra counts as an empty number.
     */
    private fun initPhoneFromIntent() {
        val phoneNum = intent.getStringExtra("intentPhoneNumber")
        phoneNumber = if (phoneNum == null) "" else phoneNum
        if (phoneNumber.contains(":")) {
            val countryCodeAndPhone = phoneNumber.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            countryCode = countryCodeAndPhone[0]
            findViewById<TextView>(IdRes.tv_country_code).text = String.format("+%s", countryCodeAndPhone[0])
            findViewById<DeletableEditText>(IdRes.det_phone_number).setContent(countryCodeAndPhone[1])
        } else {
            countryCode = "86"
            findViewById<TextView>(IdRes.tv_country_code).text = String.format("+86")
            findViewById<DeletableEditText>(IdRes.det_phone_number).setContent(phoneNumber)
        }
    }

    /**
     * Hides the field's iv_show_account icon and adds the left padding to its inner EditText
     * before the intent is read.
     */
    private fun initViews() {
        val editText = findViewById<DeletableEditText>(IdRes.det_phone_number).findViewById<ImageView>(IdRes.iv_show_account)
        editText.visibility = View.GONE

        val editPhoneNumber = findViewById<DeletableEditText>(IdRes.det_phone_number).findViewById<EditText>(IdRes.et_content)
        editPhoneNumber.setPadding(paddingPx, 0, 0, 0)
        findViewById<DeletableEditText>(IdRes.det_phone_number).setHint("请输入手机号")
        initPhoneFromIntent()

        whatIntent = intent.getIntExtra("what_intent", -1)
        isFresh = intent.getIntExtra("intentIsFresh", -1)

        presenter?.showCaptchaDialog(whatIntent)

        // Only whatIntent values 2, 3, 5, 6 and 8 change the title, and only 8 also shows the
        // bind-phone tip. Other values keep the layout's title.
        when (whatIntent) {
            2 -> {
                setTitle(StringResources.title_reset_pwd)
            }
            3 -> {
                setTitle(StringResources.title_bind_phone)
            }
            5 -> {
                setTitle(StringResources.title_rebind_phone)
            }
            6 -> {
                setTitle(StringResources.title_set_password)
            }
            8 -> {
                setTitle(StringResources.title_bind_phone)
                findViewById<TextView>(IdRes.tv_bind_phone_tips).visibility = View.VISIBLE
            }
        }
    }

    /**
     * The next button is enabled only for a valid number under the current country code. The
     * agreement checkbox counts only when AppConfig.needAgreementCheck() is true; otherwise it is
     * treated as checked.
     */
    private fun updateNextButtonState(
    ) {
        var agreementChecked = true
        if (AppConfig.needAgreementCheck()) {
            agreementChecked = findViewById<CheckBox>(IdRes.iv_user_agreement).isChecked
        }

        this.findViewById<TextView>(IdRes.tv_next).isEnabled =
            ValidateUtils.isValidPhone(countryCode, getPhoneNumber()) && agreementChecked
    }

    /**
     * editTime is passed on as the countdown time. For 3 and 5 the verify screen is started with
     * request codes 40113 and 40114, and onActivityResult finishes this screen when either returns
     * OK. For 8 the verify screen also gets isFresh and the unbind flag but returns no result. For
     * 2 and any other value it is started without unbind or isFresh.
     */
    fun navigateToNext(
        editTime: Long,
        unbind: Boolean
    ) {
        when (whatIntent) {
            2 -> {
                startVerifyCaptcha(
                    editTime
                )
            }
            3 -> {
                startVerifyForResult(
                    40113,
                    editTime,
                    unbind
                )
            }
            5 -> {
                startVerifyForResult(
                    40114,
                    editTime,
                    unbind
                )
            }
            8 ->
                startVerifyWithFresh(
                    editTime,
                    isFresh,
                    unbind
                )
            else -> {
                startVerifyCaptcha(
                    editTime
                )
            }
        }
    }

    private fun startVerifyCaptcha(editTime: Long) {
        val intent = createVerifyIntent(editTime)
        startActivity(intent)
    }

    private fun startVerifyForResult(requestCode: Int, editTime: Long, unbind: Boolean) {
        val intent = createVerifyIntent(editTime)
        intent.putExtra("intentUnbind", unbind)
        startActivityForResult(intent, requestCode)
    }

    private fun startVerifyWithFresh(editTime: Long, isFresh: Int, unbind: Boolean) {
        val intent = createVerifyIntent(editTime)
        intent.putExtra("intentIsFresh", isFresh)
        intent.putExtra("intentUnbind", unbind)
        startActivity(intent)
    }

    /**
     * Every verify launch carries whatIntent, the formatted number and the countdown time. The
     * callers above add unbind or isFresh where needed.
     */
    private fun createVerifyIntent(editTime: Long) =
        Intent(this, VerifyCaptchaActivity::class.java).apply {
            putExtra("what_intent", whatIntent)
            putExtra("intentPhoneNumber", getFormattedPhoneNumber())
            putExtra("intentCountdownTime", editTime)
        }

    private fun bindClickListeners() {
        findViewById<TextView>(IdRes.tv_country_code).onClick {
            val intent = Intent(this, CountryCodeActivity::class.java)
            startActivityForResult(intent, GetCaptchaActivity.getRequestCode())
        }
        // The first request sends unbind=false. showBoundAccountDialog repeats the request with
        // true once the user agrees.
        findViewById<TextView>(IdRes.tv_next).onClick {
            presenter?.requestSmsCode(getCountryCode() ?: "", getPhoneNumber(), false)
        }

        findViewById<TextView>(IdRes.tv_user_agreement_url).onClick {
            Intent(this, WebViewActivity::class.java).run {
                putExtra("url", WebUrlConfig.userAgreementUrl)
                startActivity(this)
            }
        }

        // Each text change re-checks the number, so the button tracks the field while the user
        // types.
        presenter?.addDisposable(findViewById<DeletableEditText>(IdRes.det_phone_number).afterTextChangeEvents().subscribe {
            updateNextButtonState()
        })

        // When the agreement check is off, the checkbox cannot change the result, so no re-check
        // is needed.
        findViewById<CheckBox>(IdRes.iv_user_agreement).onClick {
            if (AppConfig.needAgreementCheck()) {
                updateNextButtonState()
            }
        }
    }

    fun showBoundAccountDialog() {
        val alertDialog = AlertDialog.Builder(this)
            .setMessage("该手机号已绑定其他帐号。若继续操作，将解绑原帐号。")
            .setPositiveButton("继续绑定") { _, _ ->
                presenter?.requestSmsCode(getCountryCode() ?: "", getPhoneNumber(), true)
            }.setNegativeButton("取消", null).create()
        alertDialog.disableAssistAndAutoFill()
        alertDialog.show()
    }

    fun showInvalidPhoneDialog() {
        val alertDialog = AlertDialog.Builder(this)
            .setMessage("你输入了无效手机号码，请重新输入")
            .setPositiveButton("确认", null)
            .create()
        alertDialog.disableAssistAndAutoFill()
        alertDialog.show()
    }

    /**
     * A visible earlier dialog is dismissed before its reference is replaced, so repeated taps do
     * not stack them.
     */
    private fun showLoadingDialog() {
        loadingDialog2?.let {
            if (it.isVisible) {
                it.dismissAllowingStateLoss()
            }
        }
        loadingDialog2 = ServiceContactDialog.newInstance()
        addFragment(loadingDialog2)
    }

    /**
     * Only whatIntent 8 asks for confirmation. Its positive button just closes the dialog. The
     * negative button sets the login state to 0 and opens the main tab with NEW_TASK and
     * CLEAR_TASK, which clears the back stack. Every other whatIntent simply finishes.
     */
    private fun handleExit() {
        if (whatIntent == 8) {
            val alertDialog = AlertDialog.Builder(this)
                .setMessage("退出后将返回至登录页面，是否退出？")
                .setPositiveButton("继续绑定", null)
                .setNegativeButton(
                    "确认退出"
                ) { _, _ ->
                    if (whatIntent == 8) {
                        UserSession.setLoginState(0)
                    }
                    ServiceRegistry.mainService?.openMainTab(this, Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                .create()
            alertDialog.disableAssistAndAutoFill()
            alertDialog.show()
        } else {
            finish()
        }
    }

    /**
     * A null message still shows the dialog. The positive button opens the contact dialog through
     * showLoadingDialog.
     */
    fun showErrorDialog(msg: String?) {
        val alertDialog = AlertDialog.Builder(this).setMessage(msg)
            .setPositiveButton("联系客服") { _, _ ->
                showLoadingDialog()
            }.setNegativeButton(
                "取消",
                null
            ).create()
        alertDialog.disableAssistAndAutoFill()
        alertDialog.show()
    }
}
