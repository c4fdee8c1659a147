/*
 * Screen on the receiving side of a call: the user can answer, hang up or quit, and can toggle
 * mute and audio. Click streams and the drag view forward user actions to an AgoraCallPresenter.
 * The presenter calls back into the public view methods to fill in the name, tags, tips, timer,
 * avatar, background and hint banner, and to switch between the answer layout and the in-call
 * controls. Each stream's Subscription is handed to the presenter, and the lifecycle callbacks are
 * forwarded to it as well.
 */
package me.obvenia.obvenia.activity;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.percent.PercentFrameLayout;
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
import me.obvenia.obvenia.presenter.AgoraCallPresenter;
import me.obvenia.obvenia.presenter.CallPresenter;
import me.obvenia.obvenia.widget.CallSmothDragView;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * 接听的声网付费电话界面（被呼）
 */
public class AgoraReceivePayPhoneActivity extends BaseActivity4 {

    @Bind(R.id.self_view)
    PercentFrameLayout self_view;
    @Bind(R.id.call_smoth_dragview)
    CallSmothDragView call_smoth_dragview;
    @Bind(R.id.iv_push_top)
    View iv_push_top;
    @Bind(R.id.v_timer_countdowm)
    View v_timer_countdowm;
    @Bind(R.id.v_call_control)
    View v_call_control;
    @Bind(R.id.iv_remote_avatar)
    ImageView iv_remote_avatar;
    @Bind(R.id.tv_nickname)
    TextView tv_nickname;
    @Bind(R.id.tv_tag)
    TextView tv_tag;
    @Bind(R.id.tv_answer_tips)
    TextView tv_answer_tips;
    @Bind(R.id.v_answer_container)
    View v_answer_container;
    @Bind(R.id.tv_mute_control)
    View tv_mute_control;
    @Bind(R.id.tv_audio_control)
    View tv_audio_control;
    @Bind(R.id.tv_timing)
    TextView tv_timing;
    @Bind(R.id.tv_request_friend)
    View tv_request_friend;
    @Bind(R.id.v_wild_style)
    View v_wild_style;
    @Bind(R.id.tv_prompt)
    TextView tv_prompt;
    @Bind(R.id.iv_wild_tag)
    ImageView iv_wild_tag;
    @Bind(R.id.v_black_screen)
    View v_black_screen;
    @Bind(R.id.iv_call_bg)
    ImageView iv_call_bg;

    /**
     * Created in onCreate and used by nearly every method, so it is null before onCreate runs.
     */
    private AgoraCallPresenter presenter;

    @Override
    public CallPresenter getCallPresenter() {
        // Returns the same instance as getPresenter, exposed under the base class's CallPresenter
        // type.
        return getPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agora_receive_pay_phone);
        // The presenter must exist before bindClickListeners runs, because each subscription is
        // registered through it.
        presenter = new AgoraCallPresenter(this);

        // setupLayoutTransition dereferences self_view, so the view fields must already be bound
        // at this point.
        setupLayoutTransition();
        bindClickListeners();
    }

    private void setupLayoutTransition() {
        LayoutTransition transition = new LayoutTransition();
        // Puts the transition's own default APPEARING animator back in place, so views added to
        // self_view animate in with it.
        transition.setAnimator(LayoutTransition.APPEARING, transition.getAnimator(LayoutTransition.APPEARING));
        self_view.setLayoutTransition(transition);
    }

    private void bindClickListeners() {
        // Each count reported by the drag view is passed on to presenter.onCallDrag.
        call_smoth_dragview.setCallDragListener(this::notifyRemoteInt);

        // This one variable is reused for each stream. Every Subscription is stored with the
        // presenter, so the activity keeps no reference to them.
        Subscription subscription;

        subscription = RxView.clicks(findViewById(R.id.v_hung_up))
                .e(2, TimeUnit.SECONDS)
                .a(AndroidSchedulers.mainThread())
                .a(this::onHungUpClick);
        presenter.addSubscription(subscription);

        subscription = RxView.clicks(findViewById(R.id.v_answer))
                .e(2, TimeUnit.SECONDS)
                .a(AndroidSchedulers.mainThread())
                .a(this::onAnswerClick);
        presenter.addSubscription(subscription);

        subscription = RxView.clicks(findViewById(R.id.tv_quit_control))
                .e(2, TimeUnit.SECONDS)
                .a(AndroidSchedulers.mainThread())
                .a(this::onQuitClick);
        presenter.addSubscription(subscription);

        subscription = RxView.clicks(tv_mute_control)
                .e(2, TimeUnit.SECONDS)
                .a(AndroidSchedulers.mainThread())
                .a(this::onMuteClick);
        presenter.addSubscription(subscription);

        subscription = RxView.clicks(tv_audio_control)
                .e(2, TimeUnit.SECONDS)
                .a(AndroidSchedulers.mainThread())
                .a(this::onAudioClick);
        presenter.addSubscription(subscription);

        subscription = RxView.clicks(findViewById(R.id.tv_dashang_control))
                .e(2, TimeUnit.SECONDS)
                .a(AndroidSchedulers.mainThread())
                .a(this::onDashangClick);
        presenter.addSubscription(subscription);
    }

    void onHungUpClick(Void aVoid) {
        presenter.hangUp();
    }

    void onAnswerClick(Void avoid) {
        presenter.answer();
    }

    void onQuitClick(Void aVoid) {
        presenter.quit(true);
    }

    void onMuteClick(Void aVoid) {
        // The selected state is what decides the outcome: the first click changes false to true
        // and calls mute, and the next click calls unmute.
        tv_mute_control.setSelected(!tv_mute_control.isSelected());
        if (tv_mute_control.isSelected()) {
            presenter.mute();
        } else {
            presenter.unmute();
        }
    }

    void onAudioClick(Void aVoid) {
        // Uses the same toggle pattern as mute, with the selected state deciding whether
        // audioControlOn or audioControlOff is called.
        tv_audio_control.setSelected(!tv_audio_control.isSelected());
        if (tv_audio_control.isSelected()) {
            presenter.audioControlOn();
        } else {
            presenter.audioControlOff();
        }
    }

    @Override
    public void requestDashang() {
        presenter.dashang();
    }

    @Override
    public void onHangUp(int hungUpCause) {
        presenter.handleHangUp(hungUpCause);
    }

    void onDashangClick(Void aVoid) {
        // A click is ignored while an overlay or popup is showing. requestDashang and
        // requestDashangAgain make no such check.
        if (isOverlayShowing() || isPopupShowing()) {
            return;
        }
        presenter.dashang();
    }

    @Override
    public void requestDashangAgain() {
        presenter.dashang();
    }

    private void notifyRemoteInt(int count) {
        presenter.onCallDrag(count);
    }

    public void hideCallControls() {
        v_timer_countdowm.setVisibility(View.GONE);
        v_call_control.setVisibility(View.GONE);
        iv_push_top.setVisibility(View.GONE);
    }

    public void setRemoteNickName(String nickName) {
        tv_nickname.setText(nickName);
    }

    public void setRemoteTags(String tags) {
        tv_tag.setText(tags);
    }

    public void showCallControls() {
        v_timer_countdowm.setVisibility(View.VISIBLE);
        v_answer_container.setVisibility(View.GONE);
        v_call_control.setVisibility(View.VISIBLE);
        iv_push_top.setVisibility(View.VISIBLE);

        // A translationX of 0 is treated as "not yet aligned", so the avatar is normally
        // positioned only the first time the controls are shown.
        if (iv_remote_avatar.getTranslationX() == 0) {
            alignRemoteAvatar();
        }
    }

    private void alignRemoteAvatar() {
        v_call_control.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself first, so it runs on a single pre-draw pass, after
                // layout has given the controls their real widths.
                v_call_control.getViewTreeObserver().removeOnPreDrawListener(this);

                int controlWidth = tv_request_friend.getWidth();
                int controlLeft = tv_request_friend.getLeft();
                // Centres the avatar over tv_request_friend using integer division. For example,
                // left 300, width 120 and avatar width 80 give 300 + 60 - 40 = 320.
                int x = controlLeft + controlWidth / 2 - iv_remote_avatar.getWidth() / 2;
                iv_remote_avatar.setTranslationX(x);
                return true;
            }
        });
    }

    public void setConnectTips(String connectTips) {
        tv_answer_tips.setText(connectTips);
    }

    public void setRemotePrice(String remotePrice) {
        // Writes to the same tv_answer_tips as setConnectTips, so whichever of the two runs last
        // decides the text.
        tv_answer_tips.setText(remotePrice);
    }

    public void setTimerText(String timerText) {
        tv_timing.setText(timerText);
    }

    @Override
    public void onBackPressed() {
        // Back press closes the overlay first, then the popup, and only finishes the screen when
        // neither is showing.
        if (isOverlayShowing()) {
            dismissOverlay();
        } else if (isPopupShowing()) {
            dismissPopup();
        } else {
            super.onBackPressed();
        }
    }

    public void showAnswerTips() {
        tv_answer_tips.setVisibility(View.VISIBLE);
    }

    public void hideAnswerTips() {
        tv_answer_tips.setVisibility(View.GONE);
    }

    @Override
    public void click(View v) {
        // Views with any other ID are ignored. The push-top icon calls pushTop(true, true), while
        // onPushTop calls pushTop(true, false).
        switch (v.getId()) {
            case R.id.iv_push_top:
                presenter.pushTop(true, true);
                break;
            case R.id.iv_remote_avatar:
                presenter.onRemoteAvatarClick();
                break;
            case R.id.iv_wild_tag:
                toggleWildStyle();
                break;
            case R.id.iv_quit:
                presenter.handleQuitClick();
                break;
        }
    }

    public void setWildStyle(AgoraHint agoraHint) {
        // Resets the banner to its expanded position before it is restyled. Styles other than 1
        // and 2 keep whatever background and icon were set before.
        v_wild_style.setTranslationX(0);
        switch (agoraHint.style) {
            case 1:
                tv_prompt.setBackgroundResource(R.drawable.bg_wild_tag_yellow);
                iv_wild_tag.setImageResource(R.drawable.ic_wild_tag_bad);
                break;
            case 2:
                tv_prompt.setBackgroundResource(R.drawable.bg_wild_tag_green);
                iv_wild_tag.setImageResource(R.drawable.ic_wild_tag_good);
                break;
            default:
        }

        // Measuring with UNSPECIFIED gives the icon's natural width even before layout. That width
        // becomes the text's left padding, and a third of it becomes the right padding; for
        // example, 90 gives 90 and 30.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        iv_wild_tag.measure(widthSpec, heightSpec);
        int width = iv_wild_tag.getMeasuredWidth();
        tv_prompt.setPadding(width, 0, width / 3, 0);
        tv_prompt.setText(agoraHint.msg);

        // The resulting Subscription, which ends in onWildTagTimeout, is registered with the
        // presenter in the same way as the click streams.
        Subscription subscription = Observable.b(2, TimeUnit.SECONDS)
                .a(AndroidSchedulers.mainThread())
                .a(this::onWildTagTimeout);
        presenter.addSubscription(subscription);
    }

    void onWildTagTimeout(Long aLong) {
        toggleWildStyle();
    }

    private void toggleWildStyle() {
        // Sliding the banner by its width minus the icon width leaves only the icon in view. For
        // example, 400 − 90 = 310.
        int start = v_wild_style.getMeasuredWidth() - iv_wild_tag.getMeasuredWidth();
        // Only an exact 0 counts as expanded, so every other position, including one caught
        // mid-animation, animates back to 0.
        if (v_wild_style.getTranslationX() == 0.0f) {
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(v_wild_style, "translationX", 0.0f, start);
            objectAnimator.start();
        } else {
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(v_wild_style, "translationX", start, 0.0f);
            objectAnimator.start();
        }
    }

    void setDragEnabled(boolean enabled) {
        call_smoth_dragview.setDragEnabled(enabled);
    }

    @Override
    public void updateDragEnabled(boolean enable) {
        // View.post queues the change on the UI thread, so callers on other threads can use this
        // method.
        call_smoth_dragview.post(() -> this.setDragEnabled(enable));
    }

    public void loadRemoteAvatar(String avatarUrl) {
        // Both the memory cache and the disk cache are bypassed, so each call loads the avatar
        // again from the URL.
        Glide.with(this).load(avatarUrl)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(iv_remote_avatar);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lifecycle events are forwarded to the presenter after the base class has handled them.
        presenter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.onDestroy();
    }

    @Override
    public void closeDragHandler() {
        call_smoth_dragview.post(call_smoth_dragview::closeHandler);
    }

    @Override
    protected void onPushTop() {
        presenter.pushTop(true, false);
    }

    public AgoraCallPresenter getPresenter() {
        return presenter;
    }

    @Override
    protected ViewGroup getSelfViewContainer() {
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
        // The background is loaded without memory or disk caching, so every call fetches the URL
        // again.
        Glide.with(this).load(url)
                .a(R.drawable.bg_wildcall_default)
                .b(R.drawable.bg_wildcall_default)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .a()
                .into(iv_call_bg);
    }

    @Override
    public void loadDefaultCallingBg() {
        // The load only runs while the activity is alive, whereas setCallingBg makes no such
        // check.
        if (isActivityAlive(this)) {
            Glide.with(this).load(R.drawable.bg_wildcall_default)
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
        // Results are passed on to the presenter, which handles the request codes itself.
        presenter.onActivityResult(requestCode, resultCode, data);
    }
}
