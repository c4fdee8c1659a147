/*
 * Runs the phone-number registration screen: the user picks a country code, types a number, and
 * either sends an SMS code to move on to VerifyCaptchaActivity or starts a third-party login. A
 * RegisterPresenter is built in onCreate with this activity and receives the Next, third-party
 * login, permission and non-picker activity-result events. The public methods
 * showBoundAccountDialog, showErrorDialog, setPhoneNumber and startVerifyCaptcha are not called
 * from within this class. The countryCode field is shared state read by validation, SMS sending
 * and the number passed on. onCreate must set the layout and create the presenter before
 * initViews, because initViews reads the synthetic views and asks the presenter which logins are
 * available.
 */
package me.zennerel.user.account.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.util.disableAssistAndAutoFill
import app.util.setClickInterval
import app.imageurl.BaseActivity
import app.download.CommonUtils
import app.download.PreferenceStore
import app.download.ValidateUtils
import app.net.api.WebUrlConfig
import app.lib.user.R
import service.contact.ServiceContactDialog
import account.login.phone.RegisterPresenter
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.user_activity_verify_phone.*
import me.zennerel.common.activity.WebViewActivity

class RegisterActivity : BaseActivity() {

    companion object {
        private var countryCodeRequestCode: Int = 10
        /**
         * The same code launches CountryCodeActivity and is matched in onActivityResult, which is
         * how a picker result is told apart from results the presenter handles.
         */
        val requestCode: Int get() = countryCodeRequestCode
    }

    private var presenter: RegisterPresenter? = null
    /**
     * Holds the dialling code without the plus sign, for example "86". It can become null if the
     * picker result lacks the extra, so the SMS calls pass "" in that case.
     */
    var countryCode: String? = ""
    /**
     * Set to 5dp in pixels in onCreate before initViews uses it as the input's left padding.
     */
    private var paddingLeft = 0
    private var phoneNumber: String = ""
    /**
     * Keeps the last contact dialog so showFragment can dismiss a visible one before adding a new
     * one.
     */
    var fragment: ServiceContactDialog? = null


    /**
     * The extra may carry "code:number". For example, "852:91234567" sets countryCode "852", shows
     * "+852" and fills "91234567". Without a colon, the whole string is the number and the code
     * defaults to 86.
     */
    fun initPhoneAndCountry() {
        val intent = intent
        phoneNumber = intent.getStringExtra("intentPhoneNumber") ?: ""
        if (phoneNumber.contains(":")) {
            val phoneNumbers = phoneNumber.split(":").dropLastWhile { it.isEmpty() }.toTypedArray()
            countryCode = phoneNumbers[0]
            tv_country_code!!.text = String.format("+%s", phoneNumbers[0])
            det_phone_number!!.setContent(phoneNumbers[1])
        } else {
            countryCode = "86"
            tv_country_code!!.text = String.format("+%s", "86")
            det_phone_number!!.setContent(phoneNumber)
        }

        // An empty extra still takes the 86 branch first. It then sets the stored permission flag
        // and asks the presenter to load the device's number.
        if (TextUtils.isEmpty(phoneNumber)) {
            PreferenceStore.putBoolean(this@RegisterActivity, "sign_in_permission", true)// 请求手机权限
            presenter?.loadPhoneNumber()
        }
    }

    /**
     * Dismissing with state loss lets this run even after the state has been saved, when a plain
     * dismiss could throw.
     */
    private fun showFragment() {
        if (fragment != null && fragment!!.isVisible) {
            fragment!!.dismissAllowingStateLoss()
        }
        fragment = ServiceContactDialog.newInstance()
        addFragment(fragment)
    }

    /**
     * Confirming re-sends the SMS request with the unbind flag set to true, unlike the Next
     * button, which sends false.
     */
    fun showBoundAccountDialog() {
        val dialog = AlertDialog.Builder(this).setMessage("该手机号已绑定其他帐号。若继续操作，将解绑原帐号。")
                .setPositiveButton("继续注册") { _, _ ->
                    presenter?.sendSmsCode(countryCode ?: "", getPhoneNumber(), true)
                }
                .setNegativeButton("取消", null).create()

        dialog.disableAssistAndAutoFill()
        dialog.show()
    }

    /**
     * The positive button opens the customer-service contact dialog, not a retry.
     */
    fun showErrorDialog(errorTips: String?) {

        val errorDialog = AlertDialog.Builder(this).setMessage(errorTips)
                .setPositiveButton("联系客服") { _, _ ->
                    showFragment()
                }.setNegativeButton("取消", null).create()

        errorDialog.disableAssistAndAutoFill()
        errorDialog.show()

    }


    fun setPhoneNumber(phoneNum: String) {
        det_phone_number.setContent(phoneNum)
        det_phone_number.setSelection()
    }

    /**
     * Only an OK picker result with data changes the code. The typed number is then cleared and
     * Next is re-checked, because a number's validity depends on the country code. A cancelled
     * pick leaves both unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RegisterActivity.countryCodeRequestCode) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                countryCode = data.getStringExtra("country_code")
                tv_country_code!!.text = String.format("+" + countryCode)
                det_phone_number!!.setContent("")
                setNextButtonIsEnable()
            }
        } else
            presenter?.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_verify_phone)
        presenter = RegisterPresenter(this)
        // The presenter's SMS helper is set up before initViews subscribes to the countdown.
        presenter?.initSmsHelper()
        paddingLeft = CommonUtils.dipToPx(this, 5f)
        initViews()
    }

    override fun onDestroy() {
        // The presenter is released before the loading indicator is dismissed and the activity is
        // torn down.
        presenter?.release()
        dismissLoading()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The "read_phone_num" key identifies this permission request to the presenter, which
        // handles the rest.
        presenter?.onRequestPermissionsResult(this, "read_phone_num", requestCode, permissions, grantResults)
    }

    private fun setupThirdPartyLogins() {
        iv_wechat_login.setClickInterval { presenter?.loginWeixin() }//微信登录
        iv_weibo_login.setClickInterval { presenter?.loginWeibo() }//微博登录
        iv_qq_login.setClickInterval { presenter?.loginQq() }//qq登录
        iv_huawei_login.setClickInterval { presenter?.loginHuawei() }
        tv_country_code.setClickInterval { startActivityForResult(Intent(this@RegisterActivity, CountryCodeActivity::class.java), RegisterActivity.requestCode) }
        // Next sends the SMS with the unbind flag false. A number already bound elsewhere is
        // handled by showBoundAccountDialog, which re-sends with true.
        tv_next.setClickInterval { presenter?.sendSmsCode(countryCode ?: "", getPhoneNumber(), false) }
        tv_user_agreement_url.setClickInterval { startActivity(Intent(this@RegisterActivity, WebViewActivity::class.java).putExtra("url", WebUrlConfig.userAgreementUrl))  }

        // The text-change subscription is handed to the presenter, so it is disposed of along with
        // the presenter's other subscriptions and Next tracks every edit.
        presenter?.addDisposable(
                det_phone_number.afterTextChangeEvents().observeOn(AndroidSchedulers.mainThread()).subscribe { setNextButtonIsEnable() })
    }

    fun getPhoneNumber(): String {
        return det_phone_number!!.content
    }

    private val formattedPhoneNumber: String
        get() = CommonUtils.joinPhoneNumber(countryCode, getPhoneNumber())

    private fun updateLoginButtons() {
        val isQq = presenter?.isQqAvailable() ?: false
        val isWechat = presenter?.isWeixinAvailable() ?: false
        val isWeibo = presenter?.isWeiboAvailable() ?: false
        val isHuawei = presenter?.isHuaweiFlavor() ?: false
        // The row is hidden only when all four options are unavailable. Otherwise each option's
        // slot is shown or hidden on its own.
        if (!isQq && !isWechat && !isWeibo && !isHuawei)
            ll_login_container!!.visibility = View.GONE
        else {
            ll_login_container!!.visibility = View.VISIBLE
            fl_qq_login!!.visibility = if (isQq) View.VISIBLE else View.GONE
            fl_wechat_login!!.visibility = if (isWechat) View.VISIBLE else View.GONE
            fl_weibo_login!!.visibility = if (isWeibo) View.VISIBLE else View.GONE
            fl_huawei_login!!.visibility = if (isHuawei) View.VISIBLE else View.GONE
        }
    }

    private fun initViews() {

        det_phone_number.findViewById<ImageView>(R.id.iv_show_account).visibility = View.GONE
        det_phone_number.findViewById<EditText>(R.id.et_content).setPadding(paddingLeft, 0, 0, 0)
        setTitle(R.string.title_register)
        det_phone_number!!.setHint("请输入手机号")
        // Shown here, but updateLoginButtons, called two steps later, may hide it again.
        ll_login_container!!.visibility = View.VISIBLE
        ll_is_agree_protocol!!.visibility = View.VISIBLE
        initPhoneAndCountry()
        updateLoginButtons()
        setupThirdPartyLogins()
        presenter?.subscribeCountdown()

    }

    private fun setNextButtonIsEnable() {
        // Validity depends on both the code and the number. The button's colour switches with its
        // enabled state so a disabled Next looks dimmed.
        if (ValidateUtils.isValidPhone(countryCode, getPhoneNumber())) {
            tv_next!!.isEnabled = true
            tv_next!!.setTextColor(ContextCompat.getColor(this, R.color.zennerel_color_c6))
        } else {
            tv_next!!.isEnabled = false
            tv_next!!.setTextColor(ContextCompat.getColor(this, R.color.zennerel_color_c6_a05))
        }
    }

    fun startVerifyCaptcha(countdownTime: Long, unbind: Boolean) {
        val intent = Intent(this@RegisterActivity, VerifyCaptchaActivity::class.java)
        // what_intent 1 tells the next screen this flow is registration; it travels with the
        // joined number, the countdown and the unbind choice.
        intent.putExtra("what_intent", 1)
        intent.putExtra("intentPhoneNumber", formattedPhoneNumber)
        intent.putExtra("intentCountdownTime", countdownTime)
        intent.putExtra("intentUnbind", unbind)
        startActivity(intent)
    }


}
