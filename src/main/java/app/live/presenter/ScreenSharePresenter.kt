/*
 * Runs a record-and-share flow for a dialog. It asks the system for screen-capture permission,
 * then records the screen to an mp4 with a ScreenRecorder while the RTC engine records audio to an
 * aac file, both in the record directory. Control runs from requestScreenCapture to
 * onActivityResult to startProjection. finishRecording then either discards the recording, on
 * cancel or when it is under three seconds, or stops capture and schedules composeAndShare.
 * audioFile and videoFile are the state these steps share, and the end paths delete the files or
 * pass them on to the share screen. Creating the presenter empties the record directory.
 */
package app.live.presenter

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import app.agora.AgoraEngineHolder
import app.download.StorageUtils
import app.imageurl.BasePresenter
import live.dialog.RecordDialog
import app.live.recorder.ScreenRecorder
import app.live.recorder.VideoComposer
import me.zennerel.live.activity.LiveVideoShareActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * liveId, isOwner, ownerName and ownerAvatar are used only as extras passed to the share activity.
 */
class ScreenSharePresenter(fragment: RecordDialog, private val liveId: String, private val isOwner: Boolean, private val ownerName: String?, private val ownerAvatar: String?) : BasePresenter<RecordDialog>(fragment) {
    /**
     * 请求码
     */
    private val requestCode: Int = 1001
    /**
     * 录屏管理器
     */
    private var projectionManager: MediaProjectionManager? = null

    /**
     * Holds the current capture thread, which startProjection replaces each time a projection is
     * granted.
     */
    private var recorder: ScreenRecorder? = null
    /**
     * 录屏的音频文件
     */
    var audioFile: java.io.File? = null
    /**
     * 录屏的视频文件
     */
    var videoFile: java.io.File? = null

    /**
     * Set once both recorders start. At 0, finishRecording treats the recording as too short.
     */
    private var recordStartTime: Long = 0

    init {
        if (Build.VERSION.SDK_INT >= 21) {
            // Stays null below API 21 or when the fragment has no activity, and
            // requestScreenCapture then shows the unsupported message.
            projectionManager = fragment.activity?.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as? MediaProjectionManager
        }
        // Every file left in the record directory is removed, so leftovers from an earlier session
        // never reach the share step.
        deleteOldFiles()
    }

    /**
     * 录屏权限禁用
     *
     */
    fun showPermissionDenied() {
        view?.showToast("录屏权限没打开，打开后，再来录屏吧！")
    }

    /**
     * 清理旧的录屏文件
     *
     */
    fun deleteOldFiles() {
        val recordDir = StorageUtils.recordDir()
        if (recordDir.exists()) {
            // listFiles returns null when the directory cannot be read, and the loop is skipped in
            // that case.
            val files = recordDir.listFiles()
            if (files != null && files.isNotEmpty()) {
                for (file in files) {
                    file.delete()
                }
            }
        }
    }

    /**
     * 延迟合成并分享
     *
     */
    fun scheduleShare() {
        // Waits 500 ms, then merges on the main thread. The pending timer is kept in disposables
        // with the presenter's other subscriptions.
        disposables.add(Observable.timer(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe {
            composeAndShare()
        })
    }


    /**
     * 录屏合成
     *
     */
    private fun composeAndShare() {
        // Merging needs both files on disk. If either is missing, whichever one exists is deleted
        // and failure is shown.
        if (audioFile?.exists() == true && videoFile?.exists() == true) {
            VideoComposer.compose(view!!.context, audioFile!!, videoFile!!)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<java.io.File> {
                        override fun onSubscribe(d: Disposable) {
                            disposables.add(d)
                        }

                        override fun onNext(t: java.io.File) {
                            // The share screen opens if the merged file exists, or failing that if
                            // the raw video still exists. Both the video path and the merged path
                            // are sent.
                            if (t.exists() || videoFile?.exists() == true) {
                                val intent = Intent(view?.context, LiveVideoShareActivity::class.java)
                                intent.putExtra("liveId", liveId)
                                intent.putExtra("isOwner", isOwner)
                                intent.putExtra("ownerName", ownerName)
                                intent.putExtra("ownerAvatar", ownerAvatar)
                                intent.putExtra("videoPath", videoFile?.absolutePath)
                                intent.putExtra("mp4Path", t.absolutePath)
                                view?.startActivity(intent)
                                // Only the audio file is deleted. The video stays on disk, but
                                // clearing the fields means a later discardRecording will not
                                // touch it.
                                audioFile?.delete()
                                audioFile = null
                                videoFile = null
                            } else view?.showToast("录屏失败")
                            // The dialog closes whether sharing started or failed.
                            view?.dismissAllowingStateLoss()
                        }

                        override fun onError(e: Throwable) {
                            e.printStackTrace()
                            view?.showToast("录屏失败")
                            audioFile?.delete()
                            audioFile = null
                            videoFile = null
                            view?.dismissAllowingStateLoss()
                        }

                        override fun onComplete() {}
                    })
        } else {
            if (audioFile?.exists() == true) {
                audioFile?.delete()
            }
            if (videoFile?.exists() == true) {
                videoFile?.delete()
            }
            audioFile = null
            videoFile = null
            view?.showToast("录屏失败")
            view?.dismissAllowingStateLoss()
        }
    }

    /**
     * 不支持录屏
     *
     */
    fun showUnsupported() {
        view?.showToast("当前系统暂不支持录屏分享")
        view?.dismissAllowingStateLoss()
    }

    /**
     * 开始录制音频
     *
     */
    fun startAudioRecording() {
        audioFile = File(StorageUtils.recordDir(), "${System.currentTimeMillis()}.aac")
        // Records to the aac path chosen on the line above.
        AgoraEngineHolder.rtcEngine()?.startAudioRecording(audioFile?.absolutePath, 2)
    }

    /**
     * 请求录屏权限
     *
     * @return 是否已发起请求
     */
    fun requestScreenCapture(): Boolean {
        // A null intent, below API 21 or with no projection manager, leads to the unsupported
        // message.
        val intent: Intent? = if (Build.VERSION.SDK_INT >= 21) {
            projectionManager?.createScreenCaptureIntent()
        } else null
        if (intent != null) {
            try {
                // The permission result reaches this presenter only when the host forwards it to
                // onActivityResult.
                view?.startActivityForResult(intent, requestCode)
                return true
            } catch (e: ActivityNotFoundException) {
                showUnsupported()
            }

        } else {
            showUnsupported()
        }
        return false
    }

    /**
     * 资源销毁
     *
     */
    fun discardRecording() {
        // Stops both recorders, then deletes whatever files exist. finishRecording uses this for
        // the cancel path and the too-short path.
        stopCapture()
        view?.showRecordTips()
        if (audioFile?.exists() == true) {
            audioFile?.delete()
        }
        if (videoFile?.exists() == true) {
            videoFile?.delete()
        }
        audioFile = null
        videoFile = null
    }

    /**
     * 关闭录像机
     *
     */
    fun stopCapture() {
        // Each call does nothing when its recorder or engine is absent, so this can run before
        // capture ever started.
        recorder?.stopRecording()
        AgoraEngineHolder.rtcEngine()?.stopAudioRecording()
    }

    /**
     * The dialog is going: a capture still running stops and the presenter's subscriptions end.
     */
    fun release() {
        stopCapture()
        destroy()
    }

    /**
     * 录屏响应
     *
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != this.requestCode) return
        if (resultCode == Activity.RESULT_OK) {
            if (Build.VERSION.SDK_INT >= 21) {
                // Below API 21 a granted result starts nothing.
                startProjection(resultCode, data)
            }
        } else {
            showPermissionDenied()
        }
    }

    /**
     * 录屏采集
     *
     */
    private fun startProjection(resultCode: Int, data: Intent?) {
        if (Build.VERSION.SDK_INT >= 21 && data != null) {
            val mpm = projectionManager
            if (mpm != null) {
                val mediaProjection = mpm.getMediaProjection(resultCode, data)
                if (mediaProjection != null) {
                    videoFile = File(StorageUtils.recordDir(), "${System.currentTimeMillis()}.mp4")
                    // A recorder thread still alive from an earlier grant is interrupted before
                    // being replaced.
                    if (recorder?.isAlive == true) {
                        recorder?.interrupt()
                    }
                    recorder = ScreenRecorder(System.currentTimeMillis().toString(), 1080, 1920, 1036800, 1, mediaProjection, videoFile?.absolutePath)
                    recorder?.start()
                    startAudioRecording()
                    // The start time is taken after both recorders have started.
                    recordStartTime = System.currentTimeMillis()
                    view?.resetRecordTips()
                    view?.updateRecordButton(true)
                    view?.startProgress()
                }
            }
        }
    }

    /**
     * 结束录屏
     *
     * @param cancel 是否取消
     */
    fun finishRecording(cancel: Boolean) {
        view?.resetProgress()
        view?.updateRecordButton(false)
        view?.showCancelTips()

        if (cancel) {
            discardRecording()
            view?.dismissAllowingStateLoss()
        } else {
            // For example, a start at 10000 ms and a finish at 12500 ms gives 2500, which is under
            // 3000, so the recording is discarded. A finish at 13000 gives 3000 and goes on to
            // share. Unlike the cancel path, this branch leaves the dialog open.
            if (recordStartTime <= 0L || System.currentTimeMillis() - recordStartTime < 3000) {
                view?.showToast("录屏时间不可小于3秒")
                discardRecording()
            } else {
                // Both recorders stop before the delayed merge reads the files.
                stopCapture()
                scheduleShare()
            }
        }
    }
}
