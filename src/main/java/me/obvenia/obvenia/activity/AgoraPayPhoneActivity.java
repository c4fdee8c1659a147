/*
 * Runs the screen of a priced call and holds no call logic itself; an AgoraPayPhonePresenter
 * created in onCreate does that. initCallViews wires the drag view, the breathing animation and
 * the click streams, and hands each subscription to the presenter. The activity's lifecycle calls
 * and activity results are forwarded to the presenter as well. The presenter then calls the public
 * show, hide and set methods to move the UI between phases: resetCallUi shows the matching state,
 * showConnecting and showReadyToConnect the connecting state, and showCallLayout the in-call
 * controls.
 */
package me.obvenia.obvenia.activity;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.percent.PercentFrameLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jakewharton.rxbinding.view.RxView;

import java.util.concurrent.TimeUnit;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.model.agora.AgoraHint;
import me.obvenia.obvenia.presenter.AgoraPayPhonePresenter;
import me.obvenia.obvenia.presenter.CallPresenter;
import me.obvenia.obvenia.widget.CallSmothDragView;
import me.obvenia.obvenia.widget.CircleProgressView;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * 拨打电话
 */
public class AgoraPayPhoneActivity extends BaseActivity4 {

    /**
     * Clicking this view calls presenter.exit(true, true). showReadyToConnect hides it and
     * showCallLayout shows it again.
     */
    @Bind(R.id.iv_push_top)
    View iv_push_top;
    @Bind(R.id.cp_wait)
    CircleProgressView cp_wait;
    @Bind(R.id.v_tag_and_timer)
    View v_tag_and_timer;
    @Bind(R.id.v_connecting)
    View v_connecting;
    @Bind(R.id.v_call_control)
    View v_call_control;
    /**
     * Target of the breathing animator. It is visible only in the matching phase.
     */
    @Bind(R.id.v_matching_anim)
    View v_matching_anim;
    @Bind(R.id.v_little_circle)
    View v_little_circle;

    @Bind(R.id.v_matching_control)
    View v_matching_control;

    @Bind(R.id.tv_price)
    TextView tv_price;
    @Bind(R.id.tv_other_tips)
    TextView tv_other_tips;
    @Bind(R.id.tv_timing)
    TextView tv_timing;
    @Bind(R.id.tv_nickname)
    TextView tv_nickname;
    @Bind(R.id.tv_tag)
    TextView tv_tag;

    @Bind(R.id.v_wild_style)
    View v_wild_style;
    @Bind(R.id.tv_prompt)
    TextView tv_prompt;
    @Bind(R.id.iv_wild_tag)
    ImageView iv_wild_tag;

    /**
     * Used only for its position: computeAvatarLayout centres the avatar horizontally over it.
     */
    @Bind(R.id.tv_request_friend)
    View tv_request_friend;
    /**
     * Its view tag records that a friend request was sent, so a request goes out only once.
     */
    @Bind(R.id.iv_remote_avatar)
    ImageView iv_remote_avatar;

    @Bind(R.id.tv_count_down)
    TextView tv_count_down;

    @Bind(R.id.tv_mute_control)
    View tv_mute_control;
    @Bind(R.id.tv_audio_control)
    View tv_audio_control;

    @Bind(R.id.v_connecting_anim)
    View v_connecting_anim;

    @Bind(R.id.v_count_down_container)
    View v_count_down_container;

    @Bind(R.id.v_pay_phone_cd)
    View v_pay_phone_cd;

    @Bind(R.id.tv_toast_tips)
    TextView tv_toast_tips;

    @Bind(R.id.tv_price_tips)
    TextView tv_price_tips;

    @Bind(R.id.call_smoth_dragview)
    CallSmothDragView call_smoth_dragview;

    /**
     * Returned by getContainerView and given a LayoutTransition in initCallViews.
     */
    @Bind(R.id.self_view)
    PercentFrameLayout self_view;

    @Bind(R.id.v_black_screen)
    View v_black_screen;

    @Bind(R.id.iv_call_bg)
    ImageView iv_call_bg;


    /**
     * Created in onCreate; every click and timeout subscription is handed to it.
     */
    private AgoraPayPhonePresenter presenter;
    /**
     * Null until startBreathAnimation runs and again after stopBreathAnimation, so the pause and
     * resume methods check for null.
     */
    private Animator breathAnimator;

    /**
     * Returns the same object as getPresenter, typed as the CallPresenter the base class expects.
     */
    @Override
    public CallPresenter getPresenterContract() {
        return getPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_phone);

        // Must be created before initCallViews, which adds subscriptions to it and calls it from
        // the click handlers.
        presenter = new AgoraPayPhonePresenter(this);

        initCallViews();
    }


    /**
     * 配置通话相关的控件
     */
    private void initCallViews() {
        LayoutTransition transition = new LayoutTransition();
        transition.setAnimator(LayoutTransition.APPEARING, transition.getAnimator(LayoutTransition.APPEARING));
        self_view.setLayoutTransition(transition);
        // The drag view reports an int time value, which onTimeChanged passes on to the presenter.
        call_smoth_dragview.setCallDragListener(this::onTimeChanged);

        // Puts the views into the matching state before the breathing animation starts on
        // v_matching_anim.
        resetCallUi();
        startBreathAnimation();

        // 静音
        Subscription muteClickSubscription = RxView.clicks(tv_mute_control).e(2, TimeUnit.SECONDS).a(AndroidSchedulers.mainThread()).a(this::onMuteClick);
        // The presenter keeps the subscription; the same happens for each click stream below.
        presenter.addSubscription(muteClickSubscription);

        // 扬声器
        Subscription audioClickSubscription = RxView.clicks(tv_audio_control).e(2, TimeUnit.SECONDS).a(AndroidSchedulers.mainThread()).a(this::onAudioClick);
        presenter.addSubscription(audioClickSubscription);

        // 打赏
        Subscription dashangClickSubscription = RxView.clicks(findViewById(R.id.tv_dashang_control)).e(2, TimeUnit.SECONDS).a(AndroidSchedulers.mainThread()).a(this::onQuitClick);
        presenter.addSubscription(dashangClickSubscription);

        // 退出
        Subscription quitClickSubscription = RxView.clicks(findViewById(R.id.tv_quit_control)).e(2, TimeUnit.SECONDS).a(AndroidSchedulers.mainThread()).a(this::onCallEndClick);
        presenter.addSubscription(quitClickSubscription);

        // 换个人
        Subscription substitutionClickSubscription = RxView.clicks(findViewById(R.id.tv_substitution)).e(3, TimeUnit.SECONDS).a(AndroidSchedulers.mainThread()).a(this::onSubstitutionClick);
        presenter.addSubscription(substitutionClickSubscription);
    }

    // 点击静音
    void onMuteClick(Void aVoid) {
        // The button is flipped first and its new selected state then picks mute or unmute, so the
        // selected flag always mirrors the mute request.
        tv_mute_control.setSelected(!tv_mute_control.isSelected());
        if (tv_mute_control.isSelected()) {
            presenter.mute();
        } else {
            presenter.unmute();
        }
    }

    // 切换扬声器
    void onAudioClick(Void aVoid) {
        // Same toggle pattern as mute: the selected state chooses between enabling and disabling
        // the audio control.
        tv_audio_control.setSelected(!tv_audio_control.isSelected());
        if (tv_audio_control.isSelected()) {
            presenter.enableAudioControl();
        } else {
            presenter.disableAudioControl();
        }
    }


    void onQuitClick(Void aVoid) {
        // Does nothing while a popup or panel is open, the same two cases that onBackPressed
        // closes first.
        if(isPopupShowing() || isPanelShowing()){
            return ;
        }
        presenter.finishCall();
    }

    void onCallEndClick(Void aVoid) {
        // prepareHangUp is called before hangUp(true) on every end click.
        presenter.prepareHangUp();
        presenter.hangUp(true);
    }

    // 换个人
    void onSubstitutionClick(Void aVoid) {
        Log.i("huanren", "agora pay phone activity call substitutionOfUser");
        presenter.substitutionOfUser();
    }


    /**
     * A finished call and a peer hang-up (onPeerHangUp) both end in presenter.finishCall.
     */
    @Override
    public void onCallFinished() {
        presenter.finishCall();
    }

    @Override
    public void onCountTick(int countTick) {
        presenter.onCountTick(countTick);
    }

    @Override
    protected void onForceQuit() {
        // A forced quit calls exit with a false second argument, whereas the iv_push_top click
        // passes true for both.
        presenter.exit(true, false);
    }


    private void onTimeChanged(int time) {
        presenter.onTimeChanged(time);
    }


    @Override
    public void onPeerHangUp() {
        presenter.finishCall();
    }


    /**
     * Animator.pause and resume need API 19, hence the KitKat target. Resuming happens only when
     * the animator exists and is paused.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void resumeBreathAnimation() {
        if (breathAnimator != null && breathAnimator.isPaused()) {
            breathAnimator.resume();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void pauseBreathAnimation() {
        // Pauses only a running, non-paused animator, so repeated calls are no-ops.
        if (breathAnimator != null && !breathAnimator.isPaused()) {
            breathAnimator.pause();
        }
    }

    public void startBreathAnimation() {
        try {
            // Each call inflates a new animator and replaces the reference. If the resource is
            // missing, the exception is printed and the previous reference stays as it was.
            breathAnimator = AnimatorInflater.loadAnimator(this, R.animator.anim_wild_breath);
            breathAnimator.setTarget(v_matching_anim);
            breathAnimator.start();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns to the matching phase: the countdown text is cleared and its container hidden, the
     * pay-phone countdown is shown, and of the phase views only the matching animation and the
     * little circle stay visible.
     */
    public void resetCallUi() {
        tv_count_down.setText(null);
        v_count_down_container.setVisibility(View.GONE);
        showPayPhoneCountDown();
        tv_other_tips.setText("试听对方懒人招呼,接通后开始聊天");
        tv_price_tips.setText("资费为女生自行设定");
        v_connecting_anim.setVisibility(View.GONE);
        v_matching_control.setVisibility(View.GONE);
        v_tag_and_timer.setVisibility(View.GONE);
        v_connecting.setVisibility(View.GONE);
        v_call_control.setVisibility(View.GONE);
        v_matching_anim.setVisibility(View.VISIBLE);
        v_little_circle.setVisibility(View.VISIBLE);

        v_wild_style.setVisibility(View.GONE);
    }


    public void setOtherTips(String tips) {
        tv_other_tips.setText(tips);
    }

    @Override
    protected void onDestroy() {
        // The presenter is destroyed before the base class tears down the activity.
        presenter.destroy();
        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();
        presenter.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.resume();
    }


    public void startProgressCircle(int duration) {
        Log.i("huanren", "agora pay activity call progressCircleView");
        // The duration goes to the progress view. When drawing completes, the presenter is told
        // through circleProgressComplete.
        cp_wait.setDrawDuration(duration, new CircleProgressView.ProgressCallback() {

            @Override
            public void onDrawProgress(int progress) {

            }

            @Override
            public void onDrawComplete() {
                Log.i("huanren", "agora pay activity onDrawComplete call circleProgressComplete->substitutionOfUser");
                presenter.circleProgressComplete();
            }
        });
    }


    //正在连接提示
    public void showConnecting() {
        // Shows the connecting hint together with the matching controls; hideConnecting hides the
        // same two views.
        v_connecting.setVisibility(View.VISIBLE);
        v_matching_control.setVisibility(View.VISIBLE);
    }

    //隐藏正在连接提示
    public void hideConnecting() {
        v_connecting.setVisibility(View.GONE);
        v_matching_control.setVisibility(View.GONE);
    }

    public void stopBreathAnimation() {

        // end() first jumps the animation to its final values, then cancel() stops it. The
        // reference is cleared afterwards so pause and resume do nothing until the next start.
        if (breathAnimator != null) {
            breathAnimator.end();
            breathAnimator.cancel();
        }

        breathAnimator = null;
    }

    @Override
    public void onBackPressed() {
        // Back press closes a popup first, then a panel, and only when neither is open leaves the
        // screen.
        if(isPopupShowing()){
            dismissPopup();
        } else if(isPanelShowing()){
            hidePanel();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * 点击事件
     *
     * @param v
     */
    @Override
    public void click(View v) {
        switch (v.getId()) {
            case R.id.iv_push_top:
                presenter.exit(true, true);
                break;
            case R.id.iv_remote_avatar:
                // The tag is a one-time flag. The first click sets it to "friend" and sends the
                // request; every later click only shows a toast, because this class never clears
                // the tag.
                if (v.getTag() == null) {
                    v.setTag("friend");
                    presenter.requestFriend();
                    presenter.afterFriendRequest();
                } else {
                    showNewToastMessage("已申请");
                }
                break;
            case R.id.iv_wild_tag:
                toggleWildStyle();
                break;
            case R.id.iv_quit:
                presenter.quit(true);
                break;

            case R.id.tv_call_phone:
                presenter.callPhone();
                break;
        }
    }

    void setDragEnabled(boolean enable) {
        call_smoth_dragview.setDragEnabled(enable);
    }

    @Override
    public void setDragEnabledDeferred(boolean enable) {
        // post runs the change later on the drag view's thread, after the work already queued
        // there.
        call_smoth_dragview.post(()->setDragEnabled(enable));
    }

    @Override
    public void refreshDragView() {
        // The method reference is bound to the current drag view, and refresh runs when the posted
        // task executes.
        call_smoth_dragview.post(this.call_smoth_dragview::refresh);
    }


    public void setPriceText(String text) {
        tv_price.setText(text);
    }

    public void setCountDownText(String text) {
        tv_count_down.setText(text);
    }

    public void setDrawProgress(int progress) {
        cp_wait.setProgress(progress);
    }

    public void completeProgress() {
        cp_wait.complete();
    }

    /**
     * Leaves the matching controls for the connecting animation: price and price tips are cleared
     * and the exit arrow is hidden.
     */
    public void showReadyToConnect() {
        v_matching_control.setVisibility(View.GONE);
        tv_price.setText(null);
        tv_price_tips.setText(null);
        setOtherTips("准备套路，即刻连线");
        v_connecting_anim.setVisibility(View.VISIBLE);
        iv_push_top.setVisibility(View.GONE);
    }

    public void showCallLayout() {
        v_matching_anim.setVisibility(View.GONE);
        v_little_circle.setVisibility(View.GONE);
        v_tag_and_timer.setVisibility(View.VISIBLE);
        v_call_control.setVisibility(View.VISIBLE);

        v_wild_style.setVisibility(View.VISIBLE);

        iv_push_top.setVisibility(View.VISIBLE);

        // A translation of 0 means the avatar has not been placed yet, so the layout is computed
        // only once. If the computed shift itself is 0, the next call computes it again.
        float startX = iv_remote_avatar.getTranslationX();
        if (startX == 0) {
            computeAvatarLayout();
        } else {
            Log.i("agora", "no computeLayoutAvatar");
        }
    }

    private void computeAvatarLayout() {
        v_call_control.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so it runs for only one frame, and it returns true
                // so that frame is still drawn.
                v_call_control.getViewTreeObserver().removeOnPreDrawListener(this);
                int width = tv_request_friend.getWidth();
                int left = tv_request_friend.getLeft();
                // Centres the avatar over the request button. For example, left 300, width 120 and
                // avatar width 80 give 300 + 60 - 40 = 320.
                int translateX = left + width / 2 - iv_remote_avatar.getWidth() / 2;

                iv_remote_avatar.setTranslationX(translateX);
                return true;
            }
        });
    }


    public void setTimerText(String text) {
        tv_timing.setText(text);
    }

    public void setNickname(String text) {
        tv_nickname.setText(text);
    }

    public void setRemoteTags(String text) {
        // A null or empty text hides the tag view instead of showing a blank label.
        if (TextUtils.isEmpty(text)) {
            tv_tag.setVisibility(View.GONE);
        } else {
            tv_tag.setVisibility(View.VISIBLE);
            tv_tag.setText(text);
        }
    }

    public void setWildStyle(AgoraHint agoraHint) {
        // Resetting to 0 makes the hint start fully expanded, which toggleWildStyle treats as the
        // shown state.
        v_wild_style.setTranslationX(0);
        // Style 1 uses the yellow background with the bad icon and style 2 the green one with the
        // good icon. Any other value keeps the previous drawables.
        switch (agoraHint.style) {
            case 1: {
                tv_prompt.setBackgroundResource(R.drawable.bg_wild_tag_yellow);
                iv_wild_tag.setImageResource(R.drawable.ic_wild_tag_bad);
                break;
            }
            case 2: {
                tv_prompt.setBackgroundResource(R.drawable.bg_wild_tag_green);
                iv_wild_tag.setImageResource(R.drawable.ic_wild_tag_good);
                break;
            }
        }

        // An unspecified measure gives the icon's natural width even if it has not been laid out
        // yet.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        iv_wild_tag.measure(widthSpec, heightSpec);
        int tagWidth = iv_wild_tag.getMeasuredWidth();
        // The left padding equals the icon width so the text clears the icon overlaid on it. For
        // example, an icon width of 90 gives padding of 90 on the left and 30 on the right.
        tv_prompt.setPadding(tagWidth, 0, tagWidth / 3, 0);
        tv_prompt.setText(agoraHint.msg);
        // onWildTagTimeout handles this subscription's emission and slides the hint, and the
        // presenter keeps the subscription.
        Subscription wildTagTimeoutSubscription = Observable.b(2L, TimeUnit.SECONDS).a(AndroidSchedulers.mainThread()).a(this::onWildTagTimeout);
        presenter.addSubscription(wildTagTimeoutSubscription);
    }

    void onWildTagTimeout(Long aLong) {
        toggleWildStyle();
    }

    private void toggleWildStyle() {
        // The hint slides by its own width minus the icon width, leaving only the icon in view.
        // For example, 400 - 90 = 310.
        int translationX = v_wild_style.getMeasuredWidth() - iv_wild_tag.getMeasuredWidth();
        // A translation of exactly 0 counts as expanded; any other value animates back to 0.
        if (v_wild_style.getTranslationX() == 0) {
            ObjectAnimator.ofFloat(v_wild_style, "translationX", 0, translationX).start();
        } else {
            ObjectAnimator.ofFloat(v_wild_style, "translationX", translationX, 0).start();
        }
    }

    /**
     * The avatar skips the memory cache and is not stored on disk, so every call loads it again
     * from the URL.
     */
    public void loadAvatar(String avatarURL) {
        Glide.with(this)
                .load(avatarURL)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .d()
                .into(iv_remote_avatar);
    }

    public void showMuteControl() {
        tv_mute_control.setVisibility(View.VISIBLE);
    }

    public void resetAudioControl() {
        tv_audio_control.setSelected(false);
    }

    public void showCountDownContainer() {
        v_count_down_container.setVisibility(View.VISIBLE);
    }

    public void hideCountDownContainer() {
        v_count_down_container.setVisibility(View.GONE);
    }

    public void hidePayPhoneCountDown() {
        v_pay_phone_cd.setVisibility(View.GONE);
    }

    public void showPayPhoneCountDown() {
        v_pay_phone_cd.setVisibility(View.VISIBLE);
    }

    public AgoraPayPhonePresenter getPresenter() {
        return presenter;
    }

    /**
     * The base class uses self_view as the screen's container.
     */
    @Override
    protected ViewGroup getContainerView() {
        return self_view;
    }

    public void setToastTips(String tips) {
        tv_toast_tips.setText(tips);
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
    public void setCallingBg(String avatarURL) {
        // Like the avatar, the background is loaded with both memory and disk caching turned off.
        Glide.with(this)
                .load(avatarURL)
                .a(R.drawable.bg_wildcall_default)
                .b(R.drawable.bg_wildcall_default)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .a()
                .into(iv_call_bg);
    }

    @Override
    public void refreshCallingBg() {
        // The Glide request runs only while the activity is alive. It loads the default drawable
        // itself, with disk caching set to SOURCE.
        if (isActivityAlive(this)) {
            Glide.with(this)
                    .load(R.drawable.bg_wildcall_default)
                    .a(R.drawable.bg_wildcall_default)
                    .d()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .a()
                    .into(iv_call_bg);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded to the presenter after the base class has handled it.
        presenter.onActivityResult(requestCode, resultCode, data);
    }
}
