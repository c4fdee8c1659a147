/*
 * Base presenter for moment feed screens: it plays voice clips, sends like, unlike, diss and
 * delete requests, opens related screens, builds a bounce animation and reports analytics events.
 * A voice tap goes through checkAudioUrl, then downloadVoice, which uses a cached file or
 * downloads one, then playVoice on the single audioPlayer. bindVoiceViews records the views of the
 * item now playing, the handler counts its duration down once per second, and clearVoiceState and
 * releaseVoiceViews undo that state. Network and download subscriptions go into the base class's
 * compositeDisposable, while the moment-created subscription lives in momentCreated until destroy
 * or onDestroy. feedType and fromMessageBox are read at each call, so they should be set before
 * any interaction, and subclasses react through the open hooks.
 */
package app.moments.messagebox

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.BounceInterpolator
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.call.common.ChannelUtil
import app.call.common.AppState
import app.call.common.CallState
import app.call.common.UserSession
import app.audio.AudioPlayer
import app.download.FileDownloader
import app.download.FileNames
import app.download.StorageUtils
import app.live.room.LiveRoomManager
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.sign.RequestParams
import app.profile.ProfileAccessTracker
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.imageurl.BaseActivity
import app.imageurl.BasePresenter
import app.imageurl.ImageOptionsProvider
import app.im.common.dialog.DissDialog
import app.main.common.dialog.DissTypeDialog
import app.main.common.popup.MomentPopupMenu
import app.service.ServiceRegistry
import app.util.dip
import app.util.orDefault
import app.util.disableAssistAndAutoFill
import app.moments.MomentsFeatureFlags
import app.main.moments.R
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.common.activity.ImagePagerActivity
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.common.widget.RichTextView
import me.zennerel.model.data.live.LiveInfo
import me.zennerel.model.data.media.Audio
import me.zennerel.model.data.moments.Moment
import me.zennerel.model.data.moments.MomentsAttitudeResult
import me.zennerel.model.data.moments.MomentsUser
import me.zennerel.model.data.setting.Reason
import me.zennerel.model.event.moments.CreateMomentEvent
import me.zennerel.model.exception.PwError
import me.zennerel.moments.activity.MomentsDetailActivity
import me.zennerel.moments.activity.MomentsLikeListActivity
import org.json.JSONObject
import java.io.File

/**
 * 动态流 Presenter 基类
 * 可复用的业务逻辑：
 * 1. 语音下载与播放
 * 2. 点赞 / Diss / 删除
 * 3. 缩放回弹动画
 * 4. 页面跳转
 * 5. 埋点上报
 */
open class MomentFeedPresenter(private val activity: BaseActivity) :
    BasePresenter<BaseActivity>(activity),
    ImageOptionsProvider {

    /**
     * 动态类型
     */
    private var feedType: Int = 1

    /**
     * Obtained once from AudioPlayer.getInstance(); every play, reset and isPlaying check in this
     * presenter goes through it, so only one clip is tracked at a time.
     */
    private val audioPlayer = AudioPlayer.getInstance()

    /**
     * RxJava 管理
     */
    private val disposables = CompositeDisposable()

    // ===== 语音播放管理 =====
    @SuppressLint("HandlerLeak")
    private var handler: Handler
    /**
     * Full length in seconds of the bound voice clip; it is shown again whenever playback stops,
     * completes or fails, and is reset to 0 by releaseVoiceViews.
     */
    private var playPosition: Int = 0
    /**
     * Seconds still to show during playback; the handler shows it, then decrements it, and stops
     * rescheduling once it is below zero.
     */
    private var countdown: Int = 0
    /**
     * Views of the voice item now bound by bindVoiceViews; all are nulled by releaseVoiceViews, so
     * every use goes through a safe call.
     */
    private var ivPlay: ImageView? = null
    private var playAnimation: AnimationDrawable? = null
    private var tvDuration: TextView? = null
    private var ivDownload: ImageView? = null

    /** The screen this presenter works for, or null once it is gone. */
    val attachedActivity: BaseActivity? get() = view

    // ===== 请求控制 =====
    private var requesting = false

    // ===== 弹窗管理 =====
    private var popupMenu: MomentPopupMenu? = null
    /**
     * Kept so a second tap can dismiss a delete menu that is still showing before a new one is
     * built.
     */
    private var deleteDialog: AlertDialog? = null
    private var dissDialog: AlertDialog? = null
    /** 是否从消息盒进入，决定埋点中的 operation_page */
    private var fromMessageBox = false
    /**
     * Dialog fragment listing the diss and report reasons; an older visible one is dismissed
     * before a new one replaces it.
     */
    private var dissTypeDialog: DissTypeDialog? = null

    // ===== 动画 =====
    var ivAnimator: AnimatorSet? = null

    /** Apart from compositeDisposable, which the views clear on every pause: a moment posted meanwhile still arrives. */
    private val momentCreated = CompositeDisposable()

    init {
        val options = RequestOptions()
                .placeholder(R.drawable.ic_default_avatar)
                .error(R.drawable.ic_default_avatar)
                .fallback(R.drawable.ic_default_avatar)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
        // Registered during construction, apart from compositeDisposable. Each
        // CreateMomentEvent is delivered to trackMomentCreated on the main thread.
        subscribeMomentCreated()
        activity.dip(1.0f)
        // Countdown ticker driven by message code 1: each message shows countdown, decrements it
        // and posts the next tick one second later. For example, with a length of 3 it shows 3, 2,
        // 1 and 0, and the fifth message finds -1 and stops.
        this.handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                // This early return is the only place the tick chain ends by itself; otherwise it
                // ends only through removeMessages(1).
                if (countdown < 0) {
                    return
                }
                setDurationText(formatDuration(countdown))
                countdown--
                sendEmptyMessageDelayed(1, 1000)
            }
        }
    }

    /**
     * 格式化语音时长
     * 根据配置显示为 "Ns" 或 N"
     */
    fun formatDuration(seconds: Int): String {
        // The unit style comes from the channel configuration; for 5 seconds this gives either 5s
        // or 5 followed by a double quote.
        return if (ChannelUtil.AppConfig.useSecondUnit()) {
            "${seconds}s"
        } else {
            "$seconds\""
        }
    }

    /**
     * Returns the type used for the request code, the analytics page names and the diss branching.
     */
    fun getFeedType(): Int {
        return feedType
    }

    /**
     * 设置动态流类型
     */
    fun setFeedType(type: Int) {
        // Default is 1, which getFeedTypeName maps to square_feed; 4 and 5 change the diss and
        // detail behaviour.
        this.feedType = type
    }

    fun setFromMessageBox(fromMessageBox: Boolean) {
        this.fromMessageBox = fromMessageBox
    }

    // ===== 生命周期管理 =====

    override fun destroy() {
        // Only the local disposables set and the posting subscription are disposed here.
        disposables.dispose()
        // The main-thread subscription to CreateMomentEvent is disposed here as well as in
        // onDestroy, so trackMomentCreated is not called after teardown.
        momentCreated.dispose()
    }

    override fun onDestroy() {
        // Disposing momentCreated again is harmless if destroy already ran, because a disposed
        // CompositeDisposable ignores further dispose calls.
        momentCreated.dispose()
        super.onDestroy()
    }

    fun clearViews() {
        // Order matters: resetVoiceViews still needs the bound views to restore them, so the
        // references are released only afterwards.
        clearVoiceState()
        releaseVoiceViews()
    }

    fun releaseVoiceViews() {
        ivDownload = null
        ivPlay = null
        tvDuration = null
        // Zeroing playPosition means a later resetVoiceViews without a new binding shows a
        // duration of 0.
        playPosition = 0
    }

    fun clearVoiceState() {
        // Stops the player before the views are reset, so no completion or error callback runs
        // against half-reset views.
        resetPlayer()
        resetVoiceViews()
    }

    fun resetPlayer() {
        audioPlayer.reset()
    }

    fun resetVoiceViews() {
        // Cancels pending countdown ticks so the duration text is not overwritten after the reset.
        handler.removeMessages(1)
        ivDownload?.clearAnimation()
        ivDownload?.visibility = View.GONE
        playAnimation?.stop()
        ivPlay?.clearAnimation()
        // The static second animation frame serves as the idle play icon; completion and error
        // restore the same frame.
        ivPlay?.setImageResource(R.drawable.audio_play_frame_2)
        ivPlay?.visibility = View.VISIBLE
        setDurationText(formatDuration(playPosition))
    }

    fun setDurationText(value: String?) {
        tvDuration?.text = value
    }

    fun setViewText(view: TextView?, value: String?) {
        view?.text = value
    }

    /** 记录当前播放语音对应的动画与 View */
    fun bindVoiceViews(animation: AnimationDrawable?, length: Int, ivDownloadImg: ImageView?, ivPlayImg: ImageView?, tvTime: TextView?) {
        // Called at the end of playVoice, so the prepared listener later reads ivPlay from these
        // fields, not from its arguments.
        playAnimation = animation
        playPosition = length
        ivDownload = ivDownloadImg
        ivPlay = ivPlayImg
        tvDuration = tvTime
    }

    // ===== 下载 & 语音播放 =====

    /** 语音链接为空时提示，否则返回当前是否允许播放 */
    fun checkAudioUrl(url: String?): Boolean {
        // Null and empty URLs are handled alike: a toast is shown and nothing is downloaded or
        // tracked.
        if (url.isNullOrEmpty()) {
            view?.showToast("音频链接不存在")
            return false
        }
        return CallState.canPlayAudio()
    }

    /**
     * Listening analytics are sent only when momentId is non-empty, and only once the URL check
     * has passed, whether or not the clip later downloads or plays.
     */
    fun playMomentVoice(ivDownloadImg: ImageView, ivPlayImg: ImageView, tvTime: TextView, audio: Audio?, momentId: String?) {
        if (!checkAudioUrl(audio?.url)) {
            return
        }
        downloadVoice(audio?.url, audio?.length ?: 0, ivDownloadImg, ivPlayImg, tvTime)
        if (!momentId.isNullOrEmpty()) {
            trackListenFeedVoice(momentId)
        }
    }

    /**
     * Unlike the moment variant, the listen event is sent even when feedId or commentId is null;
     * the IDs are sent as empty strings.
     */
    fun playCommentVoice(ivDownloadImg: ImageView, ivPlayImg: ImageView, tvTime: TextView, audio: Audio?, feedId: String?, commentId: String?) {
        if (!checkAudioUrl(audio?.url)) {
            return
        }
        downloadVoice(audio?.url, audio?.length ?: 0, ivDownloadImg, ivPlayImg, tvTime)
        trackListenComment(feedId, commentId, audio?.length ?: 0)
    }

    /** 本地已缓存则直接播放，否则先下载再播放 */
    fun downloadVoice(url: String?, position: Int, ivDownloadImg: ImageView?, ivPlayImg: ImageView, tvTime: TextView) {
        // The cache file name is derived from the URL, so the same URL reuses one file; an
        // existing file of zero length counts as missing and is downloaded again.
        val voiceDir = StorageUtils.voiceDirectory()
        val target = File(voiceDir, FileNames.fileNameFor(url))
        if (target.exists() && target.length() > 0) {
            playVoice(target.absolutePath, position, ivDownloadImg, ivPlayImg, tvTime)
            return
        }
        // Stops whatever is playing and restores the previously bound views before the new item
        // switches to its downloading spinner.
        clearVoiceState()
        ivPlayImg.visibility = View.GONE
        tvTime.visibility = View.GONE
        ivDownloadImg?.visibility = View.VISIBLE
        ivDownloadImg?.setImageResource(R.drawable.audio_downloading)
        val downloading = AnimationUtils.loadAnimation(activity, R.anim.audio_download_rotate)
        ivDownloadImg?.run {
            animation = downloading
            startAnimation(downloading)
        }
        // The download subscription is added to compositeDisposable, so clearing it drops a
        // pending download and skips the later playVoice call.
        FileDownloader.downloadToFile(url, target)
                .subscribe(object : Observer<String> {
                    // On success the spinner is hidden and play controls are restored before
                    // playVoice, which then starts the clip because the player was reset above.
                    override fun onNext(t: String) {
                        ivDownloadImg?.run {
                            clearAnimation()
                            visibility = View.GONE
                        }
                        ivPlayImg.visibility = View.VISIBLE
                        tvTime.visibility = View.VISIBLE
                        playVoice(target.absolutePath, position, ivDownloadImg, ivPlayImg, tvTime)
                    }

                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    // On failure the download icon stays visible as a failed marker, the duration
                    // text is hidden and a toast asks the user to retry.
                    override fun onError(e: Throwable) {
                        ivDownloadImg?.run {
                            clearAnimation()
                            setImageResource(R.drawable.audio_download_failed)
                            visibility = View.VISIBLE
                        }
                        ivPlayImg.visibility = View.VISIBLE
                        tvTime.visibility = View.GONE
                        activity.showToast("语音加载失败，请重试")
                    }

                    override fun onComplete() {}
                })
    }

    /** 正在播放时停止，否则开始播放本地语音文件并倒计时显示时长 */
    fun playVoice(filePath: String, length: Int, ivDownloadImg: ImageView?, ivPlayImg: ImageView, tvTime: TextView) {
        // Works as a toggle: while anything is playing, any tap only stops it and resets the bound
        // views, whichever item was tapped.
        if (audioPlayer.isPlaying()) {
            clearVoiceState()
        } else {
            var animation: AnimationDrawable? = null
            // The listeners are attached after play is requested; they capture the local animation
            // variable, which the prepared listener fills in.
            audioPlayer.play(filePath, false)
            audioPlayer.setOnPreparedListener {
                // The countdown starts only once the player is prepared, so download and prepare
                // time does not use up displayed seconds.
                countdown = length
                ivDownloadImg?.clearAnimation()
                ivDownloadImg?.visibility = View.GONE
                ivPlayImg.visibility = View.VISIBLE
                ivPlayImg.setImageResource(R.drawable.audio_play_animation)
                // Reads the frame animation from the ivPlay field, which bindVoiceViews below has
                // already pointed at ivPlayImg by the time preparation finishes.
                animation = ivPlay?.drawable as AnimationDrawable?
                animation?.start()
                handler.sendEmptyMessage(1)
            }
            audioPlayer.setOnCompletionListener {
                // On natural completion the pending ticks are cancelled and the full length is
                // shown again instead of the last countdown value.
                handler.removeMessages(1)
                animation?.stop()
                ivPlayImg.clearAnimation()
                ivPlayImg.visibility = View.VISIBLE
                ivPlayImg.setImageResource(R.drawable.audio_play_frame_2)
                setViewText(tvTime, formatDuration(playPosition))
            }
            audioPlayer.setOnErrorListener { _, _, _ ->
                animation?.stop()
                ivPlayImg.clearAnimation()
                ivPlayImg.visibility = View.VISIBLE
                ivPlayImg.setImageResource(R.drawable.audio_play_frame_2)
                setViewText(tvTime, formatDuration(playPosition))
                // Returning true reports the error as handled to the media player.
                true
            }
            bindVoiceViews(animation, length, ivDownloadImg, ivPlayImg, tvTime)
        }
    }

    // ===== 动画 =====

    /**
     * 创建缩放回弹动画
     */
    fun createBounceAnimator(target: ImageView): AnimatorSet {
        // Both axes scale from 1.5 down to 1.0; the AnimatorSet's 300 ms duration and interpolator
        // are applied to these child animators.
        val scaleXAnim1 = ObjectAnimator.ofFloat(target, View.SCALE_X, *floatArrayOf(1.5f, 1.0f))
        val scaleYAnim1 = ObjectAnimator.ofFloat(target, View.SCALE_Y, *floatArrayOf(1.5f, 1.0f))
        return AnimatorSet().apply {
            duration = 300
            interpolator = object : BounceInterpolator() {
                // The piecewise curve adds an offset to 3 times the squared distance from each
                // segment's centre. For example, t = 0.5 gives 3 × 0.04719² + 0.7 ≈ 0.707, so the
                // scale is 1.5 − 0.5 × 0.707 ≈ 1.15. At t = 1 the result is about 0.956, not
                // exactly 1.
                override fun getInterpolation(t: Float): Float {
                    return when {
                        t < 0.3535f -> bounceCurve(t)
                        t < 0.7408f -> bounceCurve(t - 0.54719f) + 0.7f
                        t < 0.9644f -> bounceCurve(t - 0.8526f) + 0.9f
                        else -> bounceCurve(t - 1.0435f) + 0.95f
                    }
                }
            }
            playTogether(scaleXAnim1, scaleYAnim1)
            setTarget(target)
        }
    }

    /**
     * A parabola scaled by 3: 0.1 gives 0.03 and 0.3535 gives about 0.375.
     */
    fun bounceCurve(v: Float): Float {
        return v * v * 3.0f
    }

    // ===== 点击 & 交互 =====

    /** 用系统浏览器打开链接，协议头统一为小写 */
    fun openUrl(url: String) {
        var finalUrl = url
        if (URLUtil.isHttpUrl(url)) {
            finalUrl = url.replaceFirst(url.substring(0, 4), "http")
        }
        if (URLUtil.isHttpsUrl(url)) {
            finalUrl = url.replaceFirst(url.substring(0, 5), "https")
        }
        val intent = Intent()
            .apply {
                // An implicit VIEW intent with no target class, so the system chooses an app that
                // handles the URI.
                action = "android.intent.action.VIEW"
                data = Uri.parse(finalUrl)
            }
        activity.startActivity(intent)
    }

    /**
     * Opens the link inside the app's own WebViewActivity instead of an external browser; the
     * target is passed as the url extra.
     */
    fun openWebView(url: String) {
        val intent = Intent(activity, WebViewActivity::class.java)
        intent.putExtra("url", url)
        activity.startActivity(intent)
    }

    fun openTopic(topicId: Int, topicContent: String) {
        // The topic screen is opened only if a moment service is registered, but the slide
        // transition is applied either way.
        ServiceRegistry.momentService?.openTopic(activity, topicId, topicContent)
        activity.overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_exit_alpha)
    }

    /**
     * A null list opens nothing; the pager receives the URLs and the starting index as extras.
     */
    fun openImagePager(urls: List<String>?, position: Int) {
        if (urls == null) {
            return
        }
        val intent = Intent(activity, ImagePagerActivity::class.java)
        intent.putStringArrayListExtra("urls", urls as ArrayList<String>)
        intent.putExtra("position", position)
        activity.startActivity(intent)
    }

    /**
     * A null moment does nothing; a missing moment ID is sent as an empty string to both the like
     * list and the analytics event.
     */
    fun openLikeList(moment: Moment?) {
        if (moment == null) {
            return
        }
        val intent = Intent(activity, MomentsLikeListActivity::class.java)
        intent.putExtra("moments_id", moment.momentId ?: "")
        activity.startActivity(intent)
        trackCheckLikeList(moment.user?.userId ?: 0, moment.momentId ?: "")
    }

    /**
     * Feed type 5 means this presenter already serves the detail page, so opening another detail
     * is skipped.
     */
    fun openMomentDetail(moment: Moment, position: Int) {
        if (feedType == 5) {
            return
        }
        // Sets a global flag before launching the detail screen; it is never reset here.
        MomentsFeatureFlags.enabled = true
        val intent = Intent(activity, MomentsDetailActivity::class.java)
        intent.putExtra("moments_id", moment.momentId ?: "")
        intent.putExtra("moments_position", position)
        intent.putExtra("from", getFeedTypeName(feedType))
        // feedType doubles as the request code, so the caller's onActivityResult can tell which
        // feed launched the detail.
        activity.startActivityForResult(intent, feedType)
        activity.overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_exit_alpha)
        trackViewDetail(moment.user?.userId ?: 0, moment.momentId ?: "")
    }

    /** 匿名用户不可查看，否则打开对应用户（自己时为当前用户）的主页 */
    fun openUserProfile(entryType: Int, isOwner: Boolean, isAnonymous: Boolean, userId: Int) {
        // Three cases: a stranger's anonymous profile shows a toast; a stranger's named profile
        // opens userId; an owner opens the signed-in user's profile, where userId is ignored.
        val from = getFeedTypeName(feedType)
        if (!isOwner && isAnonymous) {
            activity.showToast("神秘人说保密工作要做好。")
        } else if (!isOwner && !isAnonymous) {
            val launcher = ProfileAccessTracker.withActivity(activity)
            launcher.setTuid(userId)
            launcher.setOrigin("信息流")
            launcher.setPosition(entryType)
            launcher.setFrom(from)
            launcher.open()
        } else {
            val launcher = ProfileAccessTracker.withActivity(activity)
            launcher.setTuid(UserSession.getUserId())
            launcher.setOrigin("信息流")
            launcher.setPosition(entryType)
            launcher.setFrom(from)
            launcher.open()
        }
    }

    /**
     * A user who is currently hosting a live stream cannot enter another room from the feed.
     */
    fun openLiveRoom(liveId: String) {
        if (CallState.isLiveOwner()) {
            return
        }
        // Taps are ignored while a live-info request is in flight. The flag is set on subscribe
        // and cleared on error, on completion and when the request is disposed.
        if (requesting) {
            return
        }
        // Only onSuccess enters the room; failures just clear the in-flight flag, with any message
        // left to ApiCallback.
        ApiManager.getApiService().getLiveInfo(liveId)
                .compose(SchedulerProvider.ioToMain())
                .doOnDispose { requesting = false }
                .subscribe(object : ApiCallback<LiveInfo>() {
                    override fun onError(error: PwError) {
                        requesting = false
                    }

                    override fun onComplete() {
                        requesting = false
                    }

                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                        requesting = true
                    }

                    override fun onSuccess(liveInfo: LiveInfo) {
                        LiveRoomManager.withLiveInfo(liveInfo)
                                .withLivePosition(getFeedTypeName(feedType))
                                .enterRoom(activity)
                    }
                })
    }

    /**
     * Routes each kind of rich-text tap to the matching open method; user taps always use entry
     * position 0.
     */
    fun bindRichText(richTextView: RichTextView, copyText: String?) {
        richTextView.setOnRichTextClickListener(object : RichTextView.OnRichTextClickListener {
            override fun onTopicClick(topicId: Int, topicContent: String) {
                openTopic(topicId, topicContent)
            }

            override fun onLiveClick(liveId: String) {
                openLiveRoom(liveId)
            }

            override fun onActivityClick(url: String) {
                openWebView(url)
            }

            override fun onUserClick(userId: Int, params: Any) {
                // The payload of a user click is cast to MomentsUser to learn whether the user is
                // the owner or anonymous.
                val user = params as MomentsUser
                val owner = user.isOwner
                val anonymous = user.isAnonymous
                openUserProfile(0, owner, anonymous, userId)
            }

            override fun onWebLinkClick(url: String) {
                openUrl(url)
            }
        })
        richTextView.setOnLongClickListener {
            // Returning true with no copy text consumes the long press without showing a menu.
            if (copyText == null) {
                return@setOnLongClickListener true
            }
            if (popupMenu != null) {
                popupMenu = null
            }
            // A fresh popup menu holding the copy text is built on every long press.
            popupMenu = MomentPopupMenu(activity, copyText)
            popupMenu?.show(richTextView)
            true
        }
    }

    // ===== 点赞 / Diss / 删除 =====

    fun unlikeMoment(momentId: String?) {
        // Fires an unlike request with no success or tracking step; a null or empty ID sends
        // nothing.
        if (momentId.isNullOrEmpty()) return
        ApiManager.getApiService().deleteMomentLike(momentId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<MomentsAttitudeResult>() {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onSuccess(model: MomentsAttitudeResult) {
                    }
                })
    }

    /**
     * The like event is tracked only after the server confirms, with reason ID 0 and report off.
     */
    fun likeAndTrack(momentId: String?, moment: Moment) {
        if (momentId.isNullOrEmpty()) return
        ApiManager.getApiService().postMomentLike(momentId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<MomentsAttitudeResult>() {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onSuccess(t: MomentsAttitudeResult) {
                        trackFeedInteraction(moment, "like", 0, false)
                    }
                })
    }

    /** 自己的动态弹出删除菜单，别人的动态弹出 Diss 菜单 */
    fun showMomentMenu(finishAfterDelete: Boolean, moment: Moment, position: Int) {
        // Ownership decides the menu: owners can delete their moment, others can only diss it. A
        // missing ID is passed to the delete menu as an empty string.
        if (moment.isOwner) {
            showDeleteDialog(finishAfterDelete, moment.momentId ?: "", position)
        } else {
            showDissDialog(moment, position)
        }
    }

    /**
     * Any delete menu still showing is dismissed first, so at most one is open; item 0 deletes and
     * any other item just closes the menu.
     */
    fun showDeleteDialog(finishAfterDelete: Boolean, momentId: String, position: Int) {
        val current = deleteDialog
        if (current != null && current.isShowing) {
            deleteDialog?.dismiss()
        }
        val dialog = AlertDialog.Builder(activity)
                .setItems(arrayOf("删除情绪", "取消")) { _, which ->
                    if (which != 0) {
                        deleteDialog?.dismiss()
                    } else {
                        deleteMoment(finishAfterDelete, momentId, position)
                    }
                }.create()
        dialog.disableAssistAndAutoFill()
        deleteDialog = dialog
        deleteDialog?.show()
    }

    /**
     * Success is handled in onComplete, not onSuccess: the loading indicator is hidden, a toast is
     * shown, and either onDeleted runs or the voice state is cleared and the item at position is
     * reported through onDissSuccess.
     */
    fun deleteMoment(finishAfterDelete: Boolean, momentId: String, position: Int) {
        ApiManager.getApiService().deleteMoment(momentId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        // Loading is shown as soon as the request is subscribed and hidden on both
                        // completion and error.
                        activity.showLoading(false)
                        compositeDisposable.add(d)
                    }

                    override fun onComplete() {
                        activity.hideLoading()
                        activity.showToast("删除成功")
                        if (finishAfterDelete) {
                            onDeleted()
                        } else {
                            clearViews()
                            onDissSuccess(position)
                        }
                    }

                    override fun onError(error: PwError) {
                        activity.hideLoading()
                    }

                    override fun onSuccess(jsonObject: JSONObject) {
                    }

                    override fun errorMessage(): String {
                        return "删除失败"
                    }
                })
    }

    /**
     * Same single-menu pattern as the delete menu: item 0 opens the reason picker, any other item
     * closes.
     */
    fun showDissDialog(moment: Moment, position: Int) {
        val current = dissDialog
        if (current != null && current.isShowing) {
            dissDialog?.dismiss()
        }
        val dialog = AlertDialog.Builder(activity)
                .setItems(arrayOf("Diss", "取消")) { _, which ->
                    if (which != 0) {
                        dissDialog?.dismiss()
                    } else {
                        showDissTypeDialog(position, moment.momentId.orDefault(), moment)
                    }
                }.create()
        dialog.disableAssistAndAutoFill()
        dissDialog = dialog
        dissDialog?.show()
    }

    /** Diss 原因在前，举报原因在后（第一个举报原因移到末尾） */
    fun buildDissReasons(): ArrayList<Reason> {
        // Diss reasons come first, then report reasons with their first entry moved to the end.
        // For example, diss [A, B] and report [R1, R2, R3] give [A, B, R2, R3, R1]; an empty
        // report list is appended unchanged.
        val reasons = ArrayList<Reason>()
        val dissReasons = AppState.momentDissReasons
        reasons.clear()
        reasons.addAll(dissReasons)
        val reportReasons = ArrayList<Reason>()
        reportReasons.addAll(AppState.reportReasons)
        if (reportReasons.size > 0) {
            val first = reportReasons[0]
            reportReasons.removeAt(0)
            reportReasons.add(first)
        }
        reasons.addAll(reportReasons)
        return reasons
    }

    /**
     * Choosing type 1 with report set asks for custom text first; every other choice sends the
     * diss at once with no report content.
     */
    fun showDissTypeDialog(position: Int, momentId: String, moment: Moment) {
        val current = dissTypeDialog
        if (current != null && current.isVisible) {
            current.dismissAllowingStateLoss()
        }
        dissTypeDialog = DissTypeDialog.newInstance(buildDissReasons())
        dissTypeDialog?.setOnDissTypeChangedListener { type, report ->
            if (type == 1 && report) {
                showCustomReasonDialog(position, momentId, moment)
            } else {
                dissMoment(position, momentId, moment, type, report, null)
            }
        }
        activity.showDialogFragment(dissTypeDialog, "momentsDissDialog")
    }

    /**
     * The typed text becomes reportContent, and the request is sent as reason 1 with report set to
     * true.
     */
    fun showCustomReasonDialog(position: Int, momentId: String, moment: Moment) {
        val dialog = DissDialog.create(0, null)
        dialog.onDissClickListener = { _, content, _, _ ->
            dissMoment(position, momentId, moment, 1, true, content)
        }
        activity.showDialogFragment(dialog, "custom")
    }

    /**
     * Sends the reason ID, the report flag and the optional text as the request body, then updates
     * the passed moment in place on success.
     */
    fun dissMoment(position: Int, momentId: String, moment: Moment, reasonId: Int, report: Boolean, reportContent: String?) {
        val params = RequestParams.create()
        params.put("reasonId", Integer.valueOf(reasonId))
        params.put("report", java.lang.Boolean.valueOf(report))
        params.put("reportContent", reportContent)
        val body = params.buildBody()
        ApiManager.getApiService().postMomentDiss(momentId, body)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<MomentsAttitudeResult>() {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onSuccess(result: MomentsAttitudeResult) {
                        // The server's likers total and attitude 2 are written into the shared
                        // Moment object, so lists holding it show the diss without reloading.
                        moment.likersTotal = result.likersTotal
                        if (report) {
                            view?.showToast("举报成功，我们会尽快处理")
                        }
                        moment.attitude = 2
                        // On the personal profile page (type 4) the result goes to
                        // finishWithPosition; every other feed removes or refreshes the row
                        // through onDissSuccess.
                        if (feedType == 4) {
                            finishWithPosition()
                        } else {
                            onDissSuccess(position)
                        }
                        trackFeedInteraction(moment, "diss", reasonId, report)
                    }

                    override fun errorMessage(): String {
                        return "操作失败"
                    }
                })
    }

    /**
     * 订阅动态创建事件
     */
    fun subscribeMomentCreated() {
        // Events are moved to the main thread, so trackMomentCreated overrides may touch views
        // directly.
        momentCreated.add(RxBus.getDefault()
                .toObservable(CreateMomentEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event ->
                    trackMomentCreated(event.moment)
                })
    }

    // ===== 埋点 =====

    fun trackListenFeedVoice(feedId: String?) {
        // A missing feed ID is sent as an empty string.
        SensorsDataAPI.sharedInstance(AppState.getContext()).track("listenFeedVoice", JSONObject().apply {
            put("feed_id", feedId ?: "")
        })
    }

    /**
     * Uses the same event name as a moment voice, told apart only by the added comment ID and
     * voice duration.
     */
    fun trackListenComment(feedId: String?, voiceId: String?, duration: Int) {
        SensorsDataAPI.sharedInstance(AppState.getContext()).track("listenFeedVoice", JSONObject().apply {
            put("feed_id", feedId ?: "")
            put("comment_id", voiceId ?: "")
            put("voice_duration", duration)
        })
    }

    /**
     * When the presenter is in message-box mode, the page name feed_message_box replaces the feed
     * type's name.
     */
    fun trackCheckLikeList(feedUid: Int, feedId: String) {
        SensorsDataAPI.sharedInstance(AppState.getContext()).track("feedInteraction", JSONObject().apply {
            put("feed_uid", feedUid)
            put("feed_id", feedId)
            put("operation", "check_like_list")
            if (fromMessageBox) {
                put("operation_page", "feed_message_box")
            } else {
                put("operation_page", getFeedTypeName(feedType))
            }
        })
    }

    /**
     * Unlike the other interaction events, this one always uses the feed type name, even in
     * message-box mode.
     */
    fun trackViewDetail(feedUid: Int, feedId: String) {
        SensorsDataAPI.sharedInstance(AppState.getContext()).track("feedInteraction", JSONObject().apply {
            put("operation", "view_detail")
            put("feed_uid", feedUid)
            put("feed_id", feedId)
            put("operation_page", getFeedTypeName(feedType))
        })
    }

    /**
     * Shared by likes and disses: a like passes reason 0 and report false, and report is sent as 1
     * or 0.
     */
    fun trackFeedInteraction(moment: Moment, operation: String, reasonId: Int, report: Boolean) {
        SensorsDataAPI.sharedInstance(AppState.getContext()).track("feedInteraction", JSONObject().apply {
            put("feed_uid", moment.user?.userId ?: 0)
            put("feed_id", moment.momentId ?: "")
            put("operation", operation)
            if (fromMessageBox) {
                put("operation_page", "feed_message_box")
            } else {
                put("operation_page", getFeedTypeName(feedType))
            }
            put("diss_reasonid", reasonId)
            put("report", if (report) 1 else 0)
        })
    }

    /**
     * 收到动态创建事件时回调，子类可覆写
     */
    open fun trackMomentCreated(moment: Moment) {
    }

    /**
     * Maps feed types 1 to 6 to analytics page names; any other value gives an empty string, which
     * reaches the events and the detail screen's from extra.
     */
    open fun getFeedTypeName(type: Int): String {
        return when (type) {
            1 -> "square_feed"
            2 -> "friend_feed"
            3 -> "topic_feed"
            4 -> "personal_profile"
            5 -> "feed_detail"
            6 -> "location_feed"
            else -> ""
        }
    }

    /**
     * 动态被 Diss 或删除后的回调，子类覆写以处理列表刷新。
     */
    open fun onDissSuccess(position: Int) {}

    /** 个人主页中 Diss 成功后的回调 */
    open fun finishWithPosition() {}

    /**
     * 删除动态成功后的通知回调，子类覆写以处理页面关闭等。
     */
    open fun onDeleted() {}

}
