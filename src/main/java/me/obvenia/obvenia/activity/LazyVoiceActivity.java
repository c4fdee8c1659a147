/*
 * Screen for recording and playing a short voice clip next to a sample clip, with a save action.
 * initView routes throttled clicks and raw mic touches to a VoicePresenter, and the presenter
 * calls back into the public show, hide, icon and timer methods to change the screen. Two
 * Chronometers track the recorded clip and the sample, and the sample one can be paused and
 * resumed from its shown text. Lifecycle events and permission results go to the same presenter.
 */
package me.obvenia.obvenia.activity;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;

import com.jakewharton.rxbinding.view.RxView;

import java.util.concurrent.TimeUnit;

import me.obvenia.obvenia.ObveniaApp;
import me.obvenia.obvenia.R;
import me.obvenia.obvenia.model.agora.CallType;
import me.obvenia.obvenia.presenter.VoicePresenter;
import me.obvenia.obvenia.util.DensityUtil;
import rx.Subscription;

/**
 * @desc 懒音
 */
public class LazyVoiceActivity extends BaseActivity3 {

    @Bind(R.id.iv_sample_voice_play)
    ImageView iv_sample_voice_play;

    @Bind(R.id.tv_sample_voice_duration)
    TextView tv_sample_voice_duration;

    @Bind(R.id.iv_rate_anim)
    ImageView iv_rate_anim;

    @Bind(R.id.tv_mic_label)
    TextView tv_mic_label;

    @Bind(R.id.iv_mic)
    ImageView iv_mic;

    @Bind(R.id.tv_rerecorder)
    TextView tv_rerecorder;

    @Bind(R.id.tv_play_lazy_voice)
    TextView tv_play_lazy_voice;

    @Bind(R.id.iv_save)
    ImageView iv_save;

    @Bind(R.id.chronometer_lazy_voice)
    Chronometer chronometer_lazy_voice;

    @Bind(R.id.chronometer_sample_voice)
    Chronometer chronometer_sample_voice;

    /**
     * Created in onCreate before initView, which registers its click subscriptions with it; every
     * handler below forwards to it.
     */
    private VoicePresenter presenter;
    private AnimationDrawable rateDrawable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lazy_voice);
        presenter = new VoicePresenter(this);
        //init view
        initView();
    }

    private void initView() {
        this.setTitle("");
        // The layout must give iv_rate_anim an AnimationDrawable, or this cast throws; it is
        // stopped at once so it only runs when the presenter starts it.
        rateDrawable = (AnimationDrawable) iv_rate_anim.getDrawable();
        rateDrawable.stop();
        // throttleFirst passes the first click and drops any further clicks for one second, so a
        // quick double tap starts playback once.
        Subscription sampleSubcription = RxView.clicks(iv_sample_voice_play)
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(v -> onSamplePlayClick(v));
        presenter.addSubscription(sampleSubcription);

        Subscription playLazySubcription = RxView.clicks(tv_play_lazy_voice)
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(v -> onPlayLazyClick(v));
        presenter.addSubscription(playLazySubcription);

        Subscription saveLazySubcription = RxView.clicks(iv_save)
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(v -> onSaveClick(v));

        presenter.addSubscription(saveLazySubcription);
        // The mic gets a plain touch listener with no throttling, so every down, move and up event
        // reaches onMicTouch.
        iv_mic.setOnTouchListener((v, event) -> onMicTouch(v, event));
    }

    void onSamplePlayClick(Void click) {
        presenter.playSampleVoice();
    }

    void onPlayLazyClick(Void click) {
        presenter.playLazyVoice();
    }

    void onSaveClick(Void click) {
        presenter.saveLazyVoice();
    }

    boolean onMicTouch(View v, MotionEvent event) {
        // Only a press that starts during a call is refused, with the toast text picked by call
        // type. Returning false leaves that down event unconsumed and the presenter never sees it;
        // every other event goes to the presenter and is consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN && ObveniaApp.getApp().isInCall()) {
            if (ObveniaApp.getApp().getCallType() == CallType.CALL_LIVE_OWNER) {
                showToast("电台互动中，无法录制语音");
            } else if (ObveniaApp.getApp().getCallType() == CallType.CALL_LIVE_GUEST) {
                showToast("正在收听电台，无法录制语音");
            } else {
                showToast("通话中无法录制语音");
            }
            return false;
        }
        presenter.handleMicTouch(event);
        return true;
    }

    @Override
    public void click(View v) {
        // Only the rerecord view is handled here; clicks on any other id do nothing.
        switch (v.getId()) {
            case R.id.tv_rerecorder:
                presenter.rerecord();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.onDestroy();
    }
    
    @Override
    public void onBackFinish() {
        this.finish();
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    public void disableSamplePlayButton() {
        iv_sample_voice_play.setEnabled(false);
    }

    public void startRateAnim() {
        rateDrawable.start();
    }

    public void stopRateAnim() {
        rateDrawable.stop();
    }

    public void clearPlayLazyText() {
        tv_play_lazy_voice.setText("");
    }

    public void clearMicLabel() {
        tv_mic_label.setText("");
    }

    public void resetMicLabel() {
        tv_mic_label.setText("");
    }

    public void hideMicLabel() {
        tv_mic_label.setVisibility(View.GONE);
    }

    public void showMicLabel() {
        tv_mic_label.setVisibility(View.VISIBLE);
    }

    public void showRerecorder() {
        tv_rerecorder.setVisibility(View.VISIBLE);
    }

    public void hideRerecorder() {
        tv_rerecorder.setVisibility(View.GONE);
    }

    public void showPlayLazy() {
        tv_play_lazy_voice.setVisibility(View.VISIBLE);
    }

    public void hidePlayLazy() {
        tv_play_lazy_voice.setVisibility(View.GONE);
    }

    public void showMic() {
        iv_mic.setVisibility(View.VISIBLE);
    }

    public void hideMic() {
        // INVISIBLE, unlike the GONE used by the other hide methods, keeps the mic's space in the
        // layout so nearby views do not shift.
        iv_mic.setVisibility(View.INVISIBLE);
    }

    public void setSampleVoiceDuration(String duration) {
        tv_sample_voice_duration.setText(duration);
    }

    public void setPlayLazyIconPlay() {
        tv_play_lazy_voice.setCompoundDrawables(null, DensityUtil.getDrawable(R.drawable.icon_play_lazy, this), null, null);
    }

    public void setPlayLazyIconPause() {
        tv_play_lazy_voice.setCompoundDrawables(null, DensityUtil.getDrawable(R.drawable.icon_pause_lazy, this), null, null);
    }

    public void setSamplePlayIconPlay() {
        iv_sample_voice_play.setImageResource(R.drawable.icon_play_lazy);
    }

    public void setSamplePlayIconPause() {
        iv_sample_voice_play.setImageResource(R.drawable.icon_pause_lazy);
    }

    public void showSave() {
        iv_save.setVisibility(View.VISIBLE);
    }

    public void hideSave() {
        iv_save.setVisibility(View.GONE);
    }

    public void startLazyTimer() {
        // Setting the base to now makes the display restart from 00:00.
        chronometer_lazy_voice.setBase(SystemClock.elapsedRealtime());
        chronometer_lazy_voice.setVisibility(View.VISIBLE);
        chronometer_lazy_voice.start();
    }

    public void stopLazyTimer() {
        // Stopping only halts the display; the base is kept, so getLazyVoiceElapsedSeconds still
        // measures from the start and keeps rising after this call.
        chronometer_lazy_voice.setVisibility(View.GONE);
        chronometer_lazy_voice.stop();
    }

    public void resetSampleTimer() {
        chronometer_sample_voice.setBase(SystemClock.elapsedRealtime());
    }

    public void stopSampleTimer() {
        chronometer_sample_voice.stop();
    }

    public void startSampleTimer() {
        chronometer_sample_voice.start();
    }

    public void restoreSampleTimer() {
        // A stopped Chronometer keeps its old base, so resuming would jump ahead by the paused
        // time. Example: text 01:05 gives a base 65000 ms before now, so the count goes on from
        // 01:05.
        long base = toElapsedBase(chronometer_sample_voice.getText().toString());
        chronometer_sample_voice.setBase(base);
    }

    public int getLazyVoiceElapsedSeconds() {
        // Integer division truncates: a base 4500 ms before now gives 4.
        return (int) ((SystemClock.elapsedRealtime() - chronometer_lazy_voice.getBase()) / 1000);
    }

    // turns "mm:ss" chronometer text back into a base time so the chronometer resumes from it
    private long toElapsedBase(String formattedTime) {
        // Text not in exactly two parts, such as an hour form like 1:02:03, keeps the offset at 0,
        // so the base becomes now and the count restarts from zero.
        long offset = 0;
        String[] parts = formattedTime.split(":");
        if (parts.length == 2) {
            // For 02:30 the offset is 2*60000 + 30*1000 = 150000 ms; a part that is not a number
            // makes parseInt throw NumberFormatException.
            offset = Integer.parseInt(parts[0])*1000*60 + Integer.parseInt(parts[1])*1000;
        }
        return SystemClock.elapsedRealtime() - offset;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go to the presenter only; super is not called.
        presenter.onRequestPermissionsResult(requestCode, permissions,  grantResults);
    }
}
