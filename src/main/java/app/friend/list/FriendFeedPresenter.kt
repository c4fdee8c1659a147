/*
 * Drives one user's moment feed screen. It loads pages of moments from the server into a
 * MomentsAdapter, plays the voice clips attached to moments, and sends like, unlike, diss or
 * report and delete requests, logging interactions to SensorsData. Paging state lives in
 * nextCursor and startOffset: loadMoments sends them and appendMoments replaces them from each
 * response. Voice playback runs playAudio, then playVoice (which downloads to a cache file if
 * needed), then startPlayback, which attaches player listeners, records the row's views through
 * bindPlayState and drives a one-second Handler countdown. Moments created elsewhere arrive
 * through an RxBus event and are inserted at once.
 */
package app.friend.list

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import app.imageurl.BaseActivity
import app.imageurl.BasePresenter
import app.imageurl.ImageOptionsProvider
import app.service.ServiceRegistry
import app.util.orDefault
import app.call.common.AppState
import app.call.common.CallState
import app.call.common.ChannelUtil
import app.call.common.UserSession
import app.audio.AudioPlayer
import app.download.FileDownloader
import app.download.FileNames
import app.download.StorageUtils
import app.live.room.LiveRoomManager
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.observer.JsonObserver
import app.net.observer.ResultObserver
import app.net.sign.RequestParams
import app.profile.ProfileAccessTracker
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.resources.AnimResources
import app.resources.DrawableIds
import app.buddy.list.adapter.MomentsAdapter
import user.relationship.fragment.FriendFeedFragment
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import me.zennerel.common.activity.ImagePagerActivity
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.model.data.live.LiveInfo
import me.zennerel.model.data.media.Audio
import me.zennerel.model.data.moments.Moment
import me.zennerel.model.data.moments.MomentsAttitudeResult
import me.zennerel.model.data.moments.MomentsList
import me.zennerel.model.data.setting.Reason
import me.zennerel.model.event.moments.CreateMomentEvent
import me.zennerel.model.exception.PwError
import org.json.JSONObject
import java.io.File

/**
 * Must be built while the fragment is attached to a BaseActivity, because the superclass argument
 * casts fragment.activity and init needs a non-null fragment.context.
 */
class FriendFeedPresenter(val fragment: FriendFeedFragment, private val userId: Int) : BasePresenter<BaseActivity>(fragment.activity as BaseActivity), ImageOptionsProvider {

    /**
     * These are the views of the clip that last started playing, recorded by bindPlayState.
     * resetPlayer restores them, and clearViewRefs drops them so a later reset touches no row.
     */
    private var loadingView: ImageView? = null
    private var playView: ImageView? = null
    private var durationView: TextView? = null
    /**
     * Full clip length in seconds. The duration label shows it again whenever playback stops or
     * fails.
     */
    private var duration: Int = 0
    private var playAnimation: AnimationDrawable? = null
    /**
     * Seconds still to show in the countdown. A negative value ends the timer loop.
     */
    private var remainingSeconds: Int = 0
    /**
     * True from subscription until the live-info request completes or fails, so repeated taps in
     * openLive send only one request.
     */
    private var liveRequesting: Boolean = false
    private var inMessageBox: Boolean = false
    private var loadingMore: Boolean = false
    var fromDetail: Boolean = false
        private set
    var currentPage: Int = 0
        private set
    val typeFeed: Int = 1
    val typeMessage: Int = 2
    /**
     * Passed unchanged to openMomentDetail as the feed type.
     */
    private var feedType: Int = 4
    private var audioPlayer: AudioPlayer = AudioPlayer.getInstance()
    private val compositeDisposable = CompositeDisposable()
    private var adapter: MomentsAdapter
    /**
     * Cursor taken from the last response's next field. It is sent as "next" on later pages and
     * reset to 0 on refresh.
     */
    private var nextCursor: Long = 0L
    /**
     * Offset taken from the last response's end field. It is sent as "start" with every page
     * request, refresh included.
     */
    private var startOffset: Int = 0
    /**
     * Message 1 is the only message used. Each one ticks the countdown once, and removeMessages(1)
     * stops the loop.
     */
    @SuppressLint("HandlerLeak")
    private var timerHandler: Handler

    init {
        // Throws if the fragment has no context yet. The create-event subscription starts here, so
        // moments posted to RxBus are inserted for the whole life of the presenter.
        adapter = MomentsAdapter(fragment.context ?: throw KotlinNullPointerException(), this)
        subscribeCreateEvent()
        timerHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                // counts the remaining seconds down on the duration label while audio plays
                if (remainingSeconds < 0) {
                    return
                }
                updateDuration(formatDuration(remainingSeconds))
                remainingSeconds--
                sendEmptyMessageDelayed(1, 1000)
            }
        }
    }


    /**
     * Used to choose the empty-view variant, since the feed shown may be the signed-in user's own
     * or someone else's.
     */
    fun isOwnUser(): Boolean {
        return userId == UserSession.userId
    }

    fun disposeAll() {
        compositeDisposable.dispose()
    }

    /**
     * The adapter is handed to the fragment before it is told the view is ready.
     */
    fun bindView() {
        fragment.setupView(adapter)
        fragment.onViewReady()
    }

    fun releaseAudio() {
        audioPlayer.stop()
    }

    /**
     * Acts only on the views stored by bindPlayState. After clearViewRefs only the timer stop has
     * an effect, because the other calls hit null references.
     */
    fun resetPlayer() {
        timerHandler.removeMessages(1)
        loadingView?.clearAnimation()
        loadingView?.visibility = View.GONE
        playAnimation?.stop()
        playView?.clearAnimation()
        playView?.setImageResource(DrawableIds.audio_play_frame_2)
        playView?.visibility = View.VISIBLE
        updateDuration(formatDuration(duration))
    }

    /**
     * Example: 5 becomes "5s" when the channel config uses the second unit, and 5" otherwise.
     */
    private fun formatDuration(second: Int): String {
        return if (ChannelUtil.AppConfig.useSecondUnit()) {
            "${second}s"
        } else {
            "$second\""
        }
    }

    private fun updateDuration(text: String?) {
        durationView?.text = text
    }

    fun openUrl(url: String) {
        var str: String = url
        if (URLUtil.isHttpUrl(url)) {
            val startStr = url.substring(0, 4)
            str = url.replace(startStr, "http")
        }
        if (URLUtil.isHttpsUrl(url)) {
            val startStr = url.substring(0, 5)
            str = url.replace(startStr, "https")
        }
        val intent = Intent().apply {
            action = "android.intent.action.VIEW"
            data = Uri.parse(str)
        }
        // Nothing is started when the presenter has no view.
        view()?.startActivity(intent)
    }

    fun openWebView(url: String) {
        val intent = Intent(view(), WebViewActivity::class.java).apply { putExtra("url", url) }
        view()?.startActivity(intent)
    }

    /**
     * A null feed id is sent as an empty string.
     */
    fun trackListenVoice(feedId: String?) {
        val jsonObj = JSONObject().apply { put("feed_id", feedId ?: "") }
        SensorsDataAPI.sharedInstance(AppState.context).track("listenFeedVoice", jsonObj)
    }

    /**
     * operation_page depends on inMessageBox, so the same event serves both the message box and
     * the friend feed.
     */
    fun trackLikeList(feedUid: Int, feedId: String) {
        val property = JSONObject().apply {
            put("feed_uid", feedUid)
            put("feed_id", feedId)
            put("operation", "check_like_list")
            if (inMessageBox) {
                put("operation_page", "feed_message_box")
            } else {
                put("operation_page", "friend_feed")
            }
        }
        SensorsDataAPI.sharedInstance(AppState.context).track("feedInteraction", property)
    }

    fun viewDetailTrack(feedUid: Int, feedId: String) {
        val property = JSONObject().apply {
            put("operation", "view_detail")
            put("feed_uid", feedUid)
            put("feed_id", feedId)
            put("operation_page", "friend_feed")
        }
        SensorsDataAPI.sharedInstance(AppState.context).track("feedInteraction", property)
    }

    /**
     * The cache file name comes from FileNames.fromUrl in the voice cache directory. A zero-length
     * file counts as missing and is downloaded again.
     */
    fun playVoice(url: String?, duration: Int, ivDownload: ImageView?, ivPlay: ImageView, tvDuration: TextView) {
        val file = File(StorageUtils.voiceCacheDir(), FileNames.fromUrl(url))
        if (file.exists() && file.length() > 0) {
            startPlayback(file.absolutePath, duration, ivDownload, ivPlay, tvDuration)
        } else {
            // Whatever clip is playing is stopped before this row's play button and label give way
            // to the rotating download icon.
            stopPlayback()
            ivPlay.visibility = View.GONE
            tvDuration.visibility = View.GONE
            ivDownload?.setImageResource(DrawableIds.audio_downloading)
            ivDownload?.visibility = View.VISIBLE
            val rotate = AnimationUtils.loadAnimation(view(), AnimResources.audio_download_rotate)
            ivDownload?.apply {
                setAnimation(rotate)
                startAnimation(rotate)
            }
            FileDownloader.downloadToFile(url, file)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<String> {
                        override fun onSubscribe(d: Disposable) {
                            disposables().add(d)
                        }

                        // The downloader's result string is not used; playback reads the known
                        // cache file path.
                        override fun onNext(result: String) {
                            ivDownload?.apply {
                                clearAnimation()
                                visibility = View.GONE
                            }
                            ivPlay.visibility = View.VISIBLE
                            tvDuration.visibility = View.VISIBLE
                            startPlayback(file.absolutePath, duration, ivDownload, ivPlay, tvDuration)
                        }

                        // On failure the row shows the failed icon and a visible play button, so
                        // tapping again retries the download.
                        override fun onError(error: Throwable) {
                            ivDownload?.apply {
                                clearAnimation()
                            }
                            ivDownload?.setImageResource(DrawableIds.audio_download_failed)
                            ivDownload?.visibility = View.VISIBLE
                            ivPlay.visibility = View.VISIBLE
                            tvDuration.visibility = View.GONE
                            view()?.showToast("语音加载失败，请重试")
                        }

                        override fun onComplete() = Unit
                    })
        }

    }

    /**
     * The player is stopped first and the stored views are reset after it, which also stops the
     * countdown.
     */
    fun stopPlayback() {
        releaseAudio()
        resetPlayer()
    }

    /**
     * Builds the diss dialog list: every diss reason first, then the report reasons. New
     * ArrayLists are used, so the AppState lists are never reordered.
     */
    fun getReasonList(): ArrayList<Reason> {
        val reasonList = ArrayList<Reason>()
        val reasons = AppState.momentDissReasons
        reasonList.clear()
        reasonList.addAll(reasons)

        // the first report reason is moved to the end of the list
        val tempList: MutableList<Reason> = ArrayList()
        tempList.addAll(AppState.reportReasons)
        if (tempList.size > 0) {
            // Moves the first report reason to the end. Example: diss [D1] and report [R1, R2, R3]
            // give [D1, R2, R3, R1]. An empty report list is left as is.
            tempList.add(tempList.removeAt(0))
        }
        reasonList.addAll(tempList)
        return reasonList
    }

    /**
     * Hides the empty view first, then inserts the single new moment through insertMoments.
     */
    private fun addMoment(moment: Moment) {
        fragment.hideEmptyView()
        fragment.onMomentAdded()
        val list: MutableList<Moment> = ArrayList()
        list.add(moment)
        adapter.insertMoments(list)
    }

    /**
     * Stops playback and forgets the stored views, so no later reset or countdown reaches a row
     * that may have been reused.
     */
    fun resetState() {
        stopPlayback()
        clearViewRefs()
    }

    fun clearViewRefs() {
        loadingView = null
        playView = null
        durationView = null
        duration = 0
    }

    /**
     * A refresh stops audio, zeroes both cursors and omits "next". Example: after a page with next
     * 42 and end 20, a load-more sends next=42 and start=20, while a refresh sends only start=0.
     */
    fun loadMoments(isRefresh: Boolean) {
        if (isRefresh) {
            resetState()
            nextCursor = 0
            startOffset = 0
        }
        val params: MutableMap<String, Any> = HashMap()
        if (!isRefresh) {
            params.put("next", nextCursor)
        }
        params.put("start", startOffset)
        ApiManager.service()
                .getUserMoments(userId, params)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<MomentsList>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables().add(d)
                    }

                    // Items and the empty view are updated before the fragment is told that
                    // loading finished.
                    override fun onSuccess(result: MomentsList) {
                        appendMoments(isRefresh, result)
                        fragment.finishLoading()
                    }

                    override fun onComplete() {
                        loadingMore = false
                    }

                    // A failed refresh empties the list. Any failure turns off further paging and
                    // shows the empty view, even when earlier pages are still listed.
                    override fun onFailure(error: PwError) {
                        fragment.finishLoading()
                        if (isRefresh) {
                            adapter.clearItems()
                        }
                        adapter.updateHasMore(false)
                        adapter.notifyDataSetChanged()
                        fragment.showEmptyView(isOwnUser())
                        loadingMore = false
                    }

                })

    }

    /**
     * Opens the like list for the moment's id through momentService. The like-list event is
     * tracked even when there is no view or no service.
     */
    fun openUserProfile(moment: Moment?) {
        if (moment == null) {
            return
        }
        view()?.let {
            val momentService = ServiceRegistry.momentService ?: return@let
            val bundle = Bundle().apply {
                putString("moments_id", moment.momentId ?: "")
            }
            momentService.openLikeList(it, bundle)
        }
        trackLikeList(moment.user?.userId ?: 0, moment.momentId ?: "")
    }

    /**
     * fromDetail is set before navigating, even when there is no view, and the detail-view event
     * is tracked in every case.
     */
    fun openMomentDetail(moment: Moment, position: Int) {
        fromDetail = true
        view()?.let {
            ServiceRegistry.momentService?.openMomentDetail(it, moment.momentId.orDefault(), position, "friend_feed", feedType)
            it.overridePendingTransition(AnimResources.activity_enter_right, AnimResources.activity_exit_alpha)
        }
        viewDetailTrack(moment.user?.userId ?: 0, moment.momentId ?: "")
    }

    private fun appendMoments(isRefresh: Boolean, result: MomentsList) {
        // Cursors and hasMore are updated even when the page is empty. A null or empty later page
        // leaves the adapter items unchanged; an empty refresh clears them.
        startOffset = result.end
        nextCursor = result.next
        adapter.updateHasMore(result.hasMore)
        if (isRefresh || !result.moments.isNullOrEmpty()) {
            if (isRefresh) {
                adapter.replaceItems(result.moments.orEmpty())
            } else {
                adapter.addItems(result.moments)
            }
        }

        // The choice rests on the adapter's whole item list, so an empty later page keeps the
        // earlier items on screen.
        if (adapter.isItemsEmpty()) {
            fragment.showEmptyView(isOwnUser())
        } else {
            fragment.hideEmptyView()
        }
    }

    /**
     * Returns without a request for a null or empty id.
     */
    fun loadAttitudes(momentId: String?) {
        if (momentId.isNullOrEmpty()) {
            return
        }
        ApiManager.service()
                .getMoment(momentId ?: "")
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : JsonObserver<Moment>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables().add(d)
                    }
                })
    }

    /**
     * Records the views and clip length that resetPlayer and the stop listeners later restore.
     * startPlayback calls it for each clip it starts.
     */
    fun bindPlayState(animation: AnimationDrawable?, duration: Int, ivDownload: ImageView?, ivPlay: ImageView?, tvDuration: TextView?) {
        playAnimation = animation
        this.duration = duration
        loadingView = ivDownload
        playView = ivPlay
        durationView = tvDuration
    }

    /**
     * Plays only when checkAudioUrl passes, and a missing length counts as 0 seconds. The listen
     * event uses source as the feed id and is skipped when source is empty.
     */
    fun playAudio(ivDownload: ImageView, ivPlay: ImageView, tvDuration: TextView, audio: Audio?, source: String?) {

        if (!checkAudioUrl(audio?.url)) {
            return
        } else {
            playVoice(audio?.url, audio?.length ?: 0, ivDownload, ivPlay, tvDuration)
            if (!source.isNullOrEmpty()) {
                trackListenVoice(source)
            }
        }
    }

    private fun setTextSafe(text: TextView?, value: String?) {
        text?.text = value
    }

    /**
     * Works as a toggle. If anything is playing, the tap only stops it and resets the stored row,
     * even when the tap came from another clip. Otherwise it starts the file, attaches the
     * listeners and records this row's views.
     */
    fun startPlayback(filePath: String, duration: Int, ivDownload: ImageView?, ivPlay: ImageView, tvDuration: TextView) {
        if (audioPlayer.isPlaying()) {
            stopPlayback()
        } else {
            var drawable: AnimationDrawable? = null
            audioPlayer.play(filePath, false)
            audioPlayer.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                override fun onPrepared(mp: MediaPlayer?) {
                    // The countdown begins only once the player reports it is prepared, starting
                    // from the clip's full length.
                    remainingSeconds = duration
                    ivDownload?.apply {
                        clearAnimation()
                        visibility = View.GONE
                    }
                    ivPlay.visibility = View.VISIBLE
                    ivPlay.setImageResource(DrawableIds.audio_play_animation)
                    // Reads the drawable from the playView field, which holds ivPlay once
                    // bindPlayState below has run.
                    drawable = playView?.drawable as AnimationDrawable?
                    drawable?.start()
                    timerHandler.sendEmptyMessage(1)
                }
            })

            // On completion the static frame comes back and the label shows the full length again.
            audioPlayer.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(mp: MediaPlayer?) {
                    timerHandler.removeMessages(1)
                    drawable?.stop()
                    ivPlay.clearAnimation()
                    ivPlay.setImageResource(DrawableIds.audio_play_frame_2)
                    ivPlay.visibility = View.VISIBLE
                    setTextSafe(tvDuration, formatDuration(this@FriendFeedPresenter.duration))
                }

            })
            audioPlayer.setOnErrorListener(object : MediaPlayer.OnErrorListener {

                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                    timerHandler.removeMessages(1)
                    drawable?.stop()
                    ivPlay.clearAnimation()
                    ivPlay.setImageResource(DrawableIds.audio_play_frame_2)
                    ivPlay.visibility = View.VISIBLE
                    setTextSafe(tvDuration, formatDuration(this@FriendFeedPresenter.duration))
                    return true
                }

            })
            bindPlayState(drawable, duration, ivDownload, ivPlay, tvDuration)
        }
    }

    /**
     * The slide transition is applied only when the fragment still has an activity.
     */
    fun openTopic(id: Int, content: String) {
        fragment.activity?.let {
            ServiceRegistry.momentService?.openTopic(it, id, content)
            it.overridePendingTransition(AnimResources.activity_enter_right, AnimResources.activity_exit_alpha)
        }

    }

    /**
     * A null list does nothing. The list must be an ArrayList at runtime, or the cast throws.
     */
    fun openImagePager(images: List<String>?, pos: Int) {
        if (images == null) return
        val intent = Intent(view(), ImagePagerActivity::class.java)
        intent.putStringArrayListExtra("urls", images as ArrayList<String>)
        intent.putExtra("position", pos)
        view()?.startActivity(intent)
    }

    /**
     * Ignored while the user is hosting a live or while an earlier request is still running.
     * source becomes the live position when entering the room.
     */
    fun openLive(liveId: String, source: String) {
        if (CallState.isLiveOwner()) {
            return
        }
        if (liveRequesting) {
            return
        }
        ApiManager.service()
                .getLiveInfo(liveId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<LiveInfo>() {
                    override fun onSubscribe(d: Disposable) {
                        liveRequesting = true
                        disposables().add(d)
                    }

                    override fun onSuccess(result: LiveInfo) {
                        val manager = LiveRoomManager.withLiveInfo(result).withLivePosition(source)
                        view()?.let {
                            manager.enterRoom(it)
                        }
                    }

                    override fun onComplete() {
                        liveRequesting = false
                    }

                    override fun onFailure(error: PwError) {
                        liveRequesting = false
                    }

                })
    }

    /**
     * Three cases. A non-friend with showCTAMessage only gets a toast. A non-friend without it
     * opens the profile-access tracker with source as tuid. A friend, whatever showCTAMessage is,
     * opens it with the session user as tuid. userId goes to setPosition in both launch cases.
     */
    fun openReasonDialog(userId: Int, isFriend: Boolean, showCTAMessage: Boolean, source: Int) {
        if (!isFriend && showCTAMessage) {
            view()?.showToast("神秘人说保密工作要做好。")
        } else if (!isFriend && !showCTAMessage) {
            // Returns from the whole method when there is no view.
            val tracker = ProfileAccessTracker.withActivity(view() ?: return)
            tracker.setTuid(source)
            tracker.setFrom("信息流")
            tracker.setPosition(userId)
            tracker.setOrigin("friend_feed")
            tracker.launch()
        } else {
            view()?.let {
                val tracker = ProfileAccessTracker.withActivity(it)
                tracker.setTuid(UserSession.userId)
                tracker.setFrom("信息流")
                tracker.setPosition(userId)
                tracker.setOrigin("friend_feed")
                tracker.launch()
            }
        }
    }

    fun showDissDialog(moment: Moment, position: Int) {
        fragment.showDissDialog(moment, position)
    }

    /**
     * Nothing in the adapter is changed here, and the "like" event is tracked only after the
     * server reports success.
     */
    fun likeMoment(id: String?, moment: Moment) {
        if (id.isNullOrEmpty()) {
            return
        }
        ApiManager.service()
                .postMomentLike(id ?: "")
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<MomentsAttitudeResult>() {

                    override fun onSubscribe(d: Disposable) {
                        disposables().add(d)
                    }

                    override fun onSuccess(result: MomentsAttitudeResult) {
                        trackOperation(moment, "like", 0, false)
                    }
                })
    }

    /**
     * Exposes the companion constants: 1 for liked and 0 for none.
     */
    fun getLikedAttitude(): Int = ATTITUDE_LIKED

    fun getUnlikedAttitude(): Int = ATTITUDE_NONE

    /** Takes a like back; the adapter has already shown the moment unliked. */
    fun unlikeMoment(id: String?) {
        if (id.isNullOrEmpty()) {
            return
        }
        ApiManager.service()
                .deleteMomentLike(id)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<MomentsAttitudeResult>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables().add(d)
                    }
                })
    }

    /**
     * The early return guarantees the later id!! cannot throw. On success the moment's attitude
     * becomes 2, likersTotal is copied from the server and the toast shows only for reports. The
     * feed then reloads from the first page, which also stops audio, before "diss" is tracked with
     * the reason.
     */
    fun reportMoment(id: String?, moment: Moment, reason: Int, toReport: Boolean, reportContent: String?) {
        if (id.isNullOrEmpty()) {
            return
        }
        RequestParams.create().let {
            it.put("reasonId", reason)
            it.put("report", toReport)
            it.put("reportContent", reportContent)
            val body = it.buildBody()
            ApiManager.service()
                    .postMomentDiss(id!!, body)
                    .compose(SchedulerProvider.ioToMain())
                    .subscribe(object : ApiCallback<MomentsAttitudeResult>() {
                        override fun onSubscribe(d: Disposable) {
                            disposables().add(d)
                        }

                        override fun onSuccess(result: MomentsAttitudeResult) {
                            moment.attitude = typeMessage
                            moment.likersTotal = result.likersTotal
                            if (toReport) {
                                view()?.showToast("举报成功，我们会尽快处理")
                            }
                            loadMoments(true)
                            trackOperation(moment, "diss", reason, toReport)
                        }

                        override fun errorMessage(): String {
                            return "操作失败"
                        }

                    })
        }
    }

    /**
     * The loading indicator appears on subscribe. The success toast, audio reset and row removal
     * all happen in onComplete, and pos is the adapter position given by the caller.
     */
    fun deleteMoment(id: String?, pos: Int) {
        if (id.isNullOrEmpty()) {
            return
        }
        ApiManager.service()
                .deleteMoment(id ?: "")
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {

                    override fun onSubscribe(d: Disposable) {
                        view()?.showLoading(false)
                        disposables().add(d)
                    }

                    override fun onSuccess(result: JSONObject) {
                    }

                    override fun onComplete() {
                        view()?.dismissLoading()
                        view()?.showToast("删除成功")
                        resetState()
                        removeItem(pos)
                    }

                    override fun onFailure(error: PwError) {
                        view()?.dismissLoading()
                    }

                    override fun errorMessage(): String {
                        return "删除失败"
                    }
                })
    }

    /**
     * The position goes straight to the adapter with no range check here.
     */
    fun removeItem(position: Int) {
        adapter.removeItem(position)
    }

    /**
     * Every event carries diss_reasonid and report, so like calls pass 0 and false.
     */
    private fun trackOperation(moment: Moment, operation: String, reason: Int, report: Boolean) {
        JSONObject().apply {
            put("feed_uid", moment.user?.userId ?: 0)
            put("feed_id", moment.momentId ?: "")
            put("operation", operation)
            if (inMessageBox) {
                put("operation_page", "feed_message_box")
            } else {
                put("operation_page", "friend_feed")
            }
            put("diss_reasonid", reason)
            put("report", if (report) 1 else 0)
            SensorsDataAPI.sharedInstance(AppState.context).track("feedInteraction", this)
        }
    }

    /**
     * A null or empty url shows a toast and returns false. Otherwise CallState.canPlayAudio
     * decides, with no toast.
     */
    fun checkAudioUrl(url: String?): Boolean {
        if (url.isNullOrEmpty()) {
            view()?.showToast("音频链接不存在")
            return false
        }
        return CallState.canPlayAudio()
    }


    companion object {
        /** Moment.attitude: 1 liked by the viewer, 0 neither liked nor dissed (2 is dissed). */
        private const val ATTITUDE_LIKED = 1
        private const val ATTITUDE_NONE = 0
    }

    /**
     * Events are observed on the main thread so addMoment can touch views. The subscription goes
     * into disposables() with the request subscriptions.
     */
    private fun subscribeCreateEvent() {
        disposables().add(RxBus.getDefault().toObservable(CreateMomentEvent::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<CreateMomentEvent> { event ->
            addMoment(event.moment)
        }))
    }
}
