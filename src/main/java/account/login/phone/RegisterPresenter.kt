/*
 * Registration presenter that prefills the phone field from the device line number and drives
 * captcha-gated SMS sending. loadPhoneNumber reads the number when READ_SMS and READ_PHONE_STATE
 * are held and otherwise requests them; onPermissionGranted and onPermissionDenied handle request
 * code 2311. sendSmsCode calls postCaptcha and then showCaptcha. The GeetestSmsListener installed
 * by initSmsHelper then calls sendSmsWithCaptcha, which posts postSmsSend and calls
 * startVerifyCaptcha. countdownActive, countdownStart and wholePhoneNumber enforce a 60-second
 * resend window per full number, and subscribeCountdown also updates countdownStart from RxBus
 * events with whatIntent 1.
 */
package account.login.phone

import account.login.CaptchaSmsDialog
import account.login.GeetestListener
import account.login.auth.AccountManager
import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.telephony.TelephonyManager
import androidx.core.app.ActivityCompat
import app.call.common.UserSession
import app.network.NetworkUtils
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.download.PermissionUtils
import app.download.CommonUtils
import app.download.PreferenceStore
import app.download.ValidateUtils
import app.net.api.ApiManager
import app.net.observer.ResultObserver
import app.net.sign.RequestParams
import app.resources.StringResources
import captcha.dialog.CaptchaDialog
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import me.zennerel.model.exception.PwError
import me.zennerel.user.account.activity.RegisterActivity
import me.zennerel.user.event.CaptchaCountdownTimeEvent
import org.json.JSONObject

class RegisterPresenter(view: RegisterActivity) : SocialLoginPresenter<RegisterActivity>(view) {

    /**
     * Assigned only in loadPhoneNumber; if that never ran, the 2311 grant branch reads null and
     * phoneNumber becomes "".
     */
    private var telephonyManager: TelephonyManager? = null
    /**
     * True only after a successful postSmsSend; cleared on failure or when the joined number
     * changes.
     */
    private var countdownActive = false
    private var countdownStart = 0L
    private var smsHelper: CaptchaSmsDialog? = null
    private var loadingDialog: CaptchaDialog? = null

    private var phoneNumber = ""
    /**
     * Country code joined with the number from the last sendSmsWithCaptcha call that passed
     * validation.
     */
    private var wholePhoneNumber = ""

    /**
     * Reads the country code and number from the activity when the captcha finishes, so the form's
     * current values are used. A null code becomes "" and then goes through the phone validation
     * in sendSmsWithCaptcha.
     */
    internal class GeetestSmsListener(
            private val activity: RegisterActivity,
            private val presenter: RegisterPresenter
    ) : GeetestListener {
        override fun onRequestSMS(unbind: Boolean, geetestChallenge: String, geetestValidate: String, geetestSeccode: String) {
            val countryCode = activity.countryCode
            presenter.sendSmsWithCaptcha(
                    countryCode ?: "",
                    activity.getPhoneNumber(),
                    unbind,
                    geetestChallenge,
                    geetestValidate,
                    geetestSeccode
            )
        }
    }

    override fun onPermissionDenied(requestCode: Int) {
        super.onPermissionDenied(requestCode)
        when (requestCode) {
            // request code of the phone number permission request
            2311 -> {
                // The number is cleared and "sign_in_permission" is stored as false; other request
                // codes only reach super.
                phoneNumber = ""
                PreferenceStore.putBoolean(view, "sign_in_permission", false)
            }
            else -> {

            }
        }
    }

    @SuppressLint("MissingPermission", "HardwareIds")
    override fun onPermissionGranted(requestCode: Int) {
        super.onPermissionGranted(requestCode)
        when (requestCode) {
            2311 -> {

                try {
                    phoneNumber = telephonyManager?.line1Number ?: ""
                    // Only a "+86" number of exactly 14 characters is used, i.e. 11 digits after
                    // the prefix, and those 11 digits fill the field.
                    if (phoneNumber.startsWith("+86") && phoneNumber.length == 14) {
                        view?.setPhoneNumber(phoneNumber.substring(3))
                    }
                } catch (e: SecurityException) {
                }

            }
            else -> {

            }
        }
    }

    /**
     * super.release runs first, then the dialog made in initSmsHelper is destroyed; a null dialog
     * is skipped.
     */
    override fun release() {
        super.release()
        loadingDialog?.destroy()
    }

    @SuppressLint("MissingPermission", "HardwareIds")
    fun loadPhoneNumber() {
        val activity = view
        if (activity != null) {
            telephonyManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Both permissions must already be held. Otherwise both are requested under 2311, and
            // the number is read later in onPermissionGranted using the telephonyManager set just
            // above.
            if (PermissionUtils.checkPermissions(activity, Manifest.permission.READ_SMS)
                    && PermissionUtils.checkPermissions(
                            activity,
                            Manifest.permission.READ_PHONE_STATE
                    )) {
                phoneNumber = telephonyManager?.line1Number ?: ""
                if (phoneNumber.startsWith("+86") && phoneNumber.length == 14) {
                    view?.setPhoneNumber(phoneNumber.substring(3))
                }
            } else {
                ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE),
                        2311
                )
            }
        }
    }

    fun initSmsHelper() {
        val activity = view ?: return

        loadingDialog = CaptchaDialog(activity)
        // Local copy of the field gives a non-null value to pass to the helper.
        val loadingDialog = loadingDialog ?: return
        smsHelper = CaptchaSmsDialog(activity, loadingDialog, disposables)
        smsHelper?.setOnRequestSMSListener(GeetestSmsListener(activity, this))
    }

    fun subscribeCountdown() {
        val subscription = RxBus.getDefault()
                .toObservable(CaptchaCountdownTimeEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { event ->
                    if (event.whatIntent == 1) {
                        countdownStart = event.captchaTimestamp
                    }
                })
        addDisposable(subscription)
    }

    /**
     * Validates the number, then checks the network, each with its own toast, and sends the joined
     * country-code number. useVoice is sent as "unBinded" and passed on to showCaptcha.
     */
    fun sendSmsCode(countryCode: String, phone: String, useVoice: Boolean) {
        if (!ValidateUtils.isValidPhone(countryCode, phone)) {
            view?.showToast(StringResources.format_error_phone_number)
            return
        }
        if (!NetworkUtils.isNetworkAvailable(view)) {
            view?.showToast(StringResources.err_http_req)
            return
        }
        val phoneNumber = CommonUtils.joinPhoneNumber(countryCode, phone)
        val params = RequestParams.create()
        params.put("mobile", phoneNumber)
        params.put("source", AccountManager.getAuthSource(1))
        params.put("accountType", 4)
        params.put("unBinded", useVoice)

        val body = params.buildBody()
        ApiManager.apiService.postCaptcha(body)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<JSONObject>() {
                    override fun onSuccess(t: JSONObject) {
                        view?.dismissLoading()
                        smsHelper?.showCaptcha(useVoice)
                    }

                    override fun onFailure(error: PwError) {
                        view?.dismissLoading()
                        // 40303 shows an error dialog, 40901 the bound-account dialog, and any
                        // other code a toast with the server message.
                        if (error.code == 40303) {
                            view?.showErrorDialog(error.msg)
                        } else if (error.code == 40901) {
                            view?.showBoundAccountDialog()
                        } else {
                            view?.showToast(error.msg)
                        }
                    }

                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        addDisposable(d)
                    }

                })
    }

    /**
     * Second step, called from GeetestSmsListener with the captcha results. It repeats the
     * validation, then either reuses the open countdown or posts postSmsSend with the same keys as
     * sendSmsCode plus smsType, userId and the captcha values.
     */
    fun sendSmsWithCaptcha(
            countryCode: String,
            phone: String,
            useVoice: Boolean,
            challenge: String,
            validate: String,
            seccode: String
    ) {
        if (!ValidateUtils.isValidPhone(countryCode, phone)) {
            view?.showToast(StringResources.format_error_phone_number)
            return
        }
        if (!NetworkUtils.isNetworkAvailable(view)) {
            view?.showToast(StringResources.err_http_req)
            return
        }

        val phoneNumber = CommonUtils.joinPhoneNumber(countryCode, phone)
        // A changed country code or number closes the window, so the new number always gets a real
        // send.
        if (wholePhoneNumber != phoneNumber) {
            countdownActive = false
        }
        wholePhoneNumber = phoneNumber
        // Example: a send 15 s ago for the same number calls startVerifyCaptcha with 45 000 and
        // returns before any request or tracking.
        if (countdownActive && System.currentTimeMillis() - countdownStart < 60000L) {
            view?.startVerifyCaptcha(
                    60000L - (System.currentTimeMillis() - countdownStart),
                    useVoice
            )
            return
        }

        val params = RequestParams.create()
        params.put("mobile", phoneNumber)
        params.put("source", AccountManager.getAuthSource(1))
        params.put("accountType", 4)
        params.put("unBinded", useVoice)
        params.put("smsType", 0)
        params.put("userId", UserSession.getUserId())
        params.put("geetest_challenge", challenge)
        params.put("geetest_validate", validate)
        params.put("geetest_seccode", seccode)

        val body = params.buildBody()


        ApiManager.apiService.postSmsSend(body)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(json: JSONObject) {
                        // Opens a fresh 60-second window; the verify screen gets the full 60000.
                        countdownActive = true
                        countdownStart = System.currentTimeMillis()
                        loadingDialog?.dismiss()
                        view?.startVerifyCaptcha(60000L, useVoice)
                    }


                    override fun onFailure(error: PwError) {
                        // Clearing the flag lets the next attempt send again instead of reusing a
                        // window.
                        countdownActive = false
                        loadingDialog?.dismiss()
                        if (error.code == 40303) {
                            view?.showErrorDialog(error.msg)
                        } else if (error.code == 40901) {
                            view?.showBoundAccountDialog()
                        } else {
                            view?.showToast(error.msg)
                        }
                    }
                })
        // Reached only when a request was actually subscribed, whatever its result; the event
        // carries empty properties.
        val trackParams = JSONObject()
        SensorsDataAPI.sharedInstance(view).track("clickTelephoneNext", trackParams)
    }
}
