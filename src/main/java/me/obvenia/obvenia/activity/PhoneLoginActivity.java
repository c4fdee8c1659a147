/*
 * Runs the login and registration screen, where a user signs in with a phone number and password
 * or through QQ, Weibo or WeChat. Button and text-change streams feed the phone path: login either
 * reopens the verification screen for the same credentials or posts to signin_number. An
 * unregistered number leads to a confirm dialog, a captcha request and then
 * FillVerificationCodeActivity. Social results arrive through onActivityResult, qqListener or
 * WxShareReceiver and all go to loginWithSocial. Both paths end in CompleteUserProfileActivity or
 * onLoginSuccess, which sets loggedIn so that finish runs the post-login steps. Every request is
 * held in subscriptions, which are dropped on finish and in onDestroy.
 */
package me.obvenia.obvenia.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;

import com.alibaba.fastjson.JSON;
import com.jakewharton.rxbinding.view.RxView;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.jakewharton.rxbinding.widget.TextViewAfterTextChangeEvent;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import me.obvenia.obvenia.ObveniaApp;
import me.obvenia.obvenia.R;
import me.obvenia.obvenia.db.MessageDao;
import me.obvenia.obvenia.model.PWUserModel;
import me.obvenia.obvenia.net.ApiClient;
import me.obvenia.obvenia.net.ApiException;
import me.obvenia.obvenia.net.TcpConnectionManager;
import me.obvenia.obvenia.service.SynchronizedService;
import me.obvenia.obvenia.util.BackgroundUploader;
import me.obvenia.obvenia.util.DensityUtil;
import me.obvenia.obvenia.util.MessageRouter;
import me.obvenia.obvenia.util.PageStats;
import me.obvenia.obvenia.util.PasswordEncoder;
import me.obvenia.obvenia.util.PrefStore;
import me.obvenia.obvenia.wbapi.KTWBEntryActivity;
import me.obvenia.obvenia.widget.BalanceAlertDialog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

/**
 * 登录界面
 * 流程：输入手机号和密码，点击“登录或注册”（执行login方法）---》未注册时提示并发送短信验证码 --》打开验证界面
 * 也可使用QQ、微博、微信登录
 */

public class PhoneLoginActivity extends BaseActivity3 {

    /**
     * Filled by PhoneLoginActivity$$ViewBinder; updateSubmitButton restyles it and WxShareReceiver
     * checks its visibility.
     */
    @Bind(R.id.btn_submit)
    Button btn_submit;
    private EditText phoneInput, passwordInput;
    private TextView pcodeView;
    /**
     * Dialling code without the plus sign; any value other than "86" makes phone numbers go
     * through DensityUtil.formatPhone. The 6000 result replaces it.
     */
    private String phoneCode = "86";
    /**
     * Set only by onLoginSuccess, just before it calls finish, which then runs the app's logged-in
     * callbacks.
     */
    private boolean loggedIn = false;
    private String country = "中国";
    private LinearLayout wechatLoginButton, qqLoginButton, weiboLoginButton;
    private BalanceAlertDialog registerDialog;
    private BalanceAlertDialog errorDialog;
    private WxShareReceiver wxShareReceiver;
    private IWXAPI wxApi;
    private Tencent tencent;
    /**
     * accessToken and openId hold the last good QQ credentials and serve as fallbacks when a QQ
     * response lacks those keys.
     */
    private String accessToken;
    private String openId;

    /**
     * Created in bindClicks and used by every network method, so bindClicks must have run before
     * any request is made.
     */
    private CompositeSubscription subscriptions;
    PrefStore settings = PrefStore.getInstance();

    /**
     * login compares the current phone and password with these values; both start as null, so the
     * first attempt always goes to the server.
     */
    private String previousPhone, previousPassword;                                         // 从验证码界面返回的手机号和密码，与本次输入一致时直接进入验证码界面
    /**
     * 30 * 1000 = 30000 ms, passed to the verification screen as "countdown" and replaced by the
     * "remain_time" it sends back.
     */
    private long countdownMillis = 30 * 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_phonelogin);

        // Must follow setContentView, because init looks up views by id.
        init();
    }

    private void init() {
        // SDKs are set up before bindClicks, because the WeChat click handler uses wxApi and QQ
        // login uses tencent.
        initSdks();
        // Clears every notification this app has posted while the login screen opens.
        cancelNotifications();
        initViews();
        bindClicks();
    }

    private void initViews() {
        initTitleBar();

        phoneInput = (EditText) findViewById(R.id.et_num);
        passwordInput = (EditText) findViewById(R.id.et_pwd);
        pcodeView = (TextView) findViewById(R.id.tv_pcode);

        TextView tv_overseas_login = (TextView) findViewById(R.id.tv_overseas_login);
        tv_overseas_login.setText(Html.fromHtml("<u>海外手机号登录</u>"));
        // With the defaults this shows "+86(中国)"; case 6000 of onActivityResult rewrites it in the
        // same format.
        pcodeView.setText("+" + phoneCode + "(" + country + ")");

        qqLoginButton = (LinearLayout) findViewById(R.id.tv_qq_login);
        weiboLoginButton = (LinearLayout) findViewById(R.id.tv_weibo_login);
        wechatLoginButton = (LinearLayout) findViewById(R.id.tv_weichat_login);
    }

    private void bindClicks() {
        // The subscriptions created here are ended again by both finish and onDestroy.
        subscriptions = new CompositeSubscription();
        final PrefStore prefStore = PrefStore.getInstance();


        // Each tappable view becomes a click stream that goes through e(1, TimeUnit.SECONDS) and
        // a(AndroidSchedulers.mainThread()) before its handler runs.
        Observable<Void> submitClicks = RxView.clicks(findViewById(R.id.btn_submit))
                .e(1, TimeUnit.SECONDS)
                .a(AndroidSchedulers.mainThread());
        subscriptions.a(
                submitClicks
                .subscribe(aVoid -> onSubmitClick(prefStore, aVoid))
        );

        // 输入框变化时更新提交按钮的状态
        Observable<TextViewAfterTextChangeEvent> phoneEvents = RxTextView.afterTextChangeEvents(phoneInput);
        Observable<TextViewAfterTextChangeEvent> passwordEvents = RxTextView.afterTextChangeEvents(passwordInput);
        // The combining lambda ignores both events and reads the two fields again through
        // checkInputValid, so the button state always reflects the current text of both.
        subscriptions.a(
          Observable
                  .a(phoneEvents, passwordEvents, (phoneEvent, passwordEvent) -> onInputChanged(phoneEvent, passwordEvent))
                  .subscribe(valid -> updateSubmitButton(valid))
        );

        Observable<Void> pcodeClicks = RxView.clicks(pcodeView)
                .e(1, TimeUnit.SECONDS)
                .a(AndroidSchedulers.mainThread());
        subscriptions.a(
                pcodeClicks
                .subscribe(click -> openCountryPicker(click))
        );

        Observable<Void> qqClicks = RxView.clicks(qqLoginButton)
                .e(1, TimeUnit.SECONDS)
                .a(AndroidSchedulers.mainThread());
        subscriptions.a(
                qqClicks
                .subscribe(aVoid -> onQqClick(prefStore, aVoid))
        );

        Observable<Void> weiboClicks = RxView.clicks(weiboLoginButton)
                .e(1, TimeUnit.SECONDS)
                .a(AndroidSchedulers.mainThread());
        subscriptions.a(
                weiboClicks.subscribe(
                        aVoid -> onWeiboClick(prefStore, aVoid))
        );


        Observable<Void> wechatClicks = RxView.clicks(wechatLoginButton)
                .e(1, TimeUnit.SECONDS)
                .a(AndroidSchedulers.mainThread());
        subscriptions.a(
                wechatClicks
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        loginWithWechat(prefStore);
                    }
                })
        );

    }

    void onSubmitClick(PrefStore prefStore, Void aVoid) {
        // Hides the keyboard for the phone field if it has focus and otherwise for the password
        // field.
        View curInputfocusView = phoneInput.hasFocus() ? phoneInput : passwordInput;
        DensityUtil.hideKeyboard(curInputfocusView, this);

        // Stops before any request when offline, showing the same network toast as checkNetwork.
        if (!DensityUtil.isNetworkAvailable(this)) {
            showToast(getResources().getString(R.string.umeng_common_network_break_alert));
            return;
        }

        String phone = phoneInput.getText().toString();
        // For "86" the text is sent as typed; for any other code, such as "852", it goes through
        // formatPhone first.
        if (!"86".equals(phoneCode)) {
            phone = DensityUtil.formatPhone(phoneCode, phoneInput.getText().toString());
        }
        // force is false here, so a server reply makes loginWithNumber save the typed credentials.
        login(phone, passwordInput.getText().toString(), false);

        // Once-only tracking: the flag is set to 1 before the event is sent, so "k18" is sent at
        // most once while the flag stays 1. The other click and success events follow the same
        // pattern.
        if (prefStore.isStatEnabled() && prefStore.getPhoneLoginClickFlag() == 0) {
            prefStore.setPhoneLoginClickFlag(1);
            ObveniaApp app = (ObveniaApp)getApplicationContext();
            app.trackEvent("k18");
        }
    }

    /**
     * The event values are not used; validity comes only from the fields' current text.
     */
    Boolean onInputChanged(TextViewAfterTextChangeEvent phoneEvent, TextViewAfterTextChangeEvent passwordEvent) {
        return checkInputValid();
    }

    void updateSubmitButton(Boolean valid) {
        // Besides colouring the button, setClickable toggles whether the button accepts taps at
        // all.
        if (valid) {
            btn_submit.setClickable(true);
            btn_submit.setBackgroundColor(this.getResources().getColor(R.color.valid_clickable_color));
        } else {
            btn_submit.setClickable(false);
            btn_submit.setBackgroundColor(this.getResources().getColor(R.color.invalid_clickable_color));
        }
    }

    void openCountryPicker(Void click) {
        // The chosen code and country come back under request code 6000.
        startActivityForResult(new Intent(this, CountriesPhoneCodeActivity.class), 6000);
    }

    void onQqClick(PrefStore prefStore, Void onQqClick) {
        loginWithQq(prefStore);
    }

    void onWeiboClick(PrefStore prefStore, Void onWeiboClick) {
        loginWithWeibo(prefStore);
    }

    private void loginWithWechat(PrefStore prefStore) {
        if (checkNetwork()) {
            // Shows a toast and sends nothing if the WeChat app is missing.
            if (!wxApi.isWXAppInstalled()) {
                showToast(getString(R.string.wechat_not_installed));
            } else {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                // The device id goes into the auth request's state field. The auth code comes back
                // as a broadcast to WxShareReceiver, not through onActivityResult.
                req.state = DensityUtil.getDeviceId(this);
                wxApi.sendReq(req);

                // wechat login event
                if (prefStore.isStatEnabled() && prefStore.getWechatLoginClickFlag() == 0) {
                    prefStore.setWechatLoginClickFlag(1);
                    ObveniaApp app = (ObveniaApp)getApplicationContext();
                    app.trackEvent("k21");
                }
            }
        }

    }

    private void loginWithWeibo(PrefStore prefStore) {
        if (checkNetwork()) {
            // The Weibo result comes back as request code 7000 and leads to loginWithSocial with
            // type 1.
            startWeiboLogin();

            // weibo login event
            if (prefStore.isStatEnabled() && prefStore.getWeiboLoginClickFlag() == 0) {
                prefStore.setWeiboLoginClickFlag(1);
                ObveniaApp app = (ObveniaApp)getApplicationContext();
                app.trackEvent("k22");
            }
        }
    }

    /**
     * Returns false after showing the network toast when DensityUtil reports no connection, and
     * true otherwise.
     */
    private boolean checkNetwork() {
        boolean isNetConnected = true;
        if (!DensityUtil.isNetworkAvailable(this)) {
            showToast(getResources().getString(R.string.umeng_common_network_break_alert));
            isNetConnected = false;
        }

        return isNetConnected;
    }

    private void loginWithQq(PrefStore prefStore) {
        if (checkNetwork()) {
            // Unlike the Weibo path, the QQ click event is counted before the login starts.
            if (prefStore.isStatEnabled() && prefStore.getQqLoginClickFlag() == 0) {
                prefStore.setQqLoginClickFlag(1);
                ObveniaApp app = (ObveniaApp)getApplicationContext();
                app.trackEvent("k20");
            }
            startQqLogin();
        }
    }

    private void cancelNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    private void initSdks() {
        // The same id string is used to create and to register the WeChat API; onDestroy
        // unregisters it.
        wxApi = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID", true);
        wxApi.registerApp("WECHAT_APP_ID");

        wxShareReceiver = new WxShareReceiver();
        // Only broadcasts with this exact action reach WxShareReceiver. onDestroy unregisters it.
        registerReceiver(wxShareReceiver, new IntentFilter("me.obvenia.obvenia.ACTION_WXSHARE.SUCCESS"));

        // The application context is given to the Tencent SDK; qqListener receives its login
        // results.
        tencent = Tencent.createInstance("QQ_APP_ID", this.getApplicationContext());


    }

    /**
     * Shared by all three social logins. type is 1 for Weibo, 2 for QQ and 4 for WeChat, and
     * trackLoginStat uses the same codes.
     */
    private void loginWithSocial(int type, String openId, String openToken) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("social_type", String.valueOf(type)));
        params.add(new BasicNameValuePair("social_uid", openId));
        params.add(new BasicNameValuePair("access_token", openToken));
        params.add(new BasicNameValuePair("device_id", DensityUtil.getDeviceId(this)));
        params.add(new BasicNameValuePair("version", DensityUtil.getVersion(this)));
        params.add(new BasicNameValuePair("app", DensityUtil.getAppName(this)));

        Subscription subscription = ApiClient.request(this, params, "v2.0/account/signin_social")
                .c(new Func1<Object, Observable<PWUserModel>>() {
                    @Override
                    public Observable<PWUserModel> call(Object o) {
                        // Assumes the request emits a JSONObject; any other object fails the cast
                        // and goes to onError.
                        JSONObject jsonObject = (JSONObject) o;
                        return toUserModel(jsonObject);
                    }

                    public Observable<PWUserModel> toUserModel(JSONObject o) {
                        PWUserModel user = new PWUserModel(o);

                        // Focus counts and push settings are stored only when "fresh" is present
                        // and equals 0. When the key is missing nothing is stored, but the user is
                        // still saved.
                        if (o.has("fresh") && o.optInt("fresh") == 0) {
                            try {
                                // 存储关注信息,写入push_str 信息
                                JSONObject object = new JSONObject();
                                // Stored per uid as JSON under "focused_msg", and the user's
                                // settings are also copied into the app-wide settings.
                                object.put("focused_count", user.focused_count);
                                object.put("focused_new", user.focused_new);
                                PageStats.putUserString(PhoneLoginActivity.this, user.uid, "focused_msg", object.toString());
                                ObveniaApp.getInstance().getSettings().copy(user.settings);

                                String push_str = JSON.toJSONString(user.settings);
                                PageStats.putUserString(PhoneLoginActivity.this.getApplicationContext(), user.uid, "push_str", push_str);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return BackgroundUploader.saveUser(user);
                    }
                })
                .a(AndroidSchedulers.mainThread())
                .b(new Subscriber<PWUserModel>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        // The loading indicator shown here is dismissed in onCompleted, onError
                        // and onNext alike.
                        PhoneLoginActivity.this.showLoading(true);
                    }

                    @Override
                    public void onCompleted() {
                        dismissLoading();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoading();

                        showError(e, "登录或注册失败");
                    }

                    @Override
                    public void onNext(PWUserModel pwUserModel) {
                        dismissLoading();

                        trackLoginStat(type);

                        // A fresh social account opens the profile screen and leaves this one
                        // open; any other value counts as a full login.
                        if (pwUserModel.fresh == 1) {
                            Intent intent = new Intent(PhoneLoginActivity.this, CompleteUserProfileActivity.class);
                            startActivity(intent);
                        } else {
                            onLoginSuccess();
                        }
                    }
                });

        subscriptions.a(subscription);
    }

    private void trackLoginStat(int type) {
        ObveniaApp app = ObveniaApp.getInstance();
        // Types not listed here, such as 3, record nothing.
        switch (type) {
            case 2:                             // 使用qq登录
                if (settings.isStatEnabled() && settings.getQqLoginSuccessFlag() == 0) {
                    settings.setQqLoginSuccessFlag(1);
                    app.trackEvent("k31");
                }
                break;
            case 4:                             // 使用微信登录
                if (settings.isStatEnabled() && settings.getWechatLoginSuccessFlag() == 0) {
                    settings.setWechatLoginSuccessFlag(1);
                    app.trackEvent("k30");
                }
                break;
            case 1:                             // 使用微博登录
                if (settings.isStatEnabled() && settings.getWeiboLoginSuccessFlag() == 0) {
                    settings.setWeiboLoginSuccessFlag(1);
                    app.trackEvent("k32");
                }
                break;
        }
    }

    private void onLoginSuccess() {
        // Push tokens are bound first; the app's logged-in callbacks run later, inside finish.
        registerPushToken();

        // Must be set before finish, because finish checks it to decide whether to stop the TCP
        // connection and notify the app.
        this.loggedIn = true;
        MessageDao.getInstance().init();
        // finish only asks the activity to close, so the message router setup and the sync service
        // start below still run.
        finish();
        MessageRouter.getInstance().init(this);
        Intent synchronizedpwnote = new Intent(this, SynchronizedService.class);
        // The SynchronizedService start is tagged with this action string.
        synchronizedpwnote.setAction("me.obvenia.obvenia.ACTION_SYNC_PWNOTE");
        startService(synchronizedpwnote);
    }

    private void initTitleBar() {

        setTitle("登录/注册");

        findViewById(R.id.tv_login_problem)
                .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // LogOnProblemActivity's result (request code 5001)
                                            // comes back as a phone and password that login uses
                                            // with force = true.
                                            startActivityForResult(new Intent(PhoneLoginActivity.this, LogOnProblemActivity.class), 5001);

                                            if (settings.isStatEnabled() && settings.getLoginProblemClickFlag() == 0) {
                                                settings.setLoginProblemClickFlag(1);
                                                ObveniaApp app = (ObveniaApp)getApplicationContext();
                                                app.trackEvent("k33");
                                            }
                                        }
                                    }

                );
    }

    private void startWeiboLogin() {
        Intent intent = new Intent(this, KTWBEntryActivity.class);
        // Passes KTWBEntryActivity its own extra key and value through its Companion; the result
        // comes back under 7000.
        intent.putExtra(KTWBEntryActivity.Companion.getExtraKey(), KTWBEntryActivity.Companion.getExtraValue());
        startActivityForResult(intent, 7000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is dropped for every request code, QQ's included, so
        // data is only read for successful results.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case 7000:
                // The Weibo screen returns its openid and opentoken, which are sent as social_uid
                // and access_token.
                loginWithSocial(1, data.getStringExtra("openid"), data.getStringExtra("opentoken"));
                break;
            case 5001:
                String openid = data.getStringExtra("openid");
                String phoneCodeget = data.getStringExtra("phone_code");
                String opentoken = data.getStringExtra("opentoken");
                // Here "openid" holds the phone number and "opentoken" the password; a code other
                // than "86" formats the number as the submit button does.
                if (!"86".equals(phoneCodeget)) {
                    openid = DensityUtil.formatPhone(phoneCodeget, openid);
                }
                // Logs in only if both values are non-empty; otherwise the result is ignored.
                if (!TextUtils.isEmpty(openid) && !TextUtils.isEmpty(opentoken)) {
                    login(openid, opentoken, true);
                }
                break;
            // Saving the previous phone and password makes a later login with the same pair go
            // straight back to the verification screen with no new request.
            case 8000:  // 从输入验证码界面回来
                // 取上次的手机号、密码和剩余倒计时
                Log.d("phoneLogin", "" + countdownMillis);
                previousPhone = data.getStringExtra("previousPhone");
                previousPassword = data.getStringExtra("previousPassword");
                // Falls back to 30000 ms when the screen returns no "remain_time".
                countdownMillis = data.getLongExtra("remain_time", 30 * 1000);
                break;
            case 6000:
                // phoneCode is stored without a plus sign; the label adds one, for example
                // "+852(country)".
                phoneCode = data.getStringExtra("phone_code");
                country = data.getStringExtra("country");

                pcodeView.setVisibility(View.VISIBLE);
                pcodeView.setText("+" + phoneCode + "(" + country + ")");
                phoneInput.setHint("请输入手机号");
                break;
            case 11101:
                // Passes QQ results to the Tencent SDK, which reports them to qqListener.
                Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
                break;
        }
    }

    /**
     * Reports a QQ login to loginWithSocial only when both an openid and a token are available.
     */
    private IUiListener qqListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            JSONObject object = (JSONObject) response;
            // A missing key falls back to the last stored value, which is null before any success.
            // TextUtils.isEmpty treats null as empty, so the first response must carry both keys.
            String openid = object.optString("openid", openId);
            String token = object.optString("access_token", accessToken);
            if (TextUtils.isEmpty(openid) || TextUtils.isEmpty(token)) {
                // Logs out of the QQ session when either value is missing, before showing the
                // authorisation error.
                tencent.logout(PhoneLoginActivity.this);
                showErrorDialog(null, "授权失败");
            } else {
                openId = openid;
                accessToken = token;
                // Account type 2 matches the QQ social type passed to loginWithSocial.
                BackgroundUploader.saveAccount(PhoneLoginActivity.this, openid, token, 2);
                loginWithSocial(2, openid, token);
            }
        }

        @Override
        public void onError(UiError uiError) {
            // The SDK's error text is shown as a toast; a cancelled login does nothing.
            showToast(uiError.errorMessage);
        }

        @Override
        public void onCancel() {
        }
    };

    /**
     * 只有phone和password输入框都有符合规则的输入，才会进行下一步操作
     */

    private boolean checkInputValid() {
        // Valid means the phone has 3 to 20 characters and the password at least 6. For example
        // "138" with "abcdef" passes, while "12" or a five-character password fails.
        boolean valid = false;

        String Phone = phoneInput.getText().toString();
        String password = passwordInput.getText().toString();

        if (!TextUtils.isEmpty(Phone)
                && Phone.length() >= 3
                && Phone.length() <=20) {

            if (!TextUtils.isEmpty(password)
                    && password.length() >= 6) {

                valid = true;

            }
        }

        return valid;
    }

    /**
     * 记住用户输入框中的手机号和密码。
     */
    private void saveCredentials() {
        // Reads the raw field text, not the formatted number sent to the server, and saves nothing
        // if either field is empty.
        String phone = phoneInput.getText().toString();
        String pass = passwordInput.getText().toString();
        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(pass)) {
            // Saved with account type 3, next to type 2 for QQ.
            BackgroundUploader.saveAccount(PhoneLoginActivity.this, phoneInput.getText().toString(), passwordInput.getText().toString(), 3);
        }
    }

    /**
     * 退出时取消所有订阅，已登录时做登录后的处理
     */
    @Override
    public void finish() {
        // Stops all pending requests and click streams before the activity closes; the
        // isUnsubscribed check keeps a second call from onDestroy from repeating the work.
        if (subscriptions != null && !subscriptions.isUnsubscribed()) subscriptions.unsubscribe();
        if (loggedIn) {
            // Runs only after a successful login: stops the TCP connection, then calls onLoggedIn
            // and onLoginFinished in that order.
            TcpConnectionManager.getInstance().stop();
            ObveniaApp app = (ObveniaApp) getApplicationContext();
            app.onLoggedIn();
            app.onLoginFinished();
        }
        super.finish();
    }

    /**
     * 推送注册
     */

    private void registerPushToken() {
        ObveniaApp obvenia = (ObveniaApp) getApplicationContext();
        // The "xgtoken" value takes priority and is bound with type 0; "xmregid" is used with type
        // 1 only when there is no xgtoken. If both are empty nothing is bound.
        String xgPushToken = PageStats.getString(this, "xgtoken", "");
        String mipushRegId = PageStats.getString(this, "xmregid", "");
        if (!TextUtils.isEmpty(xgPushToken)) {
            obvenia.bindPushToken(xgPushToken, 0);
        } else if (!TextUtils.isEmpty(mipushRegId)) {
            obvenia.bindPushToken(mipushRegId, 1);
        }
    }

    /**
     * 若与上一次输入框中的手机号和密码一致，则直接进入验证码界面
     */
    private void login(String phone, String pass, boolean force) {
        // Both values must match the pair returned from the verification screen. A new phone or
        // password, or a first attempt while the saved values are null, goes to the server.
        if (phone.equals(previousPhone) && pass.equals(previousPassword)) {
            openVerificationCode(phone, pass);
        } else {
            loginWithNumber(phone, pass, force);
        }
    }

    /**
     * 手机号含 + 时去掉首字符，密码加密后与设备信息一起提交登录
     */
    private void loginWithNumber(final String phone, final String pass, final boolean force) {
        // Drops the first character whenever the string contains "+", so "+85212345678" becomes
        // "85212345678"; a number without "+" is sent unchanged.
        String account = phone.contains("+") ? phone.substring(1, phone.length()) : phone;
        // Only the value from PasswordEncoder.encode is sent, never the raw password.
        String password = PasswordEncoder.encode(pass);
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("phone", account));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("device_id", DensityUtil.getDeviceId(this)));
        params.add(new BasicNameValuePair("version", DensityUtil.getVersion(this)));
        params.add(new BasicNameValuePair("app", DensityUtil.getAppName(this)));

        Subscription subscription = ApiClient.request(this, params, "v2.0/account/signin_number")
                .c(new Func1<Object, Observable<PWUserModel>>() {
                    @Override
                    public Observable<PWUserModel> call(Object o) {
                        JSONObject jsonObject = (JSONObject) o;
                        return toUserModel(jsonObject);
                    }

                    public Observable<PWUserModel> toUserModel(JSONObject res) {
                        Observable<PWUserModel> resultModel;

                        // A fresh number is not registered yet: a bare model with only fresh = 1
                        // is emitted and nothing is stored or saved.
                        if (res.optInt("fresh") == 1) {
                            PWUserModel freshModle = new PWUserModel();
                            freshModle.fresh = 1;
                            resultModel = Observable.just(freshModle);
                        } else {
                            PWUserModel user = new PWUserModel(res);

                            try {
                                // 存储关注信息,写入push_str 信息
                                JSONObject object = new JSONObject();
                                object.put("focused_count", user.focused_count);
                                object.put("focused_new", user.focused_new);
                                PageStats.putUserString(PhoneLoginActivity.this, user.uid, "focused_msg", object.toString());
                                ObveniaApp.getInstance().getSettings().copy(user.settings);

                                String push_str = JSON.toJSONString(user.settings);
                                PageStats.putUserString(PhoneLoginActivity.this.getApplicationContext(), user.uid, "push_str", push_str);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Registered users are saved through BackgroundUploader, and the
                            // Observable it returns becomes the emitted result.
                            resultModel = BackgroundUploader.saveUser(user);
                        }

                        return resultModel;
                    }
                })
                .a(AndroidSchedulers.mainThread())
                .b(new Subscriber<PWUserModel>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        PhoneLoginActivity.this.showLoading(true);
                    }

                    @Override
                    public void onCompleted() {
                        dismissLoading();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoading();

                        // Phone login errors use this activity's dialog, which prefers the
                        // server's ApiException message.
                        showErrorDialog(e, "登录或注册失败");
                    }

                    @Override
                    public void onNext(PWUserModel pwUserModel) {
                        // A forced login, from the login-problem screen, does not overwrite the
                        // saved credentials.
                        if (!force) saveCredentials();
                        // Unregistered numbers get the register prompt, users with state 0 must
                        // complete their profile, and any other user finishes the login.
                        if (pwUserModel.fresh == 1) {
                            showRegisterDialog(phone, pass);
                        } else if (pwUserModel.state == 0) {
                            startActivity(new Intent(PhoneLoginActivity.this, CompleteUserProfileActivity.class));
                        } else {
                            onLoginSuccess();
                        }
                    }
                });

        subscriptions.a(subscription);
    }

    /**
     * 弹出登录或注册失败的dialog
     */
    private void showErrorDialog(Throwable e, String msg) {
        // The caller's text is replaced only by a non-empty ApiException message; with a null
        // error the given msg is shown.
        if (e != null && e instanceof ApiException) {
            String errorMsg = ((ApiException) e).getErrorMessage();
            if (!TextUtils.isEmpty(errorMsg)) {
                msg = errorMsg;
            }
        }

        // Closes a dialog that is still showing, so only one error dialog is on screen at a time.
        if (errorDialog != null && errorDialog.isVisible()) {
            errorDialog.dismissDialog();
        }

        errorDialog = BalanceAlertDialog.newInstance(msg, 9, false);
        // Both callbacks are empty; the dialog only shows the message.
        errorDialog.setOnClickListener(new BalanceAlertDialog.BalanceAlertListener() {
            @Override
            public void onConfirm(boolean status) {
            }

            @Override
            public void onCancel() {
            }
        });
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(errorDialog, "errorDialog");
        transaction.c();
    }

    /**
     * 弹出用户未注册的提示dialog
     */
    private void showRegisterDialog(final String phone, final String pass) {
        // Tapping confirm asks the server for a captcha for the same phone and password; cancel
        // leaves the user on this screen.
        registerDialog = BalanceAlertDialog.newInstance(getResources().getString(R.string.user_not_register_tip), 10);
        registerDialog.setOnClickListener(new BalanceAlertDialog.BalanceAlertListener() {
            @Override
            public void onConfirm(boolean status) {
                requestCaptcha(phone, pass);
            }

            @Override
            public void onCancel() {
            }
        });
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(registerDialog, "registerAlertDialog");
        transaction.c();
    }

    // 发送验证码
    private void requestCaptcha(final String phone, final String pass) {
        // Sends only the phone, exactly as passed: already formatted for codes other than "86",
        // and with any leading "+" kept.
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("phone", phone));
        Subscription subscription = ApiClient.request(this, params, "v1.0/account/captcha")
                .a(AndroidSchedulers.mainThread())
                .b(new Subscriber<JSONObject>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        PhoneLoginActivity.this.showLoading(true);
                    }

                    @Override
                    public void onCompleted() {
                        dismissLoading();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoading();

                        showError(e, "获取验证码失败");

                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        // Any successful response opens the verification screen; its content is
                        // not checked.
                        openVerificationCode(phone, pass);
                    }
                });

        subscriptions.a(subscription);
    }

    // 跳到验证码界面
    private void openVerificationCode(String phone, String pass) {
        // Counted once, as "k54", on both ways into this screen: after a captcha request and when
        // the same credentials are tried again.
        trackVerificationStat();

        Intent intent = new Intent(PhoneLoginActivity.this, FillVerificationCodeActivity.class);
        intent.putExtra("phone", phone);
        intent.putExtra("password", pass);
        // The countdown is carried across visits, so returning and submitting the same pair
        // resumes the remaining time instead of restarting at 30000 ms.
        intent.putExtra("countdown", countdownMillis);

        startActivityForResult(intent, 8000);
    }

    private void trackVerificationStat() {
        PrefStore prefStore = PrefStore.getInstance();
        if (prefStore.isStatEnabled() && prefStore.getCaptchaFlag() == 0) {
            prefStore.setCaptchaFlag(1);
            ObveniaApp.getInstance().trackEvent("k54");
        }
    }

    private void startQqLogin() {
        // Asks for the "all" scope; the outcome reaches qqListener.
        tencent.login(this,  "all", qqListener);
    }

    @Override
    protected void onDestroy() {
        // Releases the WeChat API, all subscriptions and the broadcast receiver in that order
        // before the base cleanup.
        wxApi.unregisterApp();
        if (subscriptions != null && !subscriptions.isUnsubscribed()) subscriptions.unsubscribe();
        if (wxShareReceiver != null) {
            unregisterReceiver(wxShareReceiver);
            // Cleared after unregistering so the receiver is never unregistered twice.
            wxShareReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Gets the WeChat auth code from a broadcast and ignores it unless the login button is bound
     * and visible.
     */
    class WxShareReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (btn_submit != null && btn_submit.getVisibility() == View.VISIBLE) {
                PrefStore prefStore = PrefStore.getInstance();
                ObveniaApp obveniaApp = (ObveniaApp)getApplicationContext();

                String code = intent.getStringExtra("wxcode");
                if (!TextUtils.isEmpty(code)) {
                    // WeChat sends an empty social_uid and passes the auth code as access_token.
                    loginWithSocial(4, "", code);

                    // weixin login success
                    if (prefStore.isStatEnabled() && prefStore.getWechatAuthSuccessFlag() == 0) {
                        prefStore.setWechatAuthSuccessFlag(1);
                        obveniaApp.trackEvent("k8");
                    }
                } else {
                    // weixin login fail
                    if (prefStore.isStatEnabled() && prefStore.getWechatAuthFailFlag() == 0) {
                        prefStore.setWechatAuthFailFlag(1);
                        obveniaApp.trackEvent("k9");
                    }
                }
            }
        }

    }

}
