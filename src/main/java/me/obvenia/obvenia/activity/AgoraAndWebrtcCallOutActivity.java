/*
 * Drives the screen of an outgoing one-to-one call. The activity owns an AgoraCallPresenter and
 * forwards lifecycle events, clicks and call callbacks to it; the presenter calls back into public
 * setters here to switch between the calling and connected states, show the balance dialog and
 * load images. onCreate either builds the views and starts the presenter or, given saved state,
 * hands that state to the presenter, and the restored flag stops onRestoreInstanceState from
 * restoring a second time. Click subscriptions are handed to the presenter, and durationExpanded
 * decides which of the two duration setters may write to tv_call_duration.
 */
package me.obvenia.obvenia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.percent.PercentFrameLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jakewharton.rxbinding.view.RxView;
import com.umeng.analytics.MobclickAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.presenter.AgoraCallPresenter;
import me.obvenia.obvenia.presenter.CallPresenter;
import me.obvenia.obvenia.widget.BalanceAlertDialog;
import me.obvenia.obvenia.widget.CallSmothDragView;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * 单人通话拨打界面
 */
public class AgoraAndWebrtcCallOutActivity extends BaseActivity4 {

    @Bind(R.id.call_smoth_dragview_out)
    CallSmothDragView call_smoth_dragview_out;

    @Bind(R.id.tv_nickname)
    TextView tv_nickname;

    @Bind(R.id.tv_tag)
    TextView tv_tag;

    @Bind(R.id.fl_duration_container)
    View fl_duration_container;

    @Bind(R.id.tv_call_duration)
    TextView tv_call_duration;

    @Bind(R.id.iv_duration_option)
    ImageView iv_duration_option;

    @Bind(R.id.tv_charge_free_guide)
    TextView tv_charge_free_guide;

    @Bind(R.id.tv_callstate)
    TextView tv_callstate;

    @Bind(R.id.iv_hangup)
    ImageView iv_hangup;

    @Bind(R.id.ll_action_container)
    LinearLayout ll_action_container;

    @Bind(R.id.ll_enter_userinfo)
    LinearLayout ll_enter_userinfo;

    @Bind(R.id.iv_start_userinfo)
    CircleImageView iv_start_userinfo;

    @Bind(R.id.tv_feed_money)
    TextView tv_feed_money;

    @Bind(R.id.tv_mute_control)
    TextView tv_mute_control;

    @Bind(R.id.tv_voice_mode)
    TextView tv_voice_mode;

    @Bind(R.id.iv_push_top)
    ImageView iv_push_top;


    @Bind(R.id.self_view)
    PercentFrameLayout self_view;

    @Bind(R.id.v_black_screen)
    View v_black_screen;

    @Bind(R.id.tv_income_tip)
    TextView tv_income_tip;

    @Bind(R.id.iv_call_bg)
    ImageView iv_call_bg;

    /**
     * Assigned only in onCreate; every lifecycle forward and click handler dereferences it, so
     * none of them may run before onCreate.
     */
    private AgoraCallPresenter presenter;

    /**
     * Kept so that showBalanceNotEnoughDialog can skip building another dialog while this one is
     * visible.
     */
    private BalanceAlertDialog balanceDialog;

    /**
     * Mirrors the selected state of iv_duration_option. True lets setCallDurationTime write the
     * timer; false lets setCallDurationText write status text.
     */
    private boolean durationExpanded; // 是否展示通话时长

    @Override
    public CallPresenter getPresenterBase() {
        return getPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agora_and_webrtc_call_out);
        presenter = new AgoraCallPresenter(this);
        // A fresh launch builds the views and starts the call. On recreation initViews is skipped
        // here and the saved bundle goes to the presenter instead.
        if (savedInstanceState == null) {
            initViews();
            presenter.start();
        } else {
            restored = true;
            presenter.restoreState(savedInstanceState);
        }
    }


    @Override
    public void onResume() {
        MobclickAgent.onPageStart("单人通话页面");
        super.onResume();
        presenter.onResume();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("单人通话页面");
        super.onPause();
        presenter.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        presenter.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onCreate has already restored from the same bundle when it was non-null, so the flag
        // turns this second chance into a no-op.
        if (savedInstanceState == null || restored)
            return;
        restored = true;
        presenter.restoreState(savedInstanceState);
    }

    private void initViews() {
        setDefaultCallingBg();
        showCallingState();
        initVoiceMode();
        bindListeners();
    }

    /**
     * Calling state: actions hidden, status text instead of a timer, duration not tappable and
     * dragging turned off. The status text only appears if durationExpanded is false.
     */
    public void showCallingState() {
        setActionVisibility(View.GONE);
        setCallDurationText(getResources().getString(R.string.is_calling));
        setDurationClickable(false);
        updateDragView(false);
    }

    private void bindListeners() {
        // Each click subscription is handed to the presenter rather than kept in this activity.
        call_smoth_dragview_out.setCallDragListener(AgoraAndWebrtcCallOutActivity.this::onDragStateChanged);
        Subscription hangupSub =
                RxView.clicks(iv_hangup).e(1, TimeUnit.SECONDS).a(AndroidSchedulers.mainThread())
                        .subscribe(aVoid -> onHangupClick(aVoid));
        presenter.addSubscription(hangupSub);
        Subscription optionSub =
                RxView.clicks(fl_duration_container).e(1, TimeUnit.SECONDS).a(AndroidSchedulers.mainThread())
                        .subscribe(aVoid -> onDurationOptionClick(aVoid));
        presenter.addSubscription(optionSub);
        Subscription userinfoSub =
                RxView.clicks(ll_enter_userinfo).e(1, TimeUnit.SECONDS).a(AndroidSchedulers.mainThread())
                        .subscribe(aVoid -> onEnterUserInfoClick(aVoid));
        presenter.addSubscription(userinfoSub);
        Subscription feedmoneySub =
                RxView.clicks(tv_feed_money).e(1, TimeUnit.SECONDS).a(AndroidSchedulers.mainThread())
                        .subscribe(aVoid -> onFeedMoneyClick(aVoid));
        presenter.addSubscription(feedmoneySub);
        Subscription voiceSub =
                RxView.clicks(tv_voice_mode).e(1, TimeUnit.SECONDS).a(AndroidSchedulers.mainThread())
                        .subscribe(aVoid -> onVoiceModeClick(aVoid));
        presenter.addSubscription(voiceSub);
        Subscription pushtopSub =
                RxView.clicks(iv_push_top).e(1, TimeUnit.SECONDS).a(AndroidSchedulers.mainThread())
                        .subscribe(aVoid -> onPushTopClick(aVoid));
        presenter.addSubscription(pushtopSub);
        Subscription muteSub =
                RxView.clicks(tv_mute_control).e(1, TimeUnit.SECONDS).a(AndroidSchedulers.mainThread())
                        .subscribe(aVoid -> onMuteClick(aVoid));
        presenter.addSubscription(muteSub);
    }

    void onDragStateChanged(int state) {
        presenter.onDragStateChanged(state);
    }

    void onHangupClick(Void aVoid) {
        presenter.hangUp();
    }

    void onDurationOptionClick(Void aVoid) {
        toggleDurationOption();
    }

    void onEnterUserInfoClick(Void aVoid) {
        presenter.enterUserInfo();
    }

    void onFeedMoneyClick(Void aVoid) {
        // Tapping the feed-money control while the panel or popup is open does nothing.
        if (isPanelShowing() || isPopupShowing()) {
            return;
        }
        presenter.feedMoney();
    }

    void onVoiceModeClick(Void aVoid) {
        // The selected state is flipped first and then read, so the new state picks the call.
        // Because initVoiceMode starts it selected, the first tap deselects it and calls
        // disableVoiceMode.
        tv_voice_mode.setSelected(!tv_voice_mode.isSelected());
        if (tv_voice_mode.isSelected()) {
            presenter.enableVoiceMode();
        } else {
            presenter.disableVoiceMode();
        }
    }

    void onPushTopClick(Void aVoid) {
        presenter.pushTop();
    }

    void onMuteClick(Void aVoid) {
        // Same flip-then-read order as voice mode: starting unselected, the first tap selects the
        // view and calls mute.
        tv_mute_control.setSelected(!tv_mute_control.isSelected());
        if (tv_mute_control.isSelected()) {
            presenter.mute();
        } else {
            presenter.unmute();
        }
    }

    public void resetCallView() {
        showCallingState();
    }

    public void resumeCallView() {
        // onCreate skips initViews when restoring, so on that path this is where the click
        // listeners get bound, before the connected state is shown.
        bindListeners();
        showConnectedState();
    }

    private void toggleDurationOption() {
        // Collapsing resets the text to the speaking label at 17sp straight away. Expanding writes
        // nothing, so the timer only appears on the next setCallDurationTime call, at 22sp.
        iv_duration_option.setSelected(!iv_duration_option.isSelected());
        durationExpanded = iv_duration_option.isSelected();
        if (durationExpanded) {
            iv_duration_option.setImageResource(R.drawable.icon_show_duration);
        } else {
            iv_duration_option.setImageResource(R.drawable.icon_hide_duration);
            tv_call_duration.setText(getResources().getString(R.string.is_speaking));
            tv_call_duration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        }
    }

    public void setCallstateText(String text) {
        tv_callstate.setText(text);
    }

    public void setCallDurationTime(String text) {
        // While collapsed every timer tick is dropped, leaving whatever status text is showing.
        if (durationExpanded) {
            tv_call_duration.setText(text);
            tv_call_duration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        }
    }

    public void setCallDurationText(String text) {
        // Status text is ignored while the timer is expanded, so a call from showConnectedState
        // leaves a running timer in place.
        if (!durationExpanded) {
            tv_call_duration.setText(text);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the panel first, then the popup, and leaves the screen only when neither is
        // open.
        if (isPanelShowing()) {
            hidePanel();
        } else if (isPopupShowing()) {
            hidePopup();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The presenter is told first; then Glide drops the background request targeting
        // iv_call_bg before the base class tears the activity down.
        presenter.onDestroy();

        Glide.clear(iv_call_bg);


        super.onDestroy();
    }

    public void setDurationClickable(boolean enabled) {
        fl_duration_container.setClickable(enabled);
    }

    public void setActionVisibility(int visibility) {
        ll_action_container.setVisibility(visibility);
        // This can only ever make the mute control visible; hiding the container leaves the
        // control's own visibility untouched.
        if (visibility == View.VISIBLE) {
            tv_mute_control.setVisibility(View.VISIBLE);
        }
    }

    public void setNickName(String nick_name) {
        // Null and empty names both fall back to the anonymous label.
        if (!TextUtils.isEmpty(nick_name))
            tv_nickname.setText(nick_name);
        else tv_nickname.setText("匿名");
    }

    public void setTags(String[] tags) {
        // Only the first tag is shown, with a "#" prefix: {"music","film"} shows "#music". A null
        // or empty array hides the view.
        if (tags != null && tags.length > 0) {
            tv_tag.setVisibility(View.VISIBLE);
            tv_tag.setText("#" + tags[0]);
        } else {
            tv_tag.setVisibility(View.GONE);
        }
    }

    public void setFreeGuardText(String text) {
        tv_charge_free_guide.setText(text);
    }

    public void hideFreeGuide() {
        // Fades the view to fully transparent without changing its visibility, so it keeps its
        // layout space and its text.
        tv_charge_free_guide.animate().alpha(0).start();
    }

    public void setCalleeImg(String image_url) {
        // Both the memory cache and the disk cache are bypassed, so each call fetches the image
        // again. The load is skipped once the activity is no longer alive.
        if (isActivityAlive(this)) {
            Glide.with(this).load(image_url).skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .d()
                    .into(iv_start_userinfo);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    public void showConnectedState() {
        setActionVisibility(View.VISIBLE);
        setDurationOptionVisibility(View.VISIBLE);
        setDurationClickable(true);
        // This only takes effect if the timer is not expanded; see setCallDurationText.
        setCallDurationText(getResources().getString(R.string.is_speaking));
        hideIncomeTip();
        updateDragView(true);
    }

    private void setDurationOptionVisibility(int visibility) {
        iv_duration_option.setVisibility(visibility);
    }

    @Override
    public void onCallDisconnected() {
        // A disconnect and a cancel both end in the same presenter call.
        presenter.feedMoney();
    }

    @Override
    public void onBalanceChanged(int balanceChange) {
        presenter.onBalanceChanged(balanceChange);
    }

    @Override
    public void onCallCancelled() {
        presenter.feedMoney();
    }

    @Override
    public void updateDragView(boolean onHangoffAble) {
        // Posting to the drag view runs the change on the UI thread after work already queued for
        // that view, so callers on any thread can use it.
        call_smoth_dragview_out.post(() -> setDragEnabled(onHangoffAble));
    }

    void setDragEnabled(boolean enabled) {
        call_smoth_dragview_out.setDragEnabled(enabled);
    }

    public void showBalanceNotEnoughDialog(boolean stopCall) {
        // A new dialog is built when none exists or the last one is not visible, and it replaces
        // the stored reference; while one is visible this call does nothing.
        if (balanceDialog == null || !balanceDialog.isVisible()) {
            balanceDialog = BalanceAlertDialog.newInstance(getResources().getString(R.string.balance_not_enough_will_hungup), 2);
            balanceDialog.setOnClickListener(new BalanceAlertDialog.BalanceAlertListener() {
                @Override
                public void onConfirm(boolean check) {
                    // Confirm runs onBalanceAlertConfirm and then reports the alert closed with
                    // true. Cancel reports false, to the stop-call handler or the balance handler
                    // depending on stopCall.
                    presenter.onBalanceAlertConfirm();
                    presenter.onBalanceAlertClosed(true);
                }

                @Override
                public void onCancel() {
                    if (stopCall) {
                        presenter.onStopCallAlertClosed(false);
                    } else {
                        presenter.onBalanceAlertClosed(false);
                    }
                }
            });
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(balanceDialog, "pwAlertDialog");
            transaction.c();
        }
    }

    @Override
    public void refreshDragView() {
        // The field is checked because unbind sets it to null.
        if (call_smoth_dragview_out != null)
            call_smoth_dragview_out.post(call_smoth_dragview_out::refresh);
    }

    public void initVoiceMode() {
        tv_voice_mode.setSelected(true);
    }

    @Override
    protected void destroyPresenter() {
        presenter.release();
    }

    public AgoraCallPresenter getPresenter() {
        return presenter;
    }

    @Override
    protected ViewGroup getContentContainer() {
        return self_view;
    }

    @Override
    public void showBlackScreen() {
        v_black_screen.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBlackScreen() {
        v_black_screen.setVisibility(View.GONE);
    }

    @Override
    public void setCallingBg(String bgUrl) {
        // An empty URL leaves the current background, which initViews set to the default drawable
        // on a fresh start.
        if (isActivityAlive(this) && !TextUtils.isEmpty(bgUrl)) {
            Glide.with(this).load(bgUrl)
                    .a(R.drawable.bg_wildcall_default)
                    .b(R.drawable.bg_wildcall_default)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .a()
                    .into(iv_call_bg);
        }
    }

    @Override
    public void setDefaultCallingBg() {
        if (isActivityAlive(this)) {
            // The default drawable is loaded through Glide by resource id, so it is covered by the
            // same Glide.clear call in onDestroy as a URL background.
            Glide.with(this).load(Integer.valueOf(R.drawable.bg_wildcall_default))
                    .a(R.drawable.bg_wildcall_default)
                    .b(R.drawable.bg_wildcall_default)
                    .d()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .a()
                    .into(iv_call_bg);
        }
    }

    public void showIncomeTip(int coinsPerMin) {
        tv_income_tip.setVisibility(View.VISIBLE);
        // Formatted with the device locale; for example, 5 gives "接听后将按照5粮票/分钟获得收益".
        tv_income_tip.setText(String.format(Locale.getDefault(), "接听后将按照%d粮票/分钟获得收益", coinsPerMin));
    }

    public void hideIncomeTip() {
        if (tv_income_tip != null && tv_income_tip.getVisibility() == View.VISIBLE)
            tv_income_tip.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The base class handles the result first; then the presenter receives the same request
        // code, result code and data.
        presenter.onActivityResult(requestCode, resultCode, data);
    }
}
