/*
 * Hosts the server-driven charge page in a WebView, loaded without cache from
 * ApiUrls.CHARGE_PAGE_URL, and lets the page's script start native payments through
 * JsPaymentHandler, exposed as "js_handler". doChargeNative sends type 1 to chargeByAlipay and
 * type 2 to chargeByWechat. The Alipay path gets an order string from the server, hands it to
 * PayTask, and on status "9000" re-reads the balance before finishing. The WeChat path sends a
 * PayReq built from server fields and remembers paymentId; verification waits for a
 * WECHAT_PAYMENT_DONE Intent, then posts a ChargeEvent and saves the new balance. Each request's
 * subscription is handed to mSubscriptions, which onDestroy unsubscribes along with the EventBus
 * registration.
 */
package me.obvenia.obvenia.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import me.obvenia.obvenia.AppEventBus;
import me.obvenia.obvenia.R;
import me.obvenia.obvenia.eventbus.EventBus;
import me.obvenia.obvenia.model.ChargeEvent;
import me.obvenia.obvenia.net.ApiClient;
import me.obvenia.obvenia.net.ApiException;
import me.obvenia.obvenia.net.ApiUrls;
import me.obvenia.obvenia.payment.PayResult;
import me.obvenia.obvenia.util.BackgroundUploader;
import me.obvenia.obvenia.util.WeakContextHolder;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import rx.schedulers.Schedulers;

/**
 * 新版充值页面, 从服务器加载webView
 */
public class ChargeNewActivity extends WebBaseActivity {
    private WebView mWebview;
    private rx.h.b_2 mSubscriptions;
    private ImageView mErrorImageView;
    private ProgressBar mProgressBar;
    /**
     * Set by sendWechatRequest from the server's "payment_id" and read later by
     * verifyWechatPayment, so verification checks the most recently sent WeChat order.
     */
    private String paymentId;

    private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_charge_new);
        initView();
    }

    @Override
    protected void onDestroy() {
        // Pausing before destroy stops the page's work before the WebView is released;
        // unregistering from EventBus keeps a finished activity from receiving payment Intents.
        mWebview.onPause();
        mWebview.destroy();

        EventBus.getDefault().unregister(this);

        if (mSubscriptions != null) {
            mSubscriptions.unsubscribe();
        }

        super.onDestroy();
    }

    private void initView() {
        // The same app id is used here, in registerApp and in every PayReq built by
        // sendWechatRequest.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        mSubscriptions = new rx.h.b_2();

        setTitle("充值");
        EventBus.getDefault().register(this);

        mWebview = (WebView) findViewById(R.id.webView);
        mErrorImageView = (ImageView) findViewById(R.id.iv_network_error);
        mProgressBar = (ProgressBar) findViewById(R.id.loading_progress);

        if(Build.VERSION.SDK_INT >= 19) {
        }

        WebSettings settings = mWebview.getSettings();
        // LOAD_NO_CACHE makes each load fetch the charge page from the network rather than reusing
        // a cached copy.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);

        mWebview.setWebViewClient(new BaseWebViewClient());
        mWebview.setWebChromeClient(new BaseWebChromeClient());
        // Page script reaches doChargeNative and closeWebViewActivity through the name
        // "js_handler".
        mWebview.addJavascriptInterface(new JsPaymentHandler(this), "js_handler");

        mWebview.loadUrl(ApiUrls.CHARGE_PAGE_URL);
    }

    @Override
    public void onBackPressed() {
        goBackOrFinish();
    }

    /**
     * Back first walks the WebView's own history, so a user deep in the charge page returns page
     * by page and the activity closes only from the first page.
     */
    @Override
    public void goBackOrFinish() {
        if (mWebview.canGoBack()) {
            mWebview.goBack();
        } else {
            finish();
        }
    }

    /**
     * Rejects an empty item id with a toast before any request; otherwise posts uid, item_set_id
     * and channel to v2.0/payment/order, passes the returned "order" string to PayTask.pay and
     * routes the result string to handleAlipayResult.
     */
    private void chargeByAlipay(String itemSetId) {
        if (TextUtils.isEmpty(itemSetId)) {
            showToast(getString(R.string.toast_charge_empty_productId));
            return;
        }
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uid", String.valueOf(getUid())));
        params.add(new BasicNameValuePair("item_set_id", itemSetId));
        // channel为1使用支付宝
        params.add(new BasicNameValuePair("channel", String.valueOf(1)));
        rx.j subscription = ApiClient.request(this, params, "v2.0/payment/order")
                .a(Schedulers.newThread())
                .d(new rx.c.e<JSONObject, String>() {
                    @Override
                    public String call(JSONObject jsonObject) {
                        String orderInfo = jsonObject.optString("order");
                        PayTask alipay = new PayTask(ChargeNewActivity.this);
                        return alipay.pay(orderInfo, true);
                    }
                })
                .a(rx.a.b.a_2.a())
                .b(new rx.i<String>() {
                    @Override
                    public void m_() {
                    }

                    @Override
                    public void a(Throwable e) {
                        dismissProgressDialog();
                        if (e instanceof ApiException) {
                            ChargeNewActivity.this.showError(e, getString(R.string.pay_failed));
                        } else {
                            showPayFailed();
                        }
                    }

                    @Override
                    public void a(String resultJson) {
                        dismissProgressDialog();
                        handleAlipayResult(resultJson);
                    }
                });
        mSubscriptions.a(subscription);
    }

    /**
     * 处理支付宝的返回数据
     */
    private void handleAlipayResult(String resultJson) {
        // PayResult parses the raw PayTask string; only the status decides the branch, e.g. "6001"
        // shows the SDK's own resultInfo text and leaves the page open.
        PayResult payResult = new PayResult(resultJson);
        String resultStatus = payResult.getResultStatus();
        if (TextUtils.equals(resultStatus, "9000")) { // 支付成功，校验用户余额是否更新
            showToast(getString(R.string.toast_new_finance_pay_successful));
            queryFinanceAndFinish();
        } else if (TextUtils.equals(resultStatus, "6001")) {
            String resultInfo = payResult.getResultInfo();
            showToast(resultInfo);
        } else if (TextUtils.equals(resultStatus, "8000")) { // 支付结果确认中
            showToast("支付结果确认中");
        } else {
            // 其他支付错误
            showPayFailed();
        }
    }

    /**
     * Reads the balance from v2.0/userinfo/getfinance, parses "money" as an int for a ChargeEvent,
     * then chains BackgroundUploader.saveMoney; both the completing and the Throwable branch close
     * the activity with RESULT_OK, so the charge counts as done even if the refresh fails.
     */
    private void queryFinanceAndFinish() {
        rx.j subscription = ApiClient.request(this, new ArrayList<NameValuePair>(), "v2.0/userinfo/getfinance")
                .c(new rx.c.e<JSONObject, rx.c_2<Boolean>>() {
                    @Override
                    public rx.c_2<Boolean> call(JSONObject jsonObject) {
                        String money = jsonObject.optString("money");
                        // Integer.valueOf needs "money" to be a whole-number string such as "120";
                        // the same string, not the int, is what saveMoney stores.
                        AppEventBus.getInstance().post(new ChargeEvent(Integer.valueOf(money).intValue()));
                        return BackgroundUploader.saveMoney(money);
                    }
                })
                .a(rx.a.b.a_2.a())
                .b(new rx.i<Boolean>() {
                    @Override
                    public void b() {
                        ChargeNewActivity.this.showProgressDialog(false);
                    }

                    @Override
                    public void m_() {
                        dismissProgressDialog();
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void a(Throwable e) {
                        dismissProgressDialog();
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void a(Boolean aBoolean) {
                    }
                });
        mSubscriptions.a(subscription);
    }

    private void showPayFailed() {
        showToast(getString(R.string.pay_failed));
    }

    private void finishWithSuccess() {
        showToast(getString(R.string.toast_new_finance_pay_successful));
        setResult(RESULT_OK);
        finish();
    }


    /**
     * Checks for an installed WeChat app first, then the item id, so a missing app is reported
     * even when the id is also empty.
     */
    private void chargeByWechat(String itemSetId) {
        if (!wxApi.isWXAppInstalled()) {
            showToast(getString(R.string.wechat_not_installed));
            return;
        }

        if (TextUtils.isEmpty(itemSetId)) {
            showToast(getString(R.string.toast_charge_empty_productId));
            return;
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("item_set_id", itemSetId));

        // A true Boolean from sendWechatRequest only means the request was handed to WeChat; the
        // charge is confirmed later by verifyWechatPayment.
        rx.j subscription = ApiClient.requestPayment(this, params, "v2.0/payment/weixin/order")
                .d(new rx.c.e<JSONObject, Boolean>() {
                    @Override
                    public Boolean call(JSONObject jsonObject) {
                        return sendWechatRequest(jsonObject);
                    }
                })
                .a(rx.a.b.a_2.a())
                .b(new rx.i<Boolean>() {
                    @Override
                    public void b() {
                        ChargeNewActivity.this.showProgressDialog(false);
                    }

                    @Override
                    public void m_() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void a(Throwable e) {
                        dismissProgressDialog();

                        if (e instanceof ApiException) {
                            ChargeNewActivity.this.showError(e, getString(R.string.pay_failed));
                        } else {
                            showPayFailed();
                        }

                    }

                    @Override
                    public void a(Boolean aBoolean) {
                        // false covers a null response, a missing JSON field or a refused sendReq;
                        // only then is the failure shown here.
                        if (!aBoolean) {
                            dismissProgressDialog();
                            showPayFailed();
                        }
                    }
                });
        mSubscriptions.a(subscription);
    }

    /**
     * Copies the server's prepay fields into a PayReq and returns what wxApi.sendReq returns; a
     * null object or any absent key (getString throws JSONException) yields false without sending.
     */
    Boolean sendWechatRequest(JSONObject object) {
        if (object == null) {
            return false;
        }
        boolean result;
        try {
            final PayReq req = new PayReq();
            req.appId = "YOUR_WECHAT_APP_ID";
            // paymentId is stored before the other fields are read, so it is overwritten even if a
            // later key is missing and nothing is sent.
            paymentId = object.getString("payment_id");
            req.partnerId = object.getString("partnerid");
            req.nonceStr = object.getString("noncestr");
            req.packageValue = object.getString("package");
            req.prepayId = object.getString("prepayid");
            req.timeStamp = object.getString("timestamp");
            req.sign = object.getString("sign");

            result = wxApi.sendReq(req);
        } catch (JSONException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(Intent intent) {
        String action = intent.getAction();
        if ("me.obvenia.obvenia.WECHAT_PAYMENT_DONE".equals(action)) {
            verifyWechatPayment();
        }
    }

    /**
     * Posts the stored paymentId to v2.0/payment/weixin/verify, turns the returned "money" into a
     * ChargeEvent and saveMoney call, and finishes with success only when that call yields true.
     */
    private void verifyWechatPayment() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("payment_id", paymentId));

        rx.j subscription = ApiClient.request(this, params, "v2.0/payment/weixin/verify")
                .c(new rx.c.e<JSONObject, rx.c_2<Boolean>>() {
                    @Override
                    public rx.c_2<Boolean> call(JSONObject jsonObject) {
                        String money = jsonObject.optString("money");
                        AppEventBus.getInstance().post(new ChargeEvent(Integer.valueOf(money).intValue()));
                        return BackgroundUploader.saveMoney(money);
                    }
                })
                .a(rx.a.b.a_2.a())
                .b(new rx.i<Boolean>() {
                    @Override
                    public void b() {
                        ChargeNewActivity.this.showProgressDialog(false);
                    }

                    @Override
                    public void m_() {
                    }

                    @Override
                    public void a(Throwable e) {
                        e.printStackTrace();
                        dismissProgressDialog();
                        if (e instanceof ApiException) {
                            ChargeNewActivity.this.showError(e, getString(R.string.pay_failed));
                        } else {
                            showPayFailed();
                        }
                    }

                    @Override
                    public void a(Boolean aBoolean) {
                        dismissProgressDialog();

                        // true from saveMoney ends the activity with RESULT_OK and a success
                        // toast; false leaves the page open with the pay-failed toast.
                        if (aBoolean) {
                            finishWithSuccess();
                        } else {
                            showPayFailed();
                        }
                    }
                });
        mSubscriptions.a(subscription);
    }

    @Override
    protected void onProgressChanged(int progress) {
        super.onProgressChanged(progress);
        if (mProgressBar != null) {
            mProgressBar.setProgress(progress);
        }
    }

    @Override
    protected void onLoadingVisibilityChanged(int visibility) {
        super.onLoadingVisibilityChanged(visibility);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(visibility);
        }
    }

    @Override
    protected void showErrorImage(int isShow) {
        super.showErrorImage(isShow);
        mErrorImageView.setVisibility(isShow);
    }

    /**
     * Bridge object the page calls into; it reaches the activity through get(), and a null result
     * makes every bridged call return without effect.
     */
    static class JsPaymentHandler extends WeakContextHolder<ChargeNewActivity> {
        public JsPaymentHandler(ChargeNewActivity context) {
            super(context);
        }

        @Override
        public void broswerInAppCommand(String jsonCmd) {
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void closeWebViewActivity() {
            ChargeNewActivity context = get();
            if (context != null) {
                context.setResult(RESULT_OK);
                context.finish();
            }
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void doChargeNative(final String itemSetId, final int type) {
            final ChargeNewActivity context = get();
            if (context == null) {
                return;
            }
            // JavascriptInterface methods run on a WebView background thread, so the charge is
            // started on the UI thread, where it shows toasts and dialogs.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 1: 支付宝, 2: 微信支付
                    switch (type) {
                        case 1:
                            context.chargeByAlipay(itemSetId);
                            break;
                        case 2:
                            context.chargeByWechat(itemSetId);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }
}
