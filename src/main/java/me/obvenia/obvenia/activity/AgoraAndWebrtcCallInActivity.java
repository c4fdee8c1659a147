/*
 * Drives the screen for an incoming one-to-one audio call and forwards its lifecycle, saved state,
 * permission results, activity results and user clicks to a CallInPresenter created in onCreate.
 * The presenter and the base-class callbacks in turn call the public view methods to switch the
 * screen between connecting, network-initialising and speaking layouts, and to update the charge
 * tip, background and caller details. Click streams are built with RxView, and most of their
 * subscriptions are handed to the presenter. The durationExpanded flag is shared by
 * toggleDurationOption and the two duration setters, and it decides whether the duration label
 * shows status text or elapsed time.
 */
package me.obvenia.obvenia.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.percent.PercentFrameLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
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

import me.obvenia.obvenia.ObveniaApp;
import me.obvenia.obvenia.R;
import me.obvenia.obvenia.presenter.CallInPresenter;
import me.obvenia.obvenia.presenter.CallPresenter;
import me.obvenia.obvenia.widget.BalanceAlertDialog;
import me.obvenia.obvenia.widget.CallSmothDragView;
import me.obvenia.obvenia.widget.MessageInputDialog;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class AgoraAndWebrtcCallInActivity extends BaseActivity4 {
    @Bind(R.id.call_smoth_dragview_in)
    CallSmothDragView call_smoth_dragview_in;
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
    @Bind(R.id.ll_answer_call)
    LinearLayout ll_answer_call;
    @Bind(R.id.iv_answer_call)
    ImageView iv_answer_call;
    @Bind(R.id.ll_action_container)
    LinearLayout ll_action_container;
    @Bind(R.id.ll_enter_userinfo)
    LinearLayout ll_enter_userinfo;
    @Bind(R.id.iv_start_userinfo)
    CircleImageView iv_start_userinfo;
    @Bind(R.id.tv_mute_control)
    TextView tv_mute_control;
    @Bind(R.id.tv_feed_money)
    TextView tv_feed_money;
    @Bind(R.id.tv_voice_mode)
    TextView tv_voice_mode;
    @Bind(R.id.iv_push_top)
    ImageView iv_push_top;
    @Bind(R.id.self_view)
    PercentFrameLayout self_view;
    @Bind(R.id.v_black_screen)
    View v_black_screen;
    @Bind(R.id.iv_call_bg)
    ImageView iv_call_bg;
    @Bind(R.id.tv_charge_tip)
    TextView tv_charge_tip;
    @Bind(R.id.ll_reject_call)
    LinearLayout ll_reject_call;

    /**
     * True while the duration icon is selected. While it is true, setCallDurationTime writes to
     * tv_call_duration and setCallDurationText is ignored; while it is false, the reverse holds.
     */
    private boolean durationExpanded;
    /**
     * Kept so that showBalanceNotEnoughDialog can tell whether a balance dialog is already on
     * screen.
     */
    private BalanceAlertDialog balanceDialog;
    private CallInPresenter presenter;

    /**
     * Returns the same instance as getPresenter, typed as CallPresenter for callers that need only
     * that type.
     */
    @Override
    public CallPresenter getCallPresenter() {
        return getPresenter();
    }

    /**
     * The layout must be set before the presenter is built and before initViews touches the bound
     * views. A fresh start sets up the views and starts the call. A recreated activity skips both:
     * it only marks stateRestored and hands the bundle to the presenter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agora_and_rtc_call_in);
        presenter = new CallInPresenter(this);
        if (savedInstanceState == null) {
            initViews();
            presenter.startCall();
        } else {
            stateRestored = true;
            presenter.restoreState(savedInstanceState);
        }
    }

    /**
     * The analytics page start is recorded before the presenter resumes. It is paired with the
     * page end in onPause under the same page name, so the two strings must match.
     */
    @Override
    public void onResume() {
        MobclickAgent.onPageStart("单人通话页面");
        super.onResume();
        presenter.resume();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("单人通话页面");
        super.onPause();
        presenter.pause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        presenter.saveState(outState);
    }

    /**
     * stateRestored prevents a second restore when onCreate has already restored from the same
     * bundle. Without this check the presenter would receive restoreState twice.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null && !stateRestored) {
            stateRestored = true;
            presenter.restoreState(savedInstanceState);
        }
    }

    /**
     * 按钮和点击事件
     */
    private void initViews() {
        loadCallBackground();
        showConnecting();
        setVoiceModeSelected();
        bindClickEvents();
    }

    /**
     * 连接状态
     */
    public void showConnecting() {
        setActionContainerVisibility(View.GONE);
        setAnswerLayoutVisibility(View.VISIBLE);
        setCallDurationText(getResources().getString(R.string.waiting_response));
        setDurationClickable(false);
        updateChargeGuide();
    }

    /**
     * Each RxView click stream is observed on the Android main thread, so every handler may touch
     * views directly. Handing a subscription to presenter.addSubscription lets the presenter hold
     * it past this method.
     */
    private void bindClickEvents() {
        //滑动操作
        call_smoth_dragview_in.setCallDragListener(e.a(this));
        //展开信息--计时
        Subscription subscription = RxView.clicks(fl_duration_container)
                .e(1, TimeUnit.SECONDS)
                .a(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        toggleDurationOption();
                    }
                });
        presenter.addSubscription(subscription);
        //用户信息点击
        subscription = RxView.clicks(ll_enter_userinfo)
                .e(1, TimeUnit.SECONDS)
                .a(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        presenter.openUserInfo();
                    }
                });
        presenter.addSubscription(subscription);
        //付费按钮点击
        subscription = RxView.clicks(tv_feed_money)
                .e(1, TimeUnit.SECONDS)
                .a(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // A charge is started from this button only when the call is neither in
                        // progress nor starting. In both of those states the tap does nothing.
                        if (!isCallInProgress() && !isCallStarting()) {
                            presenter.startCharge();
                        }
                    }
                });
        presenter.addSubscription(subscription);
        //语音模式点击
        subscription = RxView.clicks(tv_voice_mode)
                .e(1, TimeUnit.SECONDS)
                .a(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // The selection is flipped first and then read back, so the presenter call
                        // always matches the new state. For example, if voice mode was selected,
                        // the tap clears it and disableVoiceMode runs.
                        tv_voice_mode.setSelected(!tv_voice_mode.isSelected());
                        if (tv_voice_mode.isSelected()) {
                            presenter.enableVoiceMode();
                        } else {
                            presenter.disableVoiceMode();
                        }
                    }
                });
        presenter.addSubscription(subscription);
        //挂断
        subscription = RxView.clicks(iv_hangup)
                .e(1, TimeUnit.SECONDS)
                .a(AndroidSchedulers.mainThread())
                .subscribe(f.a(this));
        presenter.addSubscription(subscription);
        //接听
        subscription = RxView.clicks(iv_answer_call)
                .e(1, TimeUnit.SECONDS)
                .a(AndroidSchedulers.mainThread())
                .subscribe(g.a(this));
        presenter.addSubscription(subscription);
        //置顶事件
        RxView.clicks(iv_push_top)
                .e(1, TimeUnit.SECONDS)
                .a(AndroidSchedulers.mainThread())
                .subscribe(h.a(this));
        //静音点击
        subscription = RxView.clicks(tv_mute_control)
                .e(1, TimeUnit.SECONDS)
                .a(AndroidSchedulers.mainThread())
                .subscribe(i.a(this));
        presenter.addSubscription(subscription);
    }

    void setCallerVolumeLevel(int volumeLevel) {
        presenter.setVolume(volumeLevel);
    }

    void onHangupClicked(Void aVoid) {
        presenter.hangup();
    }

    void onAnswerClicked(Void aVoid) {
        presenter.answer();
    }

    void onRejectClicked(Void aVoid) {
        presenter.reject();
    }

    void onMuteClicked(Void aVoid) {
        // Same flip-then-read pattern as voice mode: a first tap selects the control and mutes,
        // and a second tap unselects it and unmutes.
        tv_mute_control.setSelected(!tv_mute_control.isSelected());
        if (tv_mute_control.isSelected()) {
            presenter.mute();
        } else {
            presenter.unmute();
        }
    }

    public void showConnectingState() {
        showConnecting();
    }

    /**
     * Rebinds the click streams, then switches to the speaking layout and hides the answer row.
     */
    public void showAnsweredState() {
        bindClickEvents();
        showSpeakingState();
        ll_answer_call.setVisibility(View.GONE);
    }

    public void showRejectDialog() {
        String[] rejectArrays = getResources().getStringArray(R.array.call_reject_arrays);
        new AlertDialog.Builder(this).a("挂断来电并信息回复")
                .setItems(rejectArrays, j.a(this, rejectArrays))
                .b().show();
    }

    /**
     * Items 0 to 4 send the chosen preset text as the reject message, so the string array must
     * hold at least five entries. Item 5 opens a free-text box instead, and any other index does
     * nothing.
     */
    void onRejectOptionSelected(String[] rejectArrays, DialogInterface dialogInterface, int i) {
        switch (i) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                sendRejectMessage(rejectArrays[i]);
                break;
            case 5:
                showMessageInputBox();
                break;
        }
    }

    private void sendRejectMessage(String message) {
        presenter.rejectWithMessage(message);
    }

    /**
     * The input dialog is added under the tag "boxview". Its confirm listener is set after the
     * transaction call.
     */
    private void showMessageInputBox() {
        MessageInputDialog dialog = MessageInputDialog.create();
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.add(dialog, "boxview");
        trans.c();
        dialog.setOnInputConfirmListener(k.a(this));
    }

    void sendMessage(String message) {
        presenter.rejectWithMessage(message);
    }

    /**
     * 说话状态
     */
    public void showSpeakingState() {
        setActionContainerVisibility(View.VISIBLE);
        setDurationOptionVisibility(View.VISIBLE);
        setDurationClickable(true);
        setCallDurationText(getResources().getString(R.string.is_speaking));
        setCallstateText("");
        hideChargeTip();
    }

    /**
     * 隐藏了接听和挂断的按钮
     */
    public void showNetworkInitState() {
        setAnswerLayoutVisibility(View.GONE);
        setRejectLayoutVisibility(View.GONE);
        setCallDurationText("网络初始化中...");
    }

    /**
     * 按钮以及事件
     *
     * @param visibility 是否显示
     */
    public void setAnswerLayoutVisibility(int visibility) {
        ll_answer_call.setVisibility(visibility);
    }

    public void setRejectLayoutVisibility(int visibility) {
        ll_reject_call.setVisibility(visibility);
    }

    //计时开关
    public void setDurationOptionVisibility(int visibility) {
        iv_duration_option.setVisibility(visibility);
    }

    //交换图标
    public void toggleDurationOption() {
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

    public void setCallDurationTime(String durationTime) {
        if (durationExpanded) {
            tv_call_duration.setText(durationTime);
            tv_call_duration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        }
    }

    /**
     * Ignored while the duration is expanded, so status updates never overwrite the running time.
     */
    public void setCallDurationText(String text) {
        if (!durationExpanded) tv_call_duration.setText(text);
    }

    public void setDurationClickable(boolean clickable) {
        fl_duration_container.setClickable(clickable);
    }

    /**
     * Showing the container also makes the mute control visible. Hiding it leaves the mute
     * control's own visibility unchanged.
     */
    public void setActionContainerVisibility(int visibility) {
        ll_action_container.setVisibility(visibility);
        if (visibility == View.VISIBLE) tv_mute_control.setVisibility(View.VISIBLE);
    }

    /**
     * Only the first tag is shown, prefixed with "#". For example, {"music","film"} displays
     * "#music". A null or empty array hides the label.
     */
    public void setTagText(String[] tag) {
        if (tag == null || tag.length <= 0) {
            tv_tag.setVisibility(View.GONE);
        } else {
            tv_tag.setVisibility(View.VISIBLE);
            tv_tag.setText("#" + tag[0]);
        }
    }

    //用户头像
    public void setCalleeImg(String imageUrl) {
        if (!TextUtils.isEmpty(imageUrl)) {
            Glide.with(this).load(imageUrl).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).d().into(iv_start_userinfo);
        }
    }

    /**
     * An empty or null name shows the anonymous label instead.
     */
    public void setNickName(String name) {
        if (!TextUtils.isEmpty(name)) {
            tv_nickname.setText(name);
        } else {
            tv_nickname.setText("匿名");
        }
    }

    public void updateChargeGuide() {
        // A value of 1 selects the Wi-Fi guide text. Every other value falls back to the
        // mobile-network text.
        switch (ObveniaApp.x().q()) {
            case 1:
                tv_charge_free_guide.setText(getString(R.string.calling_incoming_wifi));
                break;
            default:
                tv_charge_free_guide.setText(getString(R.string.calling_outgoing_mobile_network));
                break;
        }
    }

    public void setCallstateText(String stateText) {
        tv_callstate.setText(stateText);
    }

    /**
     * Only fades the guide to transparent; the view keeps its place in the layout.
     */
    public void hideChargeGuide() {
        tv_charge_free_guide.animate().alpha(0.0f).start();
    }

    /**
     * A call in progress asks for confirmation first, and a call still starting is ended at once.
     * Only when neither holds does the default back behaviour close the screen.
     */
    @Override
    public void onBackPressed() {
        if (isCallInProgress()) {
            showExitDialog();
        } else if(isCallStarting()) {
            finishCall();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        presenter.destroy();
        Glide.clear(iv_call_bg);
        super.onDestroy();
    }

    /**
     * Both the started and connected callbacks begin charging through the presenter.
     */
    @Override
    public void onCallStarted() {
        presenter.startCharge();
    }

    @Override
    public void onCallStateChanged(int state) {
        presenter.setCallState(state);
    }

    @Override
    public void onCallConnected() {
        presenter.startCharge();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void setDragViewEnabled(boolean enabled) {
        call_smoth_dragview_in.post(l.a(this, enabled));
    }

    /**
     * Passes the flag straight to the drag view's setExpanded.
     */
    void setDragViewState(boolean enabled) {
        call_smoth_dragview_in.setExpanded(enabled);
    }

    /**
     * Checks for null because the field is cleared on unbind. View.post queues the work on the UI
     * thread rather than running it here.
     */
    @Override
    public void resetDragView() {
        if (call_smoth_dragview_in != null) {
            call_smoth_dragview_in.post(m.a(call_smoth_dragview_in));
        }
    }

    /**
     * 其他操作
     */
    public void setVoiceModeSelected() {
        tv_voice_mode.setSelected(true);
    }

    @Override
    protected void releaseResources() {
        presenter.release();
    }

    public CallInPresenter getPresenter() {
        return presenter;
    }

    @Override
    protected ViewGroup getVideoContainer() {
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
    public void setCallingBg(String url) {
        if (!TextUtils.isEmpty(url)) {
            Glide.with(this).load(url)
                    .a(R.drawable.bg_wildcall_default)
                    .b(R.drawable.bg_wildcall_default)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .a()
                    .into(iv_call_bg);
        }
    }

    @Override
    public void loadCallBackground() {
        if (isActivityAlive(this)) {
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

    /**
     * Shows the tip and writes the integer into the per-minute charge text using the default
     * locale.
     */
    public void showChargeTip(int masterId) {
        tv_charge_tip.setVisibility(View.VISIBLE);
        tv_charge_tip.setText(String.format(Locale.getDefault(), "接听后将按照%d口粮/分钟扣费", masterId));
    }

    /**
     * Does nothing when the view is unbound or already not visible.
     */
    public void hideChargeTip() {
        if (tv_charge_tip != null && tv_charge_tip.getVisibility() == View.VISIBLE) {
            tv_charge_tip.setVisibility(View.GONE);
        }
    }

    public void showBalanceNotEnoughDialog() {
        // A new dialog is built only when none exists or the previous one is no longer visible,
        // which prevents stacked duplicates. Confirming ends the call and records the alert as
        // accepted; cancelling records it as not accepted.
        if (balanceDialog == null || !balanceDialog.isVisible()) {
            balanceDialog = BalanceAlertDialog.newInstance(getResources().getString(R.string.balance_not_enough_will_hungup), 2);
            balanceDialog.setOnClickListener(new BalanceAlertDialog.BalanceAlertListener() {
                @Override
                public void onConfirm(boolean checked) {
                    presenter.endCall();
                    presenter.setBalanceAlertAccepted(true);
                }

                @Override
                public void onCancel() {
                    presenter.setBalanceAlertAccepted(false);
                }
            });
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(balanceDialog, "pwAlertDialog");
            ft.c();
        }
    }

    /**
     * Permission results go straight to the presenter, without passing through the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        presenter.onPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        presenter.onActivityResult(requestCode, resultCode, data);
    }
}
