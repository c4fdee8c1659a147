/*
 * Checks the SMS code the user typed, then moves on according to what_intent. verify sends the
 * bind call for flows 3, 5 and 8 and the plain verify call otherwise. On success, onVerified opens
 * SetPasswordActivity, ends bind flow 8, or returns RESULT_OK. The resend timer and any open
 * requests end in onDestroy.
 */
package me.zennerel.user.account.activity

import org.json.JSONObject
import account.SmsCountDownTimer
import account.login.auth.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import app.cache.user.UserDao
import app.call.common.router.AppRouter
import app.imageurl.BaseActivity
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.sign.RequestParams
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.util.setClickInterval
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import kotlinx.android.synthetic.main.user_activity_verify_captcha.*
import me.obvenia.obvenia.R
import me.zennerel.model.exception.PwError
import me.zennerel.user.event.RefreshPhoneNumberEvent

/**
 * 输入短信验证码。what_intent: 1 注册、2 重置密码、6 设置密码(校验后去设置密码)；
 * 3 绑定、5 更换、8 登录后补绑手机号(校验后直接绑定)。
 */
class VerifyCaptchaActivity : BaseActivity() {

    /**
     * Holds the request subscriptions so onDestroy can drop them and no callback reaches a
     * finished screen.
     */
    private val disposables = CompositeDisposable()
    private var countDownTimer: SmsCountDownTimer? = null
    /**
     * Stays -1 when there is no what_intent extra. That value falls into both else branches, so
     * the plain verify call runs and RESULT_OK is returned.
     */
    private var whatIntent = -1
    private var phoneNumber = ""
    private var unbind = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_verify_captcha)
        whatIntent = intent.getIntExtra("what_intent", -1)
        phoneNumber = intent.getStringExtra("intentPhoneNumber") ?: ""
        unbind = intent.getBooleanExtra("intentUnbind", false)
        // Each colon becomes a space behind a leading plus: "86:123456" shows as "+86 123456".
        tv_phone_number.text = "+" + phoneNumber.replace(":", " ")
        // Defaults to 60000 ms when the caller passes no countdown.
        countDownTimer = SmsCountDownTimer(tv_resend, intent.getLongExtra("intentCountdownTime", 60000L))
        countDownTimer?.start()
        // A new code needs the captcha check of the previous screen, so resending goes back there.
        tv_resend.setClickInterval { finish() }
        et_verify_code.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Only exactly six characters enable next. A null Editable gives null rather than
                // 6, so it disables the button.
                tv_next.isEnabled = s?.length == 6
            }
        })
        tv_next.setClickInterval { verify(et_verify_code.text.toString()) }
    }

    override fun onDestroy() {
        countDownTimer?.cancel()
        disposables.dispose()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only flow 6 is started for a result, so only its success finishes this screen with
        // RESULT_OK for its own caller.
        if (requestCode == SET_PASSWORD_RC && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * For bind flows 3, 5 and 8, the number is saved locally and the refresh event is posted
     * before onSuccess runs.
     */
    private fun verify(code: String) {
        val params = RequestParams.create()
        params.put("mobile", phoneNumber)
        params.put("code", code)
        val request: Observable<JSONObject> = when (whatIntent) {
            3, 5, 8 -> {
                params.put("unBinded", unbind)
                // The bound number goes into the local user, and the screens showing it reload.
                ApiManager.apiService.bindMobile(params.buildBody())
                    .flatMap { json -> UserDao.updateMobile(phoneNumber).toObservable().map { json } }
                    .doOnNext { RxBus.getDefault().post(RefreshPhoneNumberEvent()) }
            }
            else -> ApiManager.apiService.postSmsVerify(params.buildBody())
        }
        request.compose(SchedulerProvider.ioToMain())
            .subscribe(object : ApiCallback<JSONObject>() {
                override fun onSubscribe(d: Disposable) {
                    // The subscription is added before the loading shows, so onDestroy disposes it
                    // even in the middle of a request.
                    disposables.add(d)
                    showLoading(false)
                }

                override fun onSuccess(data: JSONObject) {
                    dismissLoading()
                    // The code is passed on as intentVerifyCode for the set-password screen.
                    onVerified(code)
                }

                override fun onError(error: PwError) {
                    dismissLoading()
                    super.onError(error)
                }
            })
    }

    private fun onVerified(code: String) {
        when (whatIntent) {
            1, 2, 6 -> {
                val intent = Intent(this, SetPasswordActivity::class.java)
                intent.putExtra("what_intent", whatIntent)
                intent.putExtra("intentPhoneNumber", phoneNumber)
                intent.putExtra("intentVerifyCode", code)
                intent.putExtra("intentUnbind", unbind)
                if (whatIntent == 6) {
                    startActivityForResult(intent, SET_PASSWORD_RC)
                } else {
                    startActivity(intent)
                }
            }
            8 -> {
                // A new user (intentIsFresh 1) still has to complete the profile.
                if (intent.getIntExtra("intentIsFresh", 0) == 1) {
                    startActivity(Intent(this, CompleteUserProfileActivity::class.java))
                } else {
                    AccountManager.setUpCurrentUser(null)
                    AppRouter.getInstance().start(this, false)
                }
                // finish runs in both branches, so this screen always leaves the back stack in
                // flow 8.
                finish()
            }
            else -> {
                // Flows 3 and 5, and any unlisted what_intent, end here and report RESULT_OK to
                // the caller.
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    companion object {
        /**
         * This request code is matched in onActivityResult to pick out the set-password result.
         */
        private const val SET_PASSWORD_RC = 40116
    }
}
