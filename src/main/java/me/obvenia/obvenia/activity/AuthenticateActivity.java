/*
 * Screen where the user picks a square photo and records a voice clip by holding the mic button,
 * then submits both. Input goes through a throttled or touch listener and is passed to
 * AuthenticatePresenter, which holds the recording and playback state. The presenter calls back
 * into the public show, hide, icon and timer methods to update the screen. Activity results,
 * permission results, pause, destroy and back presses are all forwarded to the presenter. The
 * cropping and album steps are started here.
 */
package me.obvenia.obvenia.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;

import butterknife.Bind;

import com.bumptech.glide.Glide;
import com.jakewharton.rxbinding.view.RxView;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.concurrent.TimeUnit;

import me.obvenia.obvenia.ObveniaApp;
import me.obvenia.obvenia.R;
import me.obvenia.obvenia.presenter.AuthenticatePresenter;
import me.obvenia.obvenia.util.FileUtil;
import me.obvenia.obvenia.widget.ActionDialog;

public class AuthenticateActivity extends BaseActivity3 {

    @Bind(R.id.iv_photo)
    ImageView iv_photo;
    @Bind(R.id.iv_mic)
    ImageView iv_mic;
    @Bind(R.id.iv_rerecorder)
    ImageView iv_rerecorder;
    @Bind(R.id.iv_play)
    ImageView iv_play;
    @Bind(R.id.btn_submit)
    Button btn_submit;
    @Bind(R.id.chronometer)
    Chronometer chronometer;

    /**
     * Created in onCreate after setContentView, so the lifecycle and click handlers assume it is
     * non-null from then on.
     */
    private AuthenticatePresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authenticate);

        presenter = new AuthenticatePresenter(this);

        bindClicks();
    }

    /**
     * Must run after setContentView, because the bound views must exist before listeners are
     * attached to them.
     */
    private void bindClicks() {
        setTitle(getString(R.string.authenticate_title));

        // clicks are throttled to one per second; the presenter keeps the subscriptions
        rx.j photoSubscription = RxView.clicks(iv_photo).e(1, TimeUnit.SECONDS).a(this::onPhotoClick);
        presenter.addSubscription(photoSubscription);

        // The mic uses a raw touch listener rather than a throttled click, since the presenter
        // needs the full press-and-release sequence.
        iv_mic.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onMicTouch(v, event);
            }
        });

        rx.j rerecordSubscription = RxView.clicks(iv_rerecorder).e(1, TimeUnit.SECONDS).a(this::onRerecordClick);
        presenter.addSubscription(rerecordSubscription);

        rx.j playSubscription = RxView.clicks(iv_play).e(1, TimeUnit.SECONDS).a(this::onPlayClick);
        presenter.addSubscription(playSubscription);

        rx.j submitSubscription = RxView.clicks(btn_submit).e(1, TimeUnit.SECONDS).a(this::onSubmitClick);
        presenter.addSubscription(submitSubscription);
    }

    void onPhotoClick(Void v) {
        openAlbum();
    }

    /**
     * The in-call check only blocks ACTION_DOWN, and returning false there means this gesture's
     * later move or up events are not delivered here. Returning true otherwise keeps the rest of
     * the gesture coming to the presenter.
     */
    boolean onMicTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN &&
                ObveniaApp.getInstance().isInCall()) {

            showToast("当前正在通话中，暂不能录制语音，通话结束后再试");
            return false;
        }

        presenter.handleMicTouch(event);
        return true;
    }

    void onRerecordClick(Void v) {
        presenter.rerecord();
    }

    void onPlayClick(Void v) {
        presenter.togglePlay();
    }

    void onSubmitClick(Void v) {
        presenter.submit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The album pick (request code 1) and the UCrop result both come back through here and are
        // handled by the presenter.
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    public void openAlbum() {
        Intent intent = new Intent(this, AlbumCompatActivity.class);
        intent.putExtra("choose", 1);
        intent.putExtra("album_count", 1);
        // Request code 1 and the extras ask the album screen for a single image.
        startActivityForResult(intent, 1);
    }

    //打开编辑框
    public void cropPhoto(Uri uri) {
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        //set bottom gone
        options.setHideBottomControls(true);
        options.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        //start crop
        Uri destinationUri = Uri.fromFile(new File(FileUtil.getImageDir(), String.valueOf(System.currentTimeMillis())));
        // Locks the crop to a 1:1 aspect ratio. The result returns through onActivityResult.
        UCrop.of(uri, destinationUri).withOptions(options).withAspectRatio(1f, 1f).start(this);
    }

    public void showRerecordButton() {
        iv_rerecorder.setVisibility(View.VISIBLE);
    }

    public void hideRerecordButton() {
        iv_rerecorder.setVisibility(View.GONE);
    }

    public void showPlayButton() {
        iv_play.setVisibility(View.VISIBLE);
    }

    public void hidePlayButton() {
        iv_play.setVisibility(View.GONE);
    }

    public void showMicButton() {
        iv_mic.setVisibility(View.VISIBLE);
    }

    public void hideMicButton() {
        iv_mic.setVisibility(View.GONE);
    }

    public void setPlayIcon() {
        iv_play.setImageResource(R.drawable.icon_auth_play);
    }

    public void setPauseIcon() {
        iv_play.setImageResource(R.drawable.icon_auth_pause);
    }

    public void showSubmitButton() {
        btn_submit.setVisibility(View.VISIBLE);
    }

    public void hideSubmitButton() {
        btn_submit.setVisibility(View.GONE);
    }

    public void startTimer() {
        // Resetting the base to now makes both the displayed time and getElapsedSeconds start from
        // zero on each recording.
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.setVisibility(View.VISIBLE);
        chronometer.start();
    }

    public void stopTimer() {
        chronometer.setVisibility(View.GONE);
        chronometer.stop();
    }

    /**
     * Integer division truncates. For example, a base of 10000 ms and a current time of 13500 ms
     * give 3500 / 1000 = 3 seconds.
     */
    public int getElapsedSeconds() {
        return (int) ((SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000);
    }

    //显示图片
    public void showPhoto(Uri uri) {
        // FIT_XY stretches the image to the view's bounds, which matches the square crop.
        iv_photo.setScaleType(ImageView.ScaleType.FIT_XY);
        Glide.with(this).load(uri.toString()).into(iv_photo);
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
    public void goBackOrFinish() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the screen by itself. The presenter decides,
        // for example by calling confirmExit.
        presenter.onBackPressed();
    }

    /**
     * Confirming does nothing and keeps the user on the screen. Cancelling finishes the activity.
     */
    public void confirmExit() {
        ActionDialog dialog = ActionDialog.builder()
                .setContent("是否继续本次编辑？").setNegativeText("").setPositiveText("").build();

        dialog.setOnClickListener(new ActionDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm(boolean isOk) {
            }

            @Override
            public void onCancel(boolean isCancel) {
                finish();
            }
        });
        dialog.show(getSupportFragmentManager(), "");

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go straight to the presenter without calling super.
        presenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
