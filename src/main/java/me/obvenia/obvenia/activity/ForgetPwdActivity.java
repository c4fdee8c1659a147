/*
 * Lets the user set a new password after phone verification, using the phone number, phone code
 * and verification code passed in the launching intent. Rx streams drive the screen: text changes
 * enable the submit button once the password has six characters, and throttled clicks validate the
 * input and then send the reset request. The reset response is turned into a user model and saved,
 * and only then is the account saved and the activity finished with RESULT_OK plus the phone data
 * and new password. Every subscription goes into one CompositeSubscription that onDestroy cancels.
 */
package me.obvenia.obvenia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Bind;

import com.jakewharton.rxbinding.view.RxView;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.jakewharton.rxbinding.widget.TextViewAfterTextChangeEvent;

import java.util.concurrent.TimeUnit;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.model.PWUserModel;
import me.obvenia.obvenia.net.ApiClient;
import me.obvenia.obvenia.net.ApiException;
import me.obvenia.obvenia.util.BackgroundUploader;
import me.obvenia.obvenia.util.DensityUtil;
import me.obvenia.obvenia.util.DialogUtils;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

public class ForgetPwdActivity extends BaseActivity {
    @Bind(R.id.btn_submit) Button         btn_submit;
    /**
     * Created in initData, so it must exist before bindEvents adds to it.
     */
    private CompositeSubscription    subscriptions;
    private String                   phoneNumber, phoneCode, verifyCode;
    private EditText                 pwdEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgetpwd);
        initViews();
    }

    private void initViews() {
        // Must run before bindEvents, which needs both the subscriptions container and pwdEditText
        // that initData sets up.
        initData();
        bindEvents();
    }

    private void bindEvents() {
        Subscription textWatcherSub = RxTextView.afterTextChangeEvents(pwdEditText)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateSubmitButton);
        subscriptions.add(textWatcherSub);
        // ignore repeated clicks within one second
        Subscription submitSub = RxView.clicks(btn_submit)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSubmitClicked);
        subscriptions.add(submitSub);
    }

    void updateSubmitButton(TextViewAfterTextChangeEvent event) {
        // Uses the same six-character limit as checkPasswordValid: a length of 5 leaves the button
        // unclickable with the invalid color, while 6 makes it clickable.
        if (event.editable().length() >= 6) {
            btn_submit.setClickable(true);
            btn_submit.setBackgroundColor(getResources().getColor(R.color.valid_clickable_color));
        } else {
            btn_submit.setClickable(false);
            btn_submit.setBackgroundColor(getResources().getColor(R.color.invalid_clickable_color));
        }
    }

    /**
     * RxView.clicks emits Void items, so the argument carries nothing; the length is checked again
     * before anything is sent.
     */
    void onSubmitClicked(Void v) {
        if (checkPasswordValid())
            submitNewPassword();
    }

    private void initData() {
        Intent intent = getIntent();
        // A missing extra yields null here, and that null is passed on into the reset request.
        phoneNumber = intent.getStringExtra("pno");
        phoneCode = intent.getStringExtra("pcode");
        verifyCode = intent.getStringExtra("verfi_code");
        subscriptions = new CompositeSubscription();
        initTitleBar();
        pwdEditText = (EditText) findViewById(R.id.et_pwd);
    }

    private void initTitleBar() {
        DialogUtils.initTitleBar(this, "找回密码", this::onBackClicked, null);
    }

    void onBackClicked(View v) {
        finish();
    }

    private void submitNewPassword() {
        // Sends the phone code and number as one joined value, together with the verification code
        // and the current password text.
        Subscription submitDisposable = ApiClient.resetPassword(
                this, DensityUtil.joinPhoneNumber(phoneCode, phoneNumber), verifyCode, pwdEditText.getText().toString())
                .flatMap(new Func1() {
                    @Override
                    public Object call(Object obj) {
                        return uploadUser((JSONObject) obj);
                    }

                    public Observable<Void> uploadUser(JSONObject json) {
                        return BackgroundUploader.saveUser(new PWUserModel(json));
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        // The loading dialog is shown on subscribe and dismissed in both
                        // onCompleted and onError.
                        ForgetPwdActivity.this.showLoadingDialog();
                    }

                    @Override
                    public void onCompleted() {
                        ForgetPwdActivity.this.dismissLoadingDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        ForgetPwdActivity.this.dismissLoadingDialog();
                        // Errors other than ApiException only dismiss the dialog and show no
                        // message.
                        if (e instanceof ApiException) {
                            Object errMsg = ((ApiException) e).getData();
                            // Passes the server's error data, with the localized fallback text
                            // used for showing the toast.
                            ForgetPwdActivity.this.showErrorToast(errMsg, getString(R.string.password_set_failed));
                        }
                    }

                    @Override
                    public void onNext(Void t) {
                        bindSocialAccount();
                        Intent intent = new Intent();
                        intent.putExtra("openid", phoneNumber);
                        intent.putExtra("phone_code", phoneCode);
                        intent.putExtra("opentoken", pwdEditText.getText().toString());
                        // The caller receives the phone number as openid, the new password as
                        // opentoken and socialtype 3.
                        intent.putExtra("socialtype", 3);
                        ForgetPwdActivity.this.setResult(Activity.RESULT_OK, intent);
                        ForgetPwdActivity.this.finish();
                    }
                });
        subscriptions.add(submitDisposable);
    }

    private void bindSocialAccount() {
        BackgroundUploader.saveAccount(ForgetPwdActivity.this, phoneNumber, pwdEditText.getText().toString(), 3);
    }

    private boolean checkPasswordValid() {
        if (pwdEditText.getText().length() < 6) {
            // The field's hint text serves as the error message.
            showToast(this, pwdEditText.getHint().toString());
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels pending streams, including an in-flight reset request, so no callback runs
        // against the destroyed activity.
        if (subscriptions != null && !subscriptions.isUnsubscribed()) {
            subscriptions.unsubscribe();
        }
    }
}
