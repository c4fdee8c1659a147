/*
 * Drives the privilege settings screen, which shows the verification status, the per-minute call
 * price and a switch for calls from strangers. Switch changes and clicks are wrapped as Rx streams
 * whose subscriptions are handed to PrivilegeSettingPresenter. Most events go to the presenter,
 * and it pushes state back through the public setters and show methods. Prices are edited in an
 * in-page panel whose NumberPicker options come from initPriceOptions, and confirming copies the
 * chosen value into pendingPrice. Leaving with back sends the switch state and pendingPrice to
 * presenter.saveSettings.
 */
package me.obvenia.obvenia.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;

import com.jakewharton.rxbinding.view.RxView;
import com.jakewharton.rxbinding.widget.RxCompoundButton;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.model.VerifyState;
import me.obvenia.obvenia.presenter.PrivilegeSettingPresenter;
import me.obvenia.obvenia.util.DensityUtil;
import me.obvenia.obvenia.widget.BalanceAlertDialog;
import me.obvenia.obvenia.widget.MessageDialog;
import rx.Subscription;

public class PrivilegeSettingActivity extends BaseActivity3 {

    /**
     * These fields are filled by the generated ViewBinder, so their names and types must match
     * what it assigns.
     */
    @Bind(R.id.rl_authenticate)
    RelativeLayout rl_authenticate;

    @Bind(R.id.tv_authenticate_status)
    TextView tv_authenticate_status;

    @Bind(R.id.tv_price_info)
    TextView tv_price_info;

    @Bind(R.id.tv_call_price)
    TextView tv_call_price;

    @Bind(R.id.rl_set_call_price)
    RelativeLayout rl_set_call_price;

    @Bind(R.id.v_switch_wildcat_call)
    SwitchCompat v_switch_wildcat_call;

    @Bind(R.id.rl_wildcat_call)
    RelativeLayout rl_wildcat_call;

    @Bind(R.id.tv_wildcat_call_info)
    TextView tv_wildcat_call_info;

    @Bind(R.id.ll_set_price)
    LinearLayout ll_set_price;

    @Bind(R.id.np_price_set)
    NumberPicker np_price_set;

    @Bind(R.id.tv_ok)
    TextView tv_ok;

    @Bind(R.id.tv_cancel)
    TextView tv_cancel;

    @Bind(R.id.v_my_score)
    View v_my_score;

    private PrivilegeSettingPresenter presenter;
    /**
     * The price that back-navigation saves. It starts at the value given to initPriceOptions and
     * is replaced only when the picker is confirmed.
     */
    private int pendingPrice;
    /**
     * The last nonzero price passed to setCallPrice, or the first pendingPrice copied by
     * showSetPriceTip. Zero means no paid price is known yet, and that is what makes the tip
     * appear.
     */
    private int callPrice;

    /**
     * These are parallel arrays: priceValues[i] is the price for picker index i, and
     * priceLabels[i] is its displayed label. Both stay null until initPriceOptions runs.
     */
    private int[] priceValues;
    private String[] priceLabels;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privilege_setting);
        // The presenter must exist before setupViews, because setupViews registers every
        // subscription with it.
        presenter = new PrivilegeSettingPresenter(this);
        setupViews();
    }

    private void setupViews() {
        setTitle("特色权利");
        resizeScoreView();
        Subscription checkSubscription1 = RxCompoundButton.checkedChanges(v_switch_wildcat_call)
                .e(1, TimeUnit.SECONDS).a(this::onWildcatCallChecked);
        presenter.addSubscription(checkSubscription1);

        // Clicks on the price row go through onAuthenticateClick, which calls the presenter's
        // onSetCallPriceClick.
        Subscription priceSubscription = RxView.clicks(rl_set_call_price).e(1, TimeUnit.SECONDS).a(this::onAuthenticateClick);
        presenter.addSubscription(priceSubscription);

        // Fills the info text from R.string.wildcat_call_info, using "25" and the unit text as its
        // format arguments.
        tv_wildcat_call_info.setText(getString(R.string.wildcat_call_info, "25", "口粮/分钟"));

        np_price_set.setOnValueChangedListener(this::onPriceChanged);

        Subscription okSubscription = RxView.clicks(tv_ok).e(1, TimeUnit.SECONDS).a(this::onPriceConfirm);
        presenter.addSubscription(okSubscription);

        Subscription cancelSubscription = RxView.clicks(tv_cancel).e(1, TimeUnit.SECONDS).a(this::onPriceCancel);
        presenter.addSubscription(cancelSubscription);

        // Clicks on the authentication row go through onCloseClick, which calls the presenter's
        // onAuthenticateClick.
        Subscription authenticateSubscription = RxView.clicks(rl_authenticate)
                .e(1, TimeUnit.SECONDS).a(this::onCloseClick);
        presenter.addSubscription(authenticateSubscription);
    }

    void onWildcatCallChecked(Boolean ischeck) {
        presenter.onWildcatCallCheckedChanged(ischeck.booleanValue());
    }

    void onAuthenticateClick(Void v) {
        presenter.onSetCallPriceClick();
    }

    /**
     * Fires while the picker scrolls, before anything is confirmed, and only toggles the
     * stranger-call row and its info. newValue is a picker index. With priceValues {0, 5, 10},
     * index 0 hides the row and index 1 shows it. priceValues is indexed directly here, so the
     * picker needs initPriceOptions first.
     */
    void onPriceChanged(NumberPicker numberPicker, int oldValue, int newValue) {
        //选中“免费”后，隐藏陌生人来电选项
        if (priceValues[newValue] == 0) {
            rl_wildcat_call.setVisibility(View.GONE);
            tv_wildcat_call_info.setVisibility(View.GONE);
        } else {
            rl_wildcat_call.setVisibility(View.VISIBLE);
            tv_wildcat_call_info.setVisibility(View.VISIBLE);
        }
    }

    void onPriceConfirm(Void v) {
        if (priceValues == null) {
            ll_set_price.setVisibility(View.GONE);
        } else {
            // Maps the picker index to a value and a label. With priceValues {0, 5, 10} and the
            // picker at 2, pendingPrice becomes 10 and the label becomes priceLabels[2].
            pendingPrice = priceValues[np_price_set.getValue()];
            tv_call_price.setText(priceLabels[np_price_set.getValue()]);
            // Runs after the label is set, because refreshWildcatVisibility reads the text of
            // tv_call_price rather than pendingPrice.
            refreshWildcatVisibility();
            ll_set_price.setVisibility(View.GONE);
        }
    }

    /**
     * Cancel leaves pendingPrice and the label as they were. The refresh still re-reads the
     * current label, so it can show the first-price tip.
     */
    void onPriceCancel(Void v) {
        ll_set_price.setVisibility(View.GONE);
        refreshWildcatVisibility();
    }

    void onCloseClick(Void v) {
        presenter.onAuthenticateClick();
    }

    private void resizeScoreView() {
        // 按屏幕尺寸的固定比例设置高度
        ViewGroup.LayoutParams params = v_my_score.getLayoutParams();
        // Height is screen width times 318/771, multiplied before the integer division. A 1080 px
        // width gives 343440 / 771 = 445.
        params.height = DensityUtil.getScreenWidth(this) * 318 / 771;
        v_my_score.setLayoutParams(params);
    }

    public void setVerifyState(String getStep1State) {
        tv_authenticate_status.setText(getStep1State);
    }

    /**
     * Zero shows the free label and hides the stranger-call views. Only a nonzero price updates
     * the callPrice field, so zero leaves the old value in place. pendingPrice is not touched
     * here.
     */
    public void setCallPrice(int callPrice) {

        if (callPrice == 0) {
            tv_call_price.setText(R.string.free);
            rl_wildcat_call.setVisibility(View.GONE);
            tv_wildcat_call_info.setVisibility(View.GONE);
        } else {
            tv_call_price.setText(callPrice + "口粮/分钟");
            rl_wildcat_call.setVisibility(View.VISIBLE);
            tv_wildcat_call_info.setVisibility(View.VISIBLE);
            this.callPrice = callPrice;
        }
    }

    public void showPriceSetting() {
        ll_set_price.setVisibility(View.VISIBLE);
    }

    public void setPriceClickable(boolean isClickable) {
        rl_set_call_price.setClickable(isClickable);
    }

    public void setPriceInfo(String messagePriceInfo) {
        tv_price_info.setText(messagePriceInfo);
    }

    /**
     * With RxCompoundButton.checkedChanges subscribed, a change made here is also emitted to
     * onWildcatCallChecked and reaches the presenter.
     */
    public void setWildcatCallChecked(boolean isChecked) {
        v_switch_wildcat_call.setChecked(isChecked);
    }

    private void refreshWildcatVisibility() {
        // Decides from the displayed label, trimmed and compared to "免费", the option the earlier
        // comment calls free.
        if (tv_call_price.getText().toString().trim().equals("免费")) {
            rl_wildcat_call.setVisibility(View.GONE);
            tv_wildcat_call_info.setVisibility(View.GONE);
        } else {
            rl_wildcat_call.setVisibility(View.VISIBLE);
            tv_wildcat_call_info.setVisibility(View.VISIBLE);
            // The tip is considered only when the stranger-call row is shown.
            showSetPriceTip();
        }
    }

    // 首次设置资费时弹出提示
    private void showSetPriceTip() {
        // callPrice is zero only while no paid price is known. Copying pendingPrice into it makes
        // later refreshes skip the dialog, provided pendingPrice is nonzero.
        if (callPrice == 0) {
            callPrice = pendingPrice;
            new AlertDialog.Builder(this)
                    .b("设置资费后，可接听陌生人来电，可点击开关关闭").a("确定", null)
                    .b().show();
        }
    }

    /**
     * Sets the picker range to 0..length-1 with the labels as displayed values, then selects the
     * first index whose value equals callPrice. With {0, 5, 10} and a callPrice of 10, index 2 is
     * selected. If nothing matches, the picker keeps its current value.
     */
    public void initPriceOptions(int callPrice, final int[] callPriceValues, String[] callPriceLabels) {
        this.priceValues = callPriceValues;
        this.priceLabels = callPriceLabels;
        this.pendingPrice = callPrice;
        np_price_set.setMaxValue(priceValues.length - 1);
        np_price_set.setMinValue(0);
        np_price_set.setFocusable(true);
        np_price_set.setFocusableInTouchMode(true);
        np_price_set.setDisplayedValues(priceLabels);
        for (int i = 0; i < callPriceValues.length; i++) {
            if (pendingPrice == callPriceValues[i]) {
                np_price_set.setValue(i);
                break;
            }
        }
    }

    public void showLazyVoiceDialog() {
        // Confirm starts LazyVoiceActivity with request code 1, and an OK result reopens the price
        // panel in onActivityResult. Cancel opens the panel directly.
        BalanceAlertDialog balanceAlertDialog = BalanceAlertDialog.newInstance(getString(R.string.record_lazy_voice), 5);
        balanceAlertDialog.showDialog(getSupportFragmentManager(), "lazyVoiceAlertDialog");
        balanceAlertDialog.setOnClickListener(new BalanceAlertDialog.BalanceAlertListener() {
            @Override
            public void onConfirm(boolean isCharged) {
                Intent intent = new Intent(PrivilegeSettingActivity.this, LazyVoiceActivity.class);
                startActivityForResult(intent, 1);
            }

            @Override
            public void onCancel() {
                showPriceSetting();
            }
        });
    }

    @Override
    public void onBackAction() {
        boolean isChecked = v_switch_wildcat_call.isChecked();
        // This only hands the settings to the presenter. onBackPressed calls it instead of super,
        // so back does not finish the activity by itself.
        presenter.saveSettings(isChecked, pendingPrice);
    }

    @Override
    public void onBackPressed() {
        onBackAction();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results are ignored. Request code 1 comes from showLazyVoiceDialog and 2 from
        // openAuthenticate.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 4097: {
                    ArrayList<String> select = data.getStringArrayListExtra("album");
                    // Only the first selected path is used, and a missing or empty list does
                    // nothing.
                    if (select != null && select.size() != 0) {
                        String picPath = select.get(0);
                        presenter.onPictureSelected(Uri.fromFile(new File(picPath)));
                    }
                }
                break;
                case UCrop.REQUEST_CROP: {
                    final Uri resultUri = UCrop.getOutput(data);
                    presenter.onPictureCropped(resultUri);
                }
                break;
                case 1: {
                    showPriceSetting();
                }
                break;
                case 2: {
                    // If the extra is missing, the status label falls back to InReview's value.
                    int state = data.getIntExtra("verify_state", VerifyState.InReview.getValue());
                    tv_authenticate_status.setText(VerifyState.getLabel(state));
                }
                break;
            }
        }
    }

    public void showAgreementDialog(String agreement) {
        MessageDialog privilegeDialog = MessageDialog.builder().setTitle("特权协议")
                .setRichMessage(agreement)
                .setNegativeText("不同意").setPositiveText("同意").build();
        // The agreement choice goes to the presenter as true for the positive button and false for
        // the negative one.
        privilegeDialog.setOnClickListener(new MessageDialog.MessageDialogListener() {
            @Override
            public void onPositiveClick() {
                presenter.onAgreementResult(true);
            }

            @Override
            public void onNegativeClick() {
                presenter.onAgreementResult(false);
            }
        });

        privilegeDialog.showDialog(getSupportFragmentManager(), "AgreementDialog");
    }


    public void showClosePayPhoneDialog() {

        String message = getResources().getString(R.string.close_payhone_setting);

        BalanceAlertDialog balanceAlertDialog = BalanceAlertDialog.newInstance(message, 7);

        balanceAlertDialog.showDialog(getSupportFragmentManager(), "closePayPhoneDialog");

        balanceAlertDialog.setOnClickListener(new BalanceAlertDialog.BalanceAlertListener() {
            @Override
            public void onConfirm(boolean isCharged) {
                presenter.closePayPhone();
            }

            @Override
            public void onCancel() {
                // Puts the switch back on. This also emits a checked change through the
                // subscription from setupViews, so the presenter receives it.
                v_switch_wildcat_call.setChecked(true);
            }
        });

    }

    public void openAuthenticate() {
        Intent intent = new Intent(this, AuthenticateActivity.class);
        startActivityForResult(intent, 2);
    }

    @Override
    public void click(View v) {
        // Dispatches by view id only. tv_set_call_bg is not one of the bound fields.
        switch (v.getId()) {
            case R.id.v_my_score: {
                presenter.onMyScoreClick();
            }
            break;
            case R.id.tv_set_call_bg: {
                presenter.onSetCallBackgroundClick();
            }
            break;
        }
    }

    public void showAuthenticateDialog(String type, String title, String message) {
        MessageDialog authenticateDialog;
        // "text" selects a plain message. Any other type, null included, selects a rich message;
        // calling equals on the literal keeps null from throwing.
        if ("text".equals(type)) {
            authenticateDialog = MessageDialog.builder().setTitle(title).setMessage(message)
                    .setNegativeText("我知道了").setPositiveText("马上认证").build();
        } else {
            authenticateDialog = MessageDialog.builder().setTitle(title).setRichMessage(message)
                    .setNegativeText("我知道了").setPositiveText("马上认证").build();
        }

        authenticateDialog.setOnClickListener(new MessageDialog.MessageDialogListener() {
            @Override
            public void onPositiveClick() {
                presenter.startAuthenticate();
            }

            // The negative button has no action here.
            @Override
            public void onNegativeClick() {

            }
        });

        authenticateDialog.showDialog(getSupportFragmentManager(), "AuthenticateDialog");
    }

}
