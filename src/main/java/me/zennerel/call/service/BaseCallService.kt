/*
 * A base Android service that holds the state of one voice call and drives its side effects: the
 * Agora RTC channel, speaker versus earpiece routing, a floating ball and an ongoing notification
 * while the call runs in the background, and the upload of a chosen call background image.
 * onCreate builds the shared CompositeDisposable and starts the headset, Bluetooth,
 * system-interrupt and (below API 21) proximity monitors, which all add to it. onStartCommand
 * reads an int "action" extra: 1 shows the floating ball and 2 hides it. endCall tears everything
 * down and sets the container to null, so upload chains started afterwards are skipped by their ?.
 * calls. The compress, upload and settings steps chain from onCallBackground.
 */
package me.zennerel.call.service

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.text.TextUtils
import call.nav.CallEndReason
import app.call.base.R
import app.call.common.CallBusiness
import app.call.common.CallState
import app.call.common.UserSession
import app.cache.user.UserDao
import app.timer.CountdownTimer
import app.audio.AudioPlayer
import app.call.common.monitor.BluetoothMonitor
import app.call.common.monitor.EarphoneMonitor
import app.call.common.monitor.ProximityMonitor
import app.call.common.monitor.SystemInterruptMonitor
import app.net.api.ApiManager
import app.net.sign.RequestParams
import app.agora.AgoraEngineHolder
import app.agora.AgoraEventListener
import app.rx.SchedulerProvider
import app.call.common.util.FileManager
import app.download.ImageUploader
import app.download.FileNames
import app.call.common.download.ChannelHelper
import app.call.common.util.image.ImageCompressor
import app.ui.recording.ToastUtils
import com.bugtags.library.Bugtags
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import timber.log.Timber
import io.agora.rtc.Constants
import io.agora.rtc.RtcEngine
import me.zennerel.call.activity.AnonycallActivity
import me.zennerel.call.activity.CallInActivity
import me.zennerel.call.activity.CallOutActivity
import me.zennerel.common.widget.FloatBallView
import me.zennerel.model.event.call.CallBackgroundEvent
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Subclasses supply the call flow; this class keeps the shared audio, channel and UI state that
 * the call activities and monitors read and change.
 */
abstract class BaseCallService : Service() {

    /**
     * Values for connectState, switched only through setIdle and setActive.
     */
    private val STATE_IDLE = 0
    private val STATE_ACTIVE = 1
    /**
     * appState starts at 0, which matches neither value, so isForeground is false until
     * enterForeground or enterBackground runs.
     */
    private val APP_STATE_FOREGROUND = 1
    private val APP_STATE_BACKGROUND = 2

    /** 呼入 */
    val TYPE_INCOMING = 1
    /** 呼出 */
    val TYPE_OUTGOING = 2
    /** 匿名 */
    val TYPE_ANONYMOUS = 3

    private var appState = 0
    /**
     * True while the call runs behind the floating ball; while it is true, proximity events are
     * ignored.
     */
    var isRunning = false
        private set
    var disposables: CompositeDisposable? = null
        private set
    /**
     * Starts idle; subclasses move it with setActive and setIdle.
     */
    private var connectState = STATE_IDLE
    /**
     * The interrupt observer sets this to SYSTEM_INTERRUPT just before it calls endCall, so the
     * end reason is readable during teardown.
     */
    var connectionState = CallEndReason.UNCONNECTED
    var muted = false
        private set
    /**
     * While either headset flag is true, enterForeground and enterBackground leave the speaker
     * untouched.
     */
    private var wiredHeadset = false
    private var bluetoothHeadset = false
    private var audioManager: AudioManager? = null
    private var rtcEngine: RtcEngine? = null
    private var floatBall: FloatBallView? = null
    var agoraEventListener: AgoraEventListener? = null

    /**
     * Teardown runs in a fixed order. Subscriptions are disposed first, so the monitors cannot
     * switch audio while the channel is left. enterForeground then resets appState and turns the
     * speaker back on when no headset is present. After that, the global call state and countdown
     * are cleared before the notification and floating ball go away.
     */
    @Synchronized
    open fun endCall(isHangupAll: Boolean) {
        disposeSubscriptions()
        leaveChannel()
        enterForeground()
        AgoraEngineHolder.clearAgoraEventListener()
        setCallStatus(false, CallBusiness.IDLE)
        CountdownTimer.stop()
        resetCallType()
        removeForeground()
        hideFloatBall()
    }

    /**
     * Hook that fires only from the proximity observer, on API levels below 21; the default does
     * nothing.
     */
    protected open fun onProximityNear() {
    }

    protected open fun onProximityFar() {
    }

    /**
     * Nothing happens unless the local file exists. In that case the URL of the local file becomes
     * selfBackgroundUrl at once, and the compress-upload-save chain starts only when the event
     * asks for it.
     */
    protected open fun onCallBackground(event: CallBackgroundEvent) {
        if (FileManager.isFileExists(event.localPath)) {
            selfBackgroundUrl = FileManager.getFileUrl(event.localPath)
            if (event.needUpload) {
                uploadSettingImage(event.localPath)
            }
        }
    }

    /**
     * The CompositeDisposable must exist before the observe calls, because each of them adds its
     * subscription to it.
     */
    override fun onCreate() {
        super.onCreate()
        disposables = CompositeDisposable()
        rtcEngine = AgoraEngineHolder.engine
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The proximity sensor is watched only below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            observeProximity()
        }
        observeWiredHeadset()
        observeSystemInterrupt()
        observeBluetoothHeadset()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        disposeSubscriptions()
        removeForeground()
        hideFloatBall()
    }

    /**
     * A missing or unknown action (it defaults to 0) does nothing. START_NOT_STICKY asks the
     * system not to restart the service with a null intent after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) return Service.START_NOT_STICKY
        val action = intent.getIntExtra("action", 0)
        Timber.d("onStartCommand action : %d", action)
        when (action) {
            1 -> startBackground()
            2 -> stopCall()
        }
        return Service.START_NOT_STICKY
    }

    /**
     * Sets the speaker on only when no wired or Bluetooth headset is connected; otherwise audio
     * stays on the headset.
     */
    fun enterForeground() {
        appState = APP_STATE_FOREGROUND
        if (!wiredHeadset && !bluetoothHeadset) {
            enableSpeaker()
        }
    }

    /**
     * Mirrors enterForeground: with no headset, the speaker goes off and audio moves to the
     * earpiece.
     */
    fun enterBackground() {
        appState = APP_STATE_BACKGROUND
        if (!wiredHeadset && !bluetoothHeadset) {
            disableSpeaker()
        }
    }

    protected fun setIdle() {
        connectState = STATE_IDLE
    }

    protected fun setActive() {
        connectState = STATE_ACTIVE
    }

    private fun removeForeground() {
        stopForeground(true)
    }

    /**
     * The view is removed only if it is attached to a window; the reference is cleared either way,
     * so a later showFloatBall makes a new view.
     */
    private fun hideFloatBall() {
        floatBall?.apply {
            if (parent != null) {
                removeFromWindow()
            }
        }
        floatBall = null
    }

    /**
     * Returns early if a ball is already attached. Tapping the ball reopens the call screen for
     * callType in a new task. If callType matches no screen, the tap just hides the ball.
     */
    private fun showFloatBall() {
        if (floatBall?.parent != null) {
            Timber.e("float view has already add to window")
            return
        }
        floatBall = FloatBallView.create(applicationContext) {
            buildCallIntent()?.apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(this)
            } ?: hideFloatBall()
        }
    }

    /**
     * Maps callType to its activity and marks the launch as a return from the background. For
     * callType 0 or any other value it returns null, which stops the notification and makes the
     * ball hide on tap.
     */
    private fun buildCallIntent(): Intent? {
        val intent = Intent()
        when (callType) {
            TYPE_INCOMING -> intent.setClass(this, CallInActivity::class.java)
            TYPE_OUTGOING -> intent.setClass(this, CallOutActivity::class.java)
            TYPE_ANONYMOUS -> intent.setClass(this, AnonycallActivity::class.java)
            else -> return null
        }
        intent.putExtra("is_background_call", true)
        return intent
    }

    /**
     * Called for start action 1.
     */
    private fun startBackground() {
        isRunning = true
        showFloatBall()
    }

    /**
     * Called for start action 2.
     */
    private fun stopCall() {
        isRunning = false
        hideFloatBall()
    }

    /**
     * After dispose, a CompositeDisposable rejects new additions. The field is therefore set to
     * null, and the ?.add calls elsewhere skip rather than add to a dead container.
     */
    protected fun disposeSubscriptions() {
        if (disposables?.isDisposed == false) {
            disposables?.dispose()
        }
        disposables = null
    }

    fun isIdle(): Boolean {
        return connectState == STATE_IDLE
    }

    fun isActive(): Boolean {
        return connectState == STATE_ACTIVE
    }

    fun isForeground(): Boolean {
        return appState == APP_STATE_FOREGROUND
    }

    /**
     * 关闭扬声器
     */
    private fun disableSpeaker() {
        setSpeakerphone(false)
    }

    /**
     * 开启扬声器
     */
    private fun enableSpeaker() {
        setSpeakerphone(true)
    }

    /**
     * 更新前台服务通知
     */
    protected open fun refreshNotification() {
        val curMills = System.currentTimeMillis()
        showForegroundNotification()
    }

    /**
     * 显示前台 or 更新前台
     */
    private fun showForegroundNotification() {
        val intent = buildCallIntent() ?: return
        var title = "正在通话"
        var content = "正在通话..."
        when (callType) {
            TYPE_ANONYMOUS -> {
            }
            TYPE_OUTGOING, TYPE_INCOMING -> {
                if (!TextUtils.isEmpty(remoteName)) {
                    content = getString(R.string.you_are_calling_with_whom, remoteName)
                }
            }
            else -> {
                title = ""
                content = ""
            }
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means each refresh replaces the extras of the
        // same PendingIntent. Android 12+ requires the mutability to be given.
        val contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // A notification channel must exist on API 26 and above before the builder's channel id
        // takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelHelper.createChannel(this, "lark_channel")
        }
        val builder = NotificationCompat.Builder(this, "lark_channel")
                .setContentTitle(title)
                .setContentText(content)
                .setTicker(content)
                .setSmallIcon(R.drawable.notification_logo)
                .setOngoing(true)
                .setContentIntent(contentIntent)

        // The notification id is the hash of the current millisecond timestamp as a string.
        startForeground(System.currentTimeMillis().toString().hashCode(), builder.build())
    }

    /**
     * Routing goes through the RTC engine; with no engine this does nothing.
     */
    protected fun setSpeakerphone(enabled: Boolean) {
        rtcEngine?.setEnableSpeakerphone(enabled)
    }

    /**
     * 组建模式，听筒
     */
    protected fun setCommunicationMode() {
        val mode = audioManager?.mode
        if (mode == AudioManager.MODE_IN_COMMUNICATION) return
        if (audioManager?.isSpeakerphoneOn == true) audioManager?.isSpeakerphoneOn = false
        audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
    }

    /**
     * 正常模式，外放
     */
    protected fun setNormalMode() {
        val mode = audioManager?.mode
        if (mode == AudioManager.MODE_NORMAL) return
        if (audioManager?.isSpeakerphoneOn != true) audioManager?.isSpeakerphoneOn = true
        audioManager?.mode = AudioManager.MODE_NORMAL
    }

    /**
     * muted changes only when an engine exists, so the flag never claims a mute that the engine
     * did not apply.
     */
    fun muteMic() {
        if (rtcEngine != null) {
            muted = true
            rtcEngine?.muteLocalAudioStream(true)
        }
    }

    fun unmuteMic() {
        if (rtcEngine != null) {
            muted = false
            rtcEngine?.muteLocalAudioStream(false)
        }
    }

    /**
     * The communication profile is set before joining. The local stream is unmuted after the join
     * request.
     */
    protected fun joinRtcChannel(roomId: String?, who: String, uid: Int) {
        rtcEngine?.setChannelProfile(Constants.CHANNEL_PROFILE_COMMUNICATION)
        val dynamicKey = "YOUR_AGORA_APP_ID"
        rtcEngine?.joinChannel(dynamicKey, roomId, who, uid)
        rtcEngine?.muteLocalAudioStream(false)
    }

    protected fun leaveChannel() {
        rtcEngine?.leaveChannel()
    }

    /**
     * Publishes the call flag and business type to the app-wide CallState.
     */
    fun setCallStatus(isCall: Boolean, callBusiness: CallBusiness) {
        CallState.setCallState(isCall, callBusiness, null)
        Timber.d("set app call status : isCall=$isCall callBusiness=$callBusiness")
    }

    /**
     * 有线耳机广播事件
     */
    private fun observeWiredHeadset() {
        val disposable = EarphoneMonitor.observe(this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Boolean> { headSet ->
                    wiredHeadset = headSet
                    if (headSet) {
                        disableSpeaker()
                    } else if (appState == APP_STATE_FOREGROUND) {
                        enableSpeaker()
                    } else {
                        disableSpeaker()
                    }
                })
        disposables?.add(disposable)
    }

    /**
     * 蓝牙耳机广播事件
     */
    private fun observeBluetoothHeadset() {
        val disposable = BluetoothMonitor.observe(this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Boolean> { headSet ->
                    bluetoothHeadset = headSet
                    if (headSet) {
                        disableSpeaker()
                    } else if (appState == APP_STATE_FOREGROUND) {
                        enableSpeaker()
                    } else {
                        disableSpeaker()
                    }
                })
        disposables?.add(disposable)
    }

    /**
     * Android 5.0以下距离传感器
     */
    private fun observeProximity() {
        val disposable = ProximityMonitor.observe(this)
                .debounce(500L, TimeUnit.MILLISECONDS)
                .skip(1L)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Boolean> { near ->
                    if (isRunning) return@Consumer
                    if (near) {
                        onProximityNear()
                    } else {
                        onProximityFar()
                    }
                })
        disposables?.add(disposable)
    }

    /**
     * 系统中断广播
     */
    private fun observeSystemInterrupt() {
        val disposable = SystemInterruptMonitor.observe(this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Int> {
                    if (it != null && it == 2) {
                        connectionState = CallEndReason.SYSTEM_INTERRUPT
                        endCall(true)
                    }
                })
        disposables?.add(disposable)
    }

    protected fun showToast(text: String?) {
        ToastUtils.showText(this, text, 0)
    }

    protected fun showToastRes(resId: Int) {
        ToastUtils.showRes(this, resId, 0)
    }

    /**
     * Both the system notification permission and the user's callSwitch setting must be on.
     */
    protected fun isCallEnabled(): Boolean {
        return NotificationManagerCompat.from(this).areNotificationsEnabled() && UserSession.getSettings().callSwitch
    }

    protected fun disableSpeakerOnly(value: Int) {}

    /**
     * The audio mode follows only the wired headset. When calls are disabled, nothing plays, and
     * completeListener is called with null at once, so the caller moves on as if the tone had
     * finished.
     */
    protected fun playMusic(path: String, isLooping: Boolean,
                                  completeListener: MediaPlayer.OnCompletionListener? = null,
                                  errorListener: MediaPlayer.OnErrorListener? = null) {
        if (wiredHeadset) setCommunicationMode() else setNormalMode()
        if (isCallEnabled()) {
            AudioPlayer.getInstance()
                    .apply {
                        completeListener?.apply { setOnCompletionListener(this) }
                        errorListener?.apply { setOnErrorListener(this) }
                        play(assetFile(path), isLooping, false)
                    }
        } else {
            completeListener?.apply { onCompletion(null) }
        }
    }

    /**
     * MediaPlayer plays files, so a tone under assets is copied to the cache once and played from
     * there. A missing asset gives a path that fails to play, which reaches the error listener.
     */
    private fun assetFile(assetPath: String): String {
        val file = File(cacheDir, assetPath)
        // The cached copy is reused on later calls. After a failed copy, the file is deleted, so
        // the next call tries the copy again instead of playing a partial file.
        if (!file.exists()) {
            try {
                file.parentFile?.mkdirs()
                assets.open(assetPath).use { input -> file.outputStream().use { input.copyTo(it) } }
            } catch (e: java.io.IOException) {
                Timber.e(e, "no tone %s", assetPath)
                file.delete()
            }
        }
        return file.absolutePath
    }

    /**
     * 呼叫类型（呼入、呼出、匿名通话）
     */
    var callType: Int = 0
    var currentCallId: Long = 0
    var selfUid: Int = 0
    var remoteUid: Int = 0
    var remoteName: String? = null
    var selfName: String? = null
    var selfBackgroundUrl: String? = null
    var channelId: String? = null
    var peerUid: Int = 0
    var lastActiveTime: Long = 0
    var ringType: Int = 0

    private fun resetCallType() {
        if (callType == 0) {
        }
    }

    /**
     * First step of the background chain. ImageCompressor is a shared object whose target folder
     * and file name are set before each compress. The name is the md5 of the current time, so each
     * compression gets a new file name. It runs only while disposables is non-null.
     */
    private fun uploadSettingImage(filePath: String) {
        if (TextUtils.isEmpty(filePath)) {
            showToast("上传失败")
            return
        }
        disposables?.apply {
            val compressor = ImageCompressor
            compressor.setTargetDir(FileManager.getSettingImageFolder(selfUid).absolutePath)
            compressor.setFileName(FileNames.md5(System.currentTimeMillis().toString()))
            add(compressor.compress(this@BaseCallService, File(filePath))
                    .compose(SchedulerProvider.ioToMain())
                    .subscribe(Consumer<File> {
                        uploadCompressedImage(it.absolutePath)
                    }, Consumer<Throwable> {
                        showToast("上传图片失败")
                        Bugtags.sendException(it)
                    }))
        }
    }

    /**
     * Second step: the compressed file is uploaded with the argument 3. The returned URL, together
     * with the local compressed path, is passed on.
     */
    private fun uploadCompressedImage(imagePath: String) {
        if (imagePath.isEmpty()) {
            showToast("图片压缩失败")
            return
        }
        disposables?.add(ImageUploader.uploadFile(imagePath, 3)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(Consumer<String> {
                    uploadAvatar(it, imagePath)
                }, Consumer<Throwable> {
                    showToast("上传图片失败")
                    Bugtags.sendException(it)
                }))
    }

    /**
     * Last step: the uploaded URL is sent as a settings update with type 1. The backgroundUrl
     * parameter holds the local compressed path, which UrlCheckMapper then stores. An empty or
     * null URL stops the chain with a toast.
     */
    private fun uploadAvatar(url: String?, backgroundUrl: String) {
        if (url == null || url.isEmpty()) {
            showToast("上传图片失败")
            return
        }
        val params = RequestParams.create()
        params.put("url", url)
        params.put("type", 1)
        val body = params.buildBody()
        // observeOn(io) keeps the flatMap and the local store update off the main thread; ioToMain
        // then brings the result back for the toast.
        disposables?.add(ApiManager.apiService
                .updateCallSettings(body)
                .observeOn(SchedulerProvider.io())
                .flatMap(UrlCheckMapper(backgroundUrl))
                .compose(SchedulerProvider.ioToMain())
                .subscribe(NoopConsumer, Consumer<Throwable> {
                    showToast("上传图片失败")
                    Bugtags.sendException(it)
                }))
    }

    /**
     * Ignores the JSON response and stores the given path as the call background through UserDao.
     */
    class UrlCheckMapper(private val url: String)
        : Function<JSONObject, Observable<Boolean>> {

        override fun apply(json: JSONObject): Observable<Boolean> {
            return UserDao.updateCallBackground(url)
        }
    }

    /**
     * A successful save needs no action; only errors produce a toast and an exception report.
     */
    private object NoopConsumer : Consumer<Boolean> {
        override fun accept(result: Boolean) {
        }
    }

    companion object
}
