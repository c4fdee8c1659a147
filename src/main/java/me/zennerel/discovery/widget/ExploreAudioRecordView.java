/*
 * Implements a hold-to-record voice widget that captures a 5 to 30 second take, plays it back, and
 * can turn it into text. Pressing the record layout checks the listener, permissions and call
 * state, creates the files, and starts capture. Depending on asrMode, read from preferences,
 * capture runs either through VoiceRecorder or through pcmWriter fed by the iFlytek
 * SpeechRecognizer. The shared state value (a TouchEvents constant) and the recording flag steer
 * the touch listener, the per-second timerHandler and refreshUi. After a take finishes, clicks on
 * the same layout play or pause it through the shared AudioPlayer while playbackHandler counts the
 * seconds down, and closeIcon discards it. Outcomes reach the host through OnAudioRecordListener,
 * which canStartRecording requires before any take, and release() tears down the recognizer,
 * player, timers and animation.
 */
package me.zennerel.discovery.widget;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.qiniu.android.utils.StringUtils;

import java.io.File;
import java.io.IOException;

import app.call.common.CallState;
import app.agora.AgoraEngineHolder;
import app.audio.AudioPlayer;
import app.constants.SpeechEngine;
import app.download.FileNames;
import app.download.PermissionUtils;
import app.download.PreferenceStore;
import app.download.StorageUtils;
import app.upload.speech.AudioRecorder;
import app.upload.speech.VoiceRecorder;
import app.ui.recording.ToastUtils;
import call.nav.DrawableIds;
import call.nav.IdIds;
import call.nav.LayoutIds;
import call.nav.StringRes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ExploreAudioRecordView extends FrameLayout {

    // state 的取值
    private static final class TouchEvents {
        /**
         * OUT is recording with the finger inside the layout and SLIDED_OUT is recording with it
         * dragged outside, so a release then cancels. FINISH is a kept take, and PLAYING and PAUSE
         * are playback of it; in these last three the touch listener returns false so taps reach
         * the click listener.
         */
        static final int NONE = 0;
        static final int OUT = 1;
        static final int SLIDED_OUT = 2;
        static final int FINISH = 3;
        static final int PLAYING = 4;
        static final int PAUSE = 5;
    }

    public View animationView;  //动画view

    public TextView durationText;  //时间view
    public ImageView recordIcon;  //录制icon
    public TextView startText;
    public FrameLayout recordLayout;  //录制的layout
    public ImageView closeIcon;

    /**
     * Reused by isInside on every touch event; its bounds are overwritten on each call.
     */
    public RectF touchRect = new RectF();
    /**
     * Set on each release outside the playback states; a press within 500 ms of it is ignored.
     */
    public long lastTouchTime;

    public File recordFile;
    /**
     * Seconds elapsed in the current take; startRecording resets it and timerHandler advances it.
     * After a take it stays as the take length.
     */
    public int duration;
    /**
     * Copied from duration when a take finishes, then counted down during playback to show the
     * remaining time. Completion or error resets it to duration.
     */
    public int recordedSeconds;

    public boolean playing = false;  //是否正在播放
    /**
     * Set true by startRecording and false when the gesture ends or the 30-second limit hits.
     * stopRecording leaves it alone, so handlers can still tell whether a take was running.
     */
    public boolean recording;  //是否正在录制

    public AudioPlayer audioPlayer = AudioPlayer.getInstance();  //播放器
    
    public OnAudioRecordListener listener;

    public VoiceRecorder recorder;

    public AnimatorSet pulseAnimator;  //动画

    // 语音识别方式
    public int asrMode = 0;

    // 讯飞录制声音变量**********************************************************************************
    public SpeechRecognizer speechRecognizer;  //提供语音相关功能的类
    /**
     * In recognizer mode this receives the audio bytes from onVolumeChanged and writes them into
     * recordFile.
     */
    public AudioRecorder pcmWriter = new AudioRecorder();  //音频文件输出
    /**
     * Assigned only when the recognizer delivers its last result.
     */
    public String audioContent = "";//转成文字的语音内容
    /**
     * Handed to the recognizer as ASR_AUDIO_PATH; createRecordFiles must set it before
     * configureRecognizer runs.
     */
    public File tempPcmFile = null;

    /**
     * Holds one TouchEvents value, read by the touch listener, timerHandler, the click listener
     * and refreshUi.
     */
    public int state;
    /**
     * Collects partial recognizer results for one take; onBeginOfSpeech clears it.
     */
    public StringBuilder resultBuilder = new StringBuilder();

    public Context context;


    public interface OnAudioRecordListener {
        void onRecordStart();   //录音开始
        void onRecordFinish(String filePath, int duration);  //录音完成
        void onRecordCancel();   // 录音取消
        void onError(int error);   //错误
        void onResultReceived(boolean isLast);  //结果
    }

    @SuppressLint("HandlerLeak")
    public Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each tick adds one second, and at 30 the take ends the way a release would, without
            // the 5-second check. Ticks 1 to 29 only update the label. Tick 30 stops capture and
            // clears recording, then finishes (state OUT) or cancels (state SLIDED_OUT).
            if (recording) {
                duration++;
                if (duration >= 30) {
                    stopRecording();
                    recording = false;
                    if (state == TouchEvents.SLIDED_OUT) {
                        state = TouchEvents.NONE;
                        listener.onRecordCancel();
                    } else if (state == TouchEvents.OUT) {
                        state = TouchEvents.FINISH;
                        recordedSeconds = duration;
                        listener.onRecordFinish(getRecordFilePath(), duration);
                    }
                    refreshUi();
                } else {
                    if (state == TouchEvents.OUT) {
                        durationText.setText(duration + "秒");
                    } else if (state == TouchEvents.SLIDED_OUT) {
                        durationText.setText(duration + "秒");
                    }
                }
                // After the 30-second stop this still posts one more message; that message finds
                // recording false, so the chain ends.
                timerHandler.sendEmptyMessageDelayed(0, 1000);

            }
        }
    };


    public Handler playbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Counts down once per second from recordedSeconds: a 12-second take shows 11 after
            // the first tick and stops reposting at 0. stopPlayback removes pending ticks, so a
            // pause freezes the count until startPlayback posts again.
            recordedSeconds--;
            durationText.setText(recordedSeconds + "秒");
            if (recordedSeconds > 0) {
                sendEmptyMessageDelayed(0, 1000);
            }
        }
    };


    // 异步初始化对象,用来监听语音是否设置好了
    public InitListener initListener = new InitListener() {
        @Override
        public void onInit(int error) {
            // Only failure is reported, as a toast; success is silent.
            if (error != ErrorCode.SUCCESS) {
                ToastUtils.INSTANCE.showToast(context,"创建讯飞录音失败",Toast.LENGTH_SHORT);
            }
        }
    };


    // 识别听写监听器
    public RecognizerListener recognizerListener = new RecognizerListener() {
        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            // The recognizer passes raw audio with each volume callback, and appending it to
            // recordFile is how the take is saved in this mode.
            pcmWriter.write(data);
        }

        @Override
        public void onResult(RecognizerResult recognizerResult, boolean isLast) {
            if (null != recognizerResult && null != recognizerResult.getResultString()) {
                // Partial results are concatenated until isLast. On the last one the listener is
                // told before audioContent is assigned, so getAudioContent during onResultReceived
                // still returns the earlier text.
                String curText = parseRecognitionJson(recognizerResult.getResultString());//解析听写结果
                resultBuilder.append(curText);//将结果连接起来
                if (isLast) {
                    listener.onResultReceived(isLast);
                    pcmWriter.stop();
                    audioContent = resultBuilder.toString();  //填充文字内容
                }
            }
        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onError(SpeechError speechError) {
            // Only capture stops here; state and the recording flag are untouched, so the end of
            // the gesture still decides finish or cancel.
            stopRecording();  //讯飞失败,停止麦克风录制声音
        }

        @Override
        public void onBeginOfSpeech() {
            // Cleared at the start of speech so text from an earlier take is not prefixed to this
            // one.
            resultBuilder.delete(0, resultBuilder.length());
        }

        @Override
        public void onEvent(int i, int i1, int i2, Bundle bundle) {

        }
    };


    public ExploreAudioRecordView(Context context) {
        super(context);
        this.context = context;
        // Every constructor stores the context before initView, because initView and its callees
        // read it.
        initView();
    }

    public ExploreAudioRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public ExploreAudioRecordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    // UI 交互触屏事件
    @SuppressLint("ClickableViewAccessibility")
    public final void initListeners() {
        // 录制进度条的touch事件
        recordLayout.setOnTouchListener((view, event) -> {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // Returning false on DOWN skips the rest of the gesture here, and the view's
                    // own handling then fires the click listener for playback.
                    if (state == TouchEvents.FINISH || state == TouchEvents.PLAYING || state == TouchEvents.PAUSE) {
                        return false;
                    }

                    // 距上次抬起不足500毫秒则忽略
                    if (System.currentTimeMillis() - lastTouchTime < 500) {
                        state = TouchEvents.NONE;
                        return false;
                    }

                    if (listener != null) {
                        listener.onRecordStart();
                    }

                    // canStartRecording runs first, so startRecording, which creates files, only
                    // runs when recording is allowed. onRecordStart has already fired by then,
                    // when a listener is set, even when one of these checks fails.
                    if (!canStartRecording() || !startRecording()) {
                        return false;
                    }
                    // 开始录制声音
                    state = TouchEvents.OUT;
                    refreshUi();

                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    if (state == TouchEvents.FINISH || state == TouchEvents.PLAYING || state == TouchEvents.PAUSE) {
                        return false;
                    }
                    lastTouchTime = System.currentTimeMillis();
                    // Capture stops first. Because stopRecording does not clear recording, the
                    // flag below still tells whether a take was running.
                    stopRecording();
                    if (!recording) {
                        state = TouchEvents.NONE;
                        recording = false;
                        listener.onRecordCancel();
                        refreshUi();
                        return true;
                    } else {
                        if (state == TouchEvents.SLIDED_OUT) {
                            state = TouchEvents.NONE;
                            listener.onRecordCancel();
                        } else if (state == TouchEvents.OUT) {
                            // A take held inside the layout is kept only from 5 seconds up. A
                            // release at duration 3 cancels with a toast, and one at 7 finishes
                            // with recordedSeconds 7.
                            if (duration < 5) {
                                state = TouchEvents.NONE;
                                ToastUtils.INSTANCE.showToast(getContext(), "至少录制5秒", Toast.LENGTH_SHORT);
                                listener.onRecordCancel();
                            } else {
                                state = TouchEvents.FINISH;
                                recordedSeconds = duration;
                                listener.onRecordFinish(getRecordFilePath(), duration);
                            }
                        }
                    }
                    // Cleared here so the inside/outside check below is skipped for a release.
                    recording = false;
                    refreshUi();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // Unlike a release, a gesture cancelled by the system also deletes the file.
                    stopRecording();
                    deleteRecordFile();
                    listener.onRecordCancel();
                    recording = false;
                    state = TouchEvents.NONE;
                    refreshUi();

                    break;
                default:
                    // Other actions are consumed only while not in a playback state.
                    return state != TouchEvents.FINISH && state != TouchEvents.PLAYING && state != TouchEvents.PAUSE;
            }

            // Only reached for DOWN and MOVE, because UP and CANCEL have cleared recording. Each
            // event re-checks the finger against the layout's screen bounds, so dragging out and
            // back toggles between SLIDED_OUT and OUT.
            if (recording) {
                //根据触屏区域判断是否划出区域
                if (!isInside(view, event.getRawX(), event.getRawY())) {
                    state = TouchEvents.SLIDED_OUT;
                } else {
                    state = TouchEvents.OUT;
                }
                refreshUi();
            }
            // True keeps the gesture for this listener while idle or recording, so a
            // press-and-hold does not also fire the click listener.
            return state != TouchEvents.FINISH && state != TouchEvents.PLAYING && state != TouchEvents.PAUSE;
        });

        // 关闭录音事件
        closeIcon.setOnClickListener((v) -> {
            // The icon is visible only in FINISH and PAUSE; this discards the take and shows the
            // idle label again.
            state = TouchEvents.NONE;
            deleteRecordFile();
            listener.onRecordCancel();
            refreshUi();
        });

        // 录音播放
        recordLayout.setOnClickListener(v -> {
            // Resumes only when this take is paused and the player reports paused; otherwise
            // playback restarts from the start of the file.
            if (!playing) {
                if (state == TouchEvents.PAUSE && audioPlayer.isPaused()) {
                    startPlayback();   //继续之前的播放
                } else {
                    playAudio(getRecordFilePath());    //开始进行音频播放
                }
                // Flipped only here and reset by the completion listener in playAudio.
                playing = true;
                ToastUtils.INSTANCE.showToast(context,"播放语音",Toast.LENGTH_SHORT);
            } else {
                stopPlayback();
                playing = false;
                ToastUtils.INSTANCE.showToast(context,"暂停语音",Toast.LENGTH_SHORT);
            }
        });
    }

    // 初始化各种动画
    public final void initAnimator() {

        // Both children scale 1 to 1.4 to 1 and repeat forever, so the pulse runs until
        // stopRecording, stopPlayback or playback completion cancels it.
        pulseAnimator = new AnimatorSet();

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(animationView, View.SCALE_X, 1f, 1.4f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(animationView, View.SCALE_Y, 1f, 1.4f, 1f);
        scaleX.setRepeatCount(ValueAnimator.INFINITE);
        scaleY.setRepeatCount(ValueAnimator.INFINITE);

        // A duration set on an AnimatorSet applies to each child, so one pulse cycle takes 1500
        // ms.
        pulseAnimator.setDuration(1500);
        pulseAnimator.setDuration(1500);
        pulseAnimator.setInterpolator(new AccelerateInterpolator());
        pulseAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // End and cancel both reset the scale so a pulse stopped midway does not leave the
                // view enlarged.
                animationView.setScaleX(1f);
                animationView.setScaleY(1f);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                animationView.setScaleX(1f);
                animationView.setScaleY(1f);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        pulseAnimator.playTogether(scaleX, scaleY);
    }

    public final void deleteRecordFile() {
        // recordFile still points at the deleted path afterwards, so getRecordFilePath then
        // returns null.
        if (recordFile != null && recordFile.exists()) {
            recordFile.delete();
        }
    }

    // 播放录制好的音频
    public final void playAudio(String path) {
        // A null or empty path, such as getRecordFilePath returns for a missing file, starts
        // nothing and leaves state as it was.
        if (TextUtils.isEmpty(path)) {
            return;
        }

        // On completion the pulse stops, the countdown resets to the full duration and the view
        // returns to FINISH, ready to play again from the start.
        audioPlayer.setOnCompletionListener(player -> {
            animationView.setVisibility(View.GONE);
            if (pulseAnimator != null) {
                pulseAnimator.cancel();
            }
            // 重置播放状态
            playing = false;
            playbackHandler.removeMessages(0);
            recordedSeconds = duration;
            state = TouchEvents.FINISH;
            refreshUi();

            AgoraEngineHolder.Companion.muteRemoteAudio();
        });


        // An error resets the countdown and shows FINISH again.
        audioPlayer.setOnErrorListener((mp, what, extra) -> {
            playbackHandler.removeMessages(0);
            recordedSeconds = duration;
            state = TouchEvents.FINISH;
            refreshUi();
            AgoraEngineHolder.Companion.muteRemoteAudio();
            return false;
        });
        animationView.setVisibility(View.VISIBLE);
        pulseAnimator.start();
        audioPlayer.play(path, false, true);

        state = TouchEvents.PLAYING;
        refreshUi();
        // The first countdown tick comes one second after playback starts.
        playbackHandler.sendEmptyMessageDelayed(0, 1000);
    }

    public final void initView() {
        LayoutInflater.from(getContext()).inflate(LayoutIds.discovery_layout_audio_record, this, true);
        animationView = findViewById(IdIds.v_animation);
        durationText = findViewById(IdIds.tv_online_audio_duration);
        recordIcon = findViewById(IdIds.iv_online_audio_record);
        startText = findViewById(IdIds.tv_online_audio_start);
        recordLayout = findViewById(IdIds.fl_online_audio_record);
        closeIcon = findViewById(IdIds.iv_online_audio_record_close);
        // recordFile is still null here; startRecording hands the real file over through
        // setRecordFile before start.
        recorder = new VoiceRecorder(recordFile);

        initAnimator();
        initListeners();  //注册监听
        // 初始化讯飞语音识别
        speechRecognizer = SpeechRecognizer.createRecognizer(context, initListener);

        // 读取当前使用的语音识别方式
        asrMode = PreferenceStore.INSTANCE.getInt(context, "asr_mode", SpeechEngine.IFLYTEK.getValue());
    }

    // 配置讯飞识别参数
    public final void configureRecognizer() {
        // 清空参数
        speechRecognizer.setParameter(SpeechConstant.PARAMS, null);
        // 设置听写引擎
        speechRecognizer.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
        // 设置返回结果格式
        speechRecognizer.setParameter(SpeechConstant.RESULT_TYPE, "json");
        // 语言
        speechRecognizer.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
        // 设置语言区域
        speechRecognizer.setParameter(SpeechConstant.ACCENT, "mandarin");
        // 设置语音前端点
        speechRecognizer.setParameter(SpeechConstant.VAD_BOS, "9999");
        // 设置语音后端点
        speechRecognizer.setParameter(SpeechConstant.VAD_EOS, "9999");
        speechRecognizer.setParameter("asr_ptt", "1");
        // 设置音频保存格式和路径
        speechRecognizer.setParameter(SpeechConstant.AUDIO_FORMAT, "pcm");
        // Relies on createRecordFiles having set tempPcmFile; startRecording calls it before this.
        speechRecognizer.setParameter(SpeechConstant.ASR_AUDIO_PATH, tempPcmFile.getAbsolutePath());
    }


    // 检查录音所需的权限和状态
    public final boolean canStartRecording() {

        // The listener is checked first because the later failures report through it. Then come
        // microphone permission, storage permission, live state and call state; each failure
        // reports by toast or by a fixed code to onError and returns false.
        if (listener == null) {
            ToastUtils.INSTANCE.showToastRes(getContext(), StringRes.audio_record_failed, Toast.LENGTH_SHORT);
            return false;
        }

        if (!PermissionUtils.checkPermissions(context, new String[]{Manifest.permission.RECORD_AUDIO})) {
            listener.onError(2307);
            return false;
        }
        if (!PermissionUtils.checkPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            listener.onError(2305);
            return false;
        }

        if (CallState.INSTANCE.isLiveType()) {
            ToastUtils.INSTANCE.showToastRes(context, StringRes.audio_record_is_live, Toast.LENGTH_SHORT);
            return false;
        }
        if (CallState.INSTANCE.isInCall()) {
            ToastUtils.INSTANCE.showToastRes(context, StringRes.audio_record_is_calling, Toast.LENGTH_SHORT);
            return false;
        }

        return true;
    }


    // 判断触点是否在view区域内
    public final boolean isInside(View view, float x, float y) {
        // Builds the view's screen rectangle and tests raw coordinates against it. A view at (100,
        // 200) sized 300 by 80 gives 100..400 by 200..280, so a touch at (150, 250) is inside and
        // (150, 300) is not.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        touchRect.left = location[0];
        touchRect.top = location[1];
        touchRect.right = location[0] + view.getWidth();
        touchRect.bottom = location[1] + view.getHeight();
        return touchRect.contains(x, y);
    }

    /**
     * 开始录音
     */
    public final boolean startRecording() {

        animationView.setVisibility(View.VISIBLE);
        // Files are created before either engine starts so both can be given their paths.
        createRecordFiles();
        duration = 0;
        recording = true;

        // CLOSED and BAIDU record straight to recordFile through VoiceRecorder. Any other mode
        // pairs pcmWriter with the recognizer, which also saves its own copy to tempPcmFile.
        if (asrMode == SpeechEngine.CLOSED.getValue() || asrMode == SpeechEngine.BAIDU.getValue()) {
            try {
                recorder.setRecordFile(recordFile);
                recorder.start();
            } catch (Exception e) {
                stopRecording();
                ToastUtils.INSTANCE.showToastRes(getContext(), StringRes.audio_record_failed, Toast.LENGTH_SHORT);
                return false;
            }
        } else {
            pcmWriter.setRecordFile(recordFile);
            pcmWriter.start();
            configureRecognizer();//配置参数
            // Any code other than SUCCESS tears down what was started, and the false return makes
            // the touch listener drop the gesture.
            int ret = speechRecognizer.startListening(recognizerListener);
            if (ret != ErrorCode.SUCCESS) {
                stopRecording();
                ToastUtils.INSTANCE.showToastRes(getContext(), StringRes.audio_record_failed, Toast.LENGTH_SHORT);
                return false;
            }
        }
        // The pulse and the one-second timer start only once capture has started without error.
        pulseAnimator.start();

        timerHandler.sendEmptyMessageDelayed(0, 1000);

        state = TouchEvents.OUT;

        return true;
    }

    /**
     * 停止录音
     */
    public void stopRecording() {
        // Stops every capture path, the pulse and the timer, but leaves state, recording and files
        // for callers to decide. The null checks cover fields that release sets to null.
        pcmWriter.stop();
        if (speechRecognizer != null && speechRecognizer.isListening()) {
            speechRecognizer.stopListening();
        }
        animationView.setVisibility(View.GONE);
        if (recorder != null) {
            recorder.stop();
        }
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }
        if (timerHandler != null) {
            timerHandler.removeMessages(0);
        }
    }

    public final void stopPlayback() {
        // Pauses rather than stops the player so startPlayback can resume. PAUSE shows closeIcon
        // and the frozen countdown.
        animationView.setVisibility(View.GONE);
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }
        audioPlayer.pause();
        playbackHandler.removeMessages(0);
        state = TouchEvents.PAUSE;
        refreshUi();
        AgoraEngineHolder.Companion.muteRemoteAudio();
    }

    // 继续之前暂停的播放
    public final void startPlayback() {
        // Resumes the paused player and restarts the pulse and countdown from the current
        // recordedSeconds.
        animationView.setVisibility(View.VISIBLE);
        pulseAnimator.start();
        audioPlayer.resume();
        state = TouchEvents.PLAYING;
        refreshUi();
        playbackHandler.sendEmptyMessageDelayed(0, 1000);
    }


    public String getAudioContent() {
        // Keeps the previous text until a later final result replaces it, and is empty in the
        // VoiceRecorder modes.
        return audioContent;
    }

    public int getDuration() {
        // While recording this is the elapsed time; after a take it is the take length.
        return duration;
    }

    public String getRecordFilePath() {
        // Null before any take, after deleteRecordFile, or when creating the file failed.
        if (recordFile != null && recordFile.exists()) {
            return recordFile.getAbsolutePath();
        }
        return null;
    }

    public final void createRecordFiles() {
        // The name comes from the current time in milliseconds, so each take gets a new file. The
        // temporary PCM file below uses one fixed name and is reused by every take.
        recordFile = new File(StorageUtils.getAudioDir(), FileNames.toFileName(String.valueOf(System.currentTimeMillis())));
        if (!recordFile.exists()) {
            try {
                recordFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        tempPcmFile = new File(context.getExternalCacheDir(), "translate_temp.pcm");
        if (!tempPcmFile.exists()) {
            try {
                tempPcmFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public final void refreshUi() {
        // Idle shows the allowed range and the start hint. Recording states show elapsed seconds,
        // FINISH shows the take length with closeIcon, and PLAYING and PAUSE show the countdown.
        switch (state) {
            case TouchEvents.NONE:
                durationText.setText("5-30秒");
                recordIcon.setImageResource(DrawableIds.discovery_audio_record);
                startText.setVisibility(View.VISIBLE);
                closeIcon.setVisibility(View.GONE);
                break;
            case TouchEvents.OUT:
                durationText.setText(duration + "秒");
                recordIcon.setImageResource(DrawableIds.discovery_audio_record);
                startText.setVisibility(View.VISIBLE);
                closeIcon.setVisibility(View.GONE);
                break;
            case TouchEvents.SLIDED_OUT:
                durationText.setText(duration + "秒");
                recordIcon.setImageResource(DrawableIds.discovery_audio_record);
                startText.setVisibility(View.VISIBLE);
                closeIcon.setVisibility(View.GONE);
                break;
            case TouchEvents.FINISH:
                durationText.setText(duration + "秒");
                recordIcon.setImageResource(DrawableIds.discovery_audio_record_end);
                startText.setVisibility(View.GONE);
                closeIcon.setVisibility(View.VISIBLE);
                break;
            case TouchEvents.PLAYING:
                durationText.setText(recordedSeconds + "秒");
                recordIcon.setImageResource(DrawableIds.discovery_record_audio_play);
                startText.setVisibility(View.GONE);
                closeIcon.setVisibility(View.GONE);
                break;
            case TouchEvents.PAUSE:
                durationText.setText(recordedSeconds + "秒");
                recordIcon.setImageResource(DrawableIds.discovery_audio_record_end);
                startText.setVisibility(View.GONE);
                closeIcon.setVisibility(View.VISIBLE);
                break;
            default:
        }
    }


    public final String parseRecognitionJson(String resultString) {
        StringBuilder builder = new StringBuilder();

        // Null or empty input yields an empty string and no parse.
        if (StringUtils.isNullOrEmpty(resultString)) {
            return builder.toString();
        }

        try {
            JSONTokener tokener = new JSONTokener(resultString);
            JSONObject joResult = new JSONObject(tokener);

            // Example: {"ws":[{"cw":[{"w":"A"}]},{"cw":[{"w":"B"}]}]} yields "AB".
            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                // Only the first candidate of each word is used.
                JSONObject obj = items.getJSONObject(0);
                builder.append(obj.getString("w"));
            }
        } catch (Exception e) {
            // On a parse error, the words appended before it are still returned.
            e.printStackTrace();
        }

        return builder.toString();
    }


    public void setOnAudioRecordListener(OnAudioRecordListener onAudioRecordListener) {
        this.listener = onAudioRecordListener;
    }

    public void release() {
        // 录制音频相关
        if (speechRecognizer != null) {
            // The recognizer is stopped, cancelled and destroyed in that order, and then the PCM
            // writer is stopped.
            speechRecognizer.stopListening();
            speechRecognizer.cancel();
            speechRecognizer.destroy();
        }
        pcmWriter.stop();

        // 播放音频相关
        audioPlayer.release();
        playbackHandler.removeMessages(0);

        // 录制相关
        recorder = null;

        // 计时器相关
        timerHandler.removeMessages(0);
        // After this, stopRecording skips the timer through its null check.
        timerHandler = null;

        // 动画相关
        if (pulseAnimator != null) {
            // Listeners are removed before cancel, so the scale-reset callback does not run here.
            pulseAnimator.removeAllListeners();
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
    }
}
