/*
 * A tap-to-toggle audio recording button: one tap starts recording and the next tap stops it.
 * Starting runs permission and state checks, mutes remote audio and shows a countdown dialog.
 * Stopping unmutes, then treats anything shorter than validDuration as a cancel and anything
 * longer as a finish. Results go to the RecordAudioView.RecordListener, which must be set before a
 * tap, or checkPermissions refuses to start. The recording flag and the two timestamps are shared
 * across these steps and cleared by resetState.
 */
package me.zennerel.moments.widget

import android.Manifest
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.ui.recording.RecordingDialog
import app.ui.recording.ToastUtils
import app.call.common.AppState
import app.call.common.CallState
import app.download.PermissionUtils
import app.agora.AgoraEngineHolder
import app.moments.LayoutRes
import app.main.moments.R
import app.moments.StringRes
import app.moments.ViewId
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.common.widget.RecordAudioView
import java.util.concurrent.TimeUnit

class RecordAudioViewClick : LinearLayout {
    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initView(context)
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyle: Int
    ) : super(context, attrs, defStyle) {
        initView(context)
    }

    private var labelView: TextView? = null
    private var recordDialog: RecordingDialog? = null
    /**
     * Minimum length in milliseconds for a recording to count; shorter ones are cancelled.
     */
    private var validDuration = 1000L
    private var recordStartTime = 0L
    private var recordStopTime = 0L
    private var disposable: Disposable? = null
    private var recording = false
    private var recordListener: RecordAudioView.RecordListener? = null

    override fun onDetachedFromWindow() {
        // Stopping here unmutes remote audio and notifies the listener even when the view leaves
        // the window in the middle of a recording.
        if (recording) {
            stopRecording()
        }
        // Cancels any pending delayed dismiss before dismissing directly.
        disposable?.dispose()
        dismissDialog()
        super.onDetachedFromWindow()
    }

    fun setIsSupportClickRecord(isSupportClickRecord: Boolean) {
    }

    fun setRecordButtonTip(recordButtonTip: String) {
    }

    fun setOnDialogTouchListener(listener: RecordingDialog.DialogTouchListener) {
        // Has no effect if called before initView created the dialog, or when construction got a
        // null context.
        recordDialog?.setOnDialogTouchListener(listener)
    }

    fun setOnRecordListener(onRecordListener: RecordAudioView.RecordListener) {
        this.recordListener = onRecordListener
    }

    fun setValidDuration(validDuration: Long) {
        this.validDuration = validDuration
    }

    private fun initView(context: Context?) {
        // A null context skips inflation, leaving labelView and recordDialog null and no click
        // listener attached.
        if (context == null) {
            return
        }
        LayoutInflater.from(context).inflate(LayoutRes.layout_audio_record, this, true)
        labelView = findViewById(ViewId.tv_record_label)
        recordDialog = RecordingDialog(context, R.style.Theme_RecordDialog, {

        }).apply {
            initViews()
        }

        setOnClickListener {
            if(recording){
                stopRecording()
            }else{
                startRecording()
            }

        }
    }

    private fun resetState() {
        recording = false
        recordStartTime = 0L
        recordStopTime = 0L
    }

    private fun checkPermissions(): Boolean {
        // Checks run in order and stop at the first failure: no listener fails silently, a missing
        // audio or storage permission reports 2307 or 2305 to the listener, a blocked call state
        // fails silently, and a listener refusal shows a toast.
        if (recordListener == null) {
            return false
        }

        if (!PermissionUtils.checkPermissions(
                AppState.getContext(),
                Manifest.permission.RECORD_AUDIO
            )
        ) {
            recordListener?.onRecordError(2307)
            return false
        }

        if (!PermissionUtils.checkPermissions(
                AppState.getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            recordListener?.onRecordError(2305)
            return false
        }

        if (!CallState.canRecordAudio()) {
            return false
        }
        if (recordListener?.canRecord() != true) {
            ToastUtils.showToast(AppState.getContext(), StringRes.audio_record_failed, Toast.LENGTH_SHORT)
            return false
        }
        return true
    }

    private fun cancelRecording() {
        recordDialog?.showShort()
        // The short-recording dialog stays up for 500ms and is then dismissed on the main thread,
        // with timer errors ignored; each cancel replaces disposable, so only the latest timer can
        // be disposed on detach.
        disposable = Observable.timer(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                dismissDialog()
            }, {
            })
        // State resets at once rather than after the timer, so a new tap can start recording while
        // the dialog is still showing.
        resetState()
        recordListener?.onRecordCancel()
    }

    private fun startRecording() {
        if (!checkPermissions()) {
            return
        }
        // Remote audio stays muted until stopRecording unmutes it.
        AgoraEngineHolder.muteRemoteAudio()
        val recordAudioStartTime = System.currentTimeMillis()
        recordStartTime = recordAudioStartTime
        recording = true
        labelView?.text = "点击结束"
        // Flips the selected state, and stopRecording flips it back.
        isSelected = !isSelected
        recordListener?.onRecordStart()
        recordDialog?.startCountdown()
        recordDialog?.showRecording(StringRes.widget_recording_dialog_recording)
    }

    private fun stopRecording() {
        AgoraEngineHolder.unmuteRemoteAudio()
        val now = System.currentTimeMillis()
        recordStopTime = now
        labelView?.text = "点击添加录音"
        isSelected = !isSelected
        // With validDuration 1000, a stop 800ms after the start cancels, and a stop at 1200ms
        // finishes.
        if (recordStopTime - recordStartTime < validDuration) {
            cancelRecording()
        } else {
            finishRecording()
        }
    }

    private fun finishRecording() {
        // The listener is notified before the dialog closes and the state resets.
        recordListener?.onRecordStop()
        dismissDialog()
        resetState()
    }

    private fun dismissDialog() {
        // Skips the dismiss when the hosting activity is already destroyed; any other context
        // dismisses unconditionally.
        if (context is AppCompatActivity) {
            if (!(context as AppCompatActivity).isDestroyed) {
                recordDialog?.dismiss()
            }
        } else {
            recordDialog?.dismiss()
        }
    }
}
