/*
 * Drives the phone-number step that sends an SMS verification code, including a Geetest challenge
 * and a one-minute resend cooldown. showCaptchaDialog must run first: it stores the source type,
 * subscribes to countdown events and builds the Geetest helper and SMS dialog. requestSmsCode
 * posts the number and, on success, opens the challenge. Solving the challenge reaches
 * CaptchaVerifyCallback, which calls requestSmsCodeWithGeetest to send the SMS or, if a code is
 * still cooling down, to resume that countdown. The per-type timestamps are shared between the
 * RxBus subscription and the send path.
 */
package account.login.phone

import org.json.JSONObject
import android.annotation.SuppressLint
import android.telephony.TelephonyManager
import app.call.common.UserSession
import app.network.NetworkUtils
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.download.CommonUtils
import app.download.PreferenceStore
import app.download.ValidateUtils
import app.imageurl.BasePresenter
import app.net.api.ApiManager
import app.net.observer.ResultObserver
import app.net.sign.RequestParams
import app.resources.StringResources
import account.login.auth.AccountManager
import account.login.CaptchaSmsDialog
import account.login.GeetestListener
import com.geetest.sdk.GT3GeetestUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import me.zennerel.model.exception.PwError
import me.zennerel.user.account.activity.GetCaptchaActivity
import me.zennerel.user.event.CaptchaCountdownTimeEvent

class CaptchaPresenter(activity: GetCaptchaActivity) : BasePresenter<GetCaptchaActivity>(activity) {

    var telephonyManager: TelephonyManager? = null
    /**
     * Set only after a successful send and cleared when the number changes or a send fails; while
     * it is false the cooldown check is skipped and every request goes to the server.
     */
    private var countdownActive = false

    /**
     * Time in epoch milliseconds of the last code sent for each source type, written by a
     * successful send or by a CaptchaCountdownTimeEvent; 0 means none yet.
     */
    private var lastSentAtType2 = 0L
    private var lastSentAtType3 = 0L
    private var lastSentAtType5 = 0L
    private var lastSentAtType6 = 0L
    private var lastSentAtType8 = 0L

    private var smsSender: CaptchaSmsDialog? = null
    private var captchaDialog: GT3GeetestUtils? = null

    private var phoneNumber = ""
    /**
     * Stays -1 until showCaptchaDialog runs; a value other than 2, 3, 5, 6 or 8 records no
     * timestamp, so it never gets a cooldown.
     */
    private var sourceType = -1
    /**
     * Full number (country code joined with local number) of the last Geetest request, used to see
     * whether the user changed the number.
     */
    private var lastWholePhoneNumber = ""

    fun showCaptchaDialog(sourceType: Int) {
        this.sourceType = sourceType

        // Each call adds one more subscription to the shared disposables, which
        // dismissCaptchaDialog releases.
        subscribeCountdownEvents()

        view?.let { activity ->
            captchaDialog = GT3GeetestUtils(activity)
            captchaDialog?.let {
                // The SMS dialog shares the presenter's disposables, so dispose() also cancels its
                // work.
                smsSender = CaptchaSmsDialog(activity, it, disposables)
                smsSender?.let {
                    // The callback routes a solved challenge back into requestSmsCodeWithGeetest
                    // on this presenter.
                    val listener = CaptchaVerifyCallback(activity, this)
                    it.setOnRequestSMSListener(listener)
                }
            }
        }
    }

    fun dismissCaptchaDialog() {
        // Disposes everything tracked, including the countdown subscription and any request still
        // in flight, before the Geetest helper is destroyed.
        dispose()
        captchaDialog?.destory()
    }

    fun subscribeCountdownEvents() {
        val disposable = RxBus.getDefault().toObservable(CaptchaCountdownTimeEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<CaptchaCountdownTimeEvent> {
                    override fun accept(event: CaptchaCountdownTimeEvent) {
                        // whatIntent picks which type's timestamp to update, so a send made
                        // elsewhere also starts the cooldown here; other values are ignored.
                        when (event.whatIntent) {
                            2 -> lastSentAtType2 = event.captchaTimestamp
                            3 -> lastSentAtType3 = event.captchaTimestamp
                            5 -> lastSentAtType5 = event.captchaTimestamp
                            6 -> lastSentAtType6 = event.captchaTimestamp
                            8 -> lastSentAtType8 = event.captchaTimestamp
                            else -> {
                            }
                        }
                    }
                })
        addDisposable(disposable)
    }

    @SuppressLint("MissingPermission", "HardwareIds")
    override fun onPermissionGranted(requestCode: Int) {
        super.onPermissionGranted(requestCode)
        if (requestCode == 2311) {
            // Reads the device's own number, or "" if there is no manager or no number.
            phoneNumber = telephonyManager?.line1Number ?: ""
            // Prefills only a number of exactly 14 characters with this prefix, for example "+86"
            // plus 11 digits, and strips the 3-character prefix so only the 11 digits reach the
            // field.
            if (phoneNumber.startsWith("+86") && phoneNumber.length == 14) {
                view?.setPhoneNumber(phoneNumber.substring(3))
            }
        }
    }

    override fun onPermissionDenied(requestCode: Int) {
        super.onPermissionDenied(requestCode)
        if (requestCode == 2311) {
            phoneNumber = ""
            // Stores false under "sign_in_permission" so the denial is remembered.
            PreferenceStore.putBoolean(view, "sign_in_permission", false)
        }
    }

    fun requestSmsCode(countryCode: String, phoneNumber: String, unBinded: Boolean) {
        if (!ValidateUtils.isValidPhone(countryCode, phoneNumber)) {
            view?.showInvalidPhoneDialog()
            return
        }
        if (!NetworkUtils.isNetworkConnected(view)) {
            view?.showToast(StringResources.err_http_req)
            return
        }
        // This first request omits userId and the Geetest fields, which are only sent by
        // requestSmsCodeWithGeetest.
        val params = RequestParams.obtain()
        params.put("mobile", CommonUtils.joinPhoneNumber(countryCode, phoneNumber))
        params.put("source", AccountManager.getAuthSource(sourceType))
        params.put("accountType", 4)
        params.put("unBinded", unBinded)
        val body = params.buildBody()

        ApiManager.apiService
                .postCaptcha(body)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<JSONObject>() {
                    override fun onSuccess(t: JSONObject) {
                        view?.dismissLoading()
                        // Success here does not send the code; it opens the challenge, whose
                        // result arrives through CaptchaVerifyCallback.
                        smsSender?.showCaptcha(unBinded)
                    }

                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        addDisposable(d)
                    }

                    override fun onError(error: PwError) {
                        view?.dismissLoading()
                        // Error 40303 shows a dialog, 40901 the bound-account dialog, and any
                        // other code only a toast.
                        if (error.code == 40303) {
                            view?.showErrorDialog(error.msg)
                        } else if (error.code == 40901) {
                            view?.showBoundAccountDialog()
                        } else {
                            view?.showToast(error.msg)
                        }
                    }
                })
    }

    fun requestSmsCodeWithGeetest(countryCode: String, phoneNumber: String, unBinded: Boolean, geetestChallenge: String, geetestValidate: String, geetestSeccode: String) {
        if (!ValidateUtils.isValidPhone(countryCode, phoneNumber)) {
            view?.showInvalidPhoneDialog()
            return
        }
        if (!NetworkUtils.isNetworkConnected(view)) {
            view?.showToast(StringResources.err_http_req)
            return
        }

        val wholePhoneNumber = CommonUtils.joinPhoneNumber(countryCode, phoneNumber)
        // A different number ends any cooldown, so a new number is always sent to the server.
        if (lastWholePhoneNumber != wholePhoneNumber) countdownActive = false
        lastWholePhoneNumber = wholePhoneNumber

        // A code was already sent to this number within the last minute: continue its countdown
        if (countdownActive) {
            // For example, if the code was sent at 1,000,000 ms and it is now 1,020,000 ms, 20,000
            // < 60,000, so the user moves on with 40,000 ms left and no new request is made.
            if (sourceType == 2 && System.currentTimeMillis() - lastSentAtType2 < 60000L) {
                view?.navigateToNext(remainingCooldown(lastSentAtType2), unBinded)
                return
            } else if (sourceType == 3 && System.currentTimeMillis() - lastSentAtType3 < 60000L) {
                view?.navigateToNext(remainingCooldown(lastSentAtType3), unBinded)
                return
            } else if (sourceType == 5 && System.currentTimeMillis() - lastSentAtType5 < 60000L) {
                view?.navigateToNext(remainingCooldown(lastSentAtType5), unBinded)
                return
            } else if (sourceType == 6 && System.currentTimeMillis() - lastSentAtType6 < 60000L) {
                view?.navigateToNext(remainingCooldown(lastSentAtType6), unBinded)
                return
            } else if (sourceType == 8 && System.currentTimeMillis() - lastSentAtType8 < 60000L) {
                view?.navigateToNext(remainingCooldown(lastSentAtType8), unBinded)
                return
            }
        }
        val params = RequestParams.obtain()
        params.put("mobile", wholePhoneNumber)
        params.put("source", AccountManager.getAuthSource(sourceType))
        params.put("accountType", 4)
        params.put("unBinded", unBinded)
        params.put("userId", UserSession.getUserId())
        params.put("geetest_challenge", geetestChallenge)
        params.put("geetest_validate", geetestValidate)
        params.put("geetest_seccode", geetestSeccode)
        val body = params.buildBody()

        ApiManager.apiService
                .postSmsSend(body)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<JSONObject>() {
                    // Records the send time only for the current source type, then hands the next
                    // screen a full 60,000 ms countdown.
                    override fun onSuccess(t: JSONObject) {
                        countdownActive = true
                        if (sourceType == 2) {
                            lastSentAtType2 = System.currentTimeMillis()
                        } else if (sourceType == 3) {
                            lastSentAtType3 = System.currentTimeMillis()
                        } else if (sourceType == 5) {
                            lastSentAtType5 = System.currentTimeMillis()
                        } else if (sourceType == 6) {
                            lastSentAtType6 = System.currentTimeMillis()
                        } else if (sourceType == 8) {
                            lastSentAtType8 = System.currentTimeMillis()
                        }
                        captchaDialog?.dismissGeetestDialog()
                        view?.navigateToNext(60000L, unBinded)
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onError(error: PwError) {
                        // A failed send clears the cooldown, so the next attempt always contacts
                        // the server.
                        countdownActive = false
                        captchaDialog?.dismissGeetestDialog()
                        if (error.code == 40303) {
                            view?.showErrorDialog(error.msg)
                        } else if (error.code == 40901) {
                            view?.showBoundAccountDialog()
                        } else {
                            view?.showToast(error.msg)
                        }
                    }
                })
    }

    /**
     * Milliseconds left in the 60-second window; it is negative once the window has passed, but
     * callers only use it while under 60,000 ms have elapsed.
     */
    fun remainingCooldown(lastSentAt: Long) = 60000L - (System.currentTimeMillis() - lastSentAt)

    /**
     * Adapter from the Geetest dialog to the presenter; it reads the country code and number from
     * the activity at callback time, using "" when there is no country code.
     */
    class CaptchaVerifyCallback(private val activity: GetCaptchaActivity, private val presenter: CaptchaPresenter) : GeetestListener {

        override fun onRequestSMS(unLogin: Boolean, geetestChallenge: String, geetestValidate: String, geetestSeccode: String) {
            val countryCode = activity.getCountryCode() ?: ""
            presenter.requestSmsCodeWithGeetest(countryCode,
                    activity.getPhoneNumber(), unLogin, geetestChallenge, geetestValidate, geetestSeccode)
        }
    }

}
