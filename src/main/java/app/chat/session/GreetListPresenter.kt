/*
 * Drives the greeting list screen: it pages greetings from the server into GreetAdapter and
 * handles what a row triggers, such as liking, rejecting with a reason, reporting, opening a chat
 * and playing a voice greeting. Paging state lives in start and nextCursor; each successful load
 * advances them and a reset load zeroes them. Voice playback goes through the shared AudioPlayer,
 * downloading the file first when it is not cached, while handler counts the remaining seconds
 * down on the most recently bound duration view. RxBus events keep the list and counters in step
 * with deletions and like-count changes. initView wires the adapter, reads the launch intent and
 * subscribes to those events.
 */
package app.chat.session

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import app.audio.AudioPlayer
import app.call.common.ChannelUtil
import app.call.common.AppState
import app.call.common.CallState
import app.download.FileDownloader
import app.download.FileNames
import app.download.StorageUtils
import app.im.chat.R
import app.im.chat.message.RedEnvelopeJson
import app.im.chat.invite.GreetAdapter
import app.im.greeting.GreetReasonDialog
import app.imageurl.BasePresenter
import app.im.ImManager
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.observer.JsonObserver
import app.net.observer.ResultObserver
import app.net.sign.RequestParams
import app.profile.ProfileAccessTracker
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.service.ServiceRegistry
import app.util.orDefault
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import java.io.File
import me.zennerel.im.activity.GreetListActivity
import me.zennerel.im.event.ConversationDeleteEvent
import me.zennerel.model.data.im.GreetInfo
import me.zennerel.model.data.im.GreetMessage
import me.zennerel.model.data.media.Audio
import me.zennerel.model.data.setting.Reason
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.data.user.RelationshipResult
import me.zennerel.model.data.user.UserBrief
import me.zennerel.model.data.user.UserRelationship
import me.zennerel.model.event.im.GreetingLikeCountEvent
import me.zennerel.model.exception.PwError
import org.json.JSONException
import org.json.JSONObject

class GreetListPresenter(val activity: GreetListActivity) : BasePresenter<GreetListActivity>(activity) {

    /**
     * Offset sent as "start" on every load; it is replaced by result.end after each success and
     * set to 0 by a reset load.
     */
    private var start: Int = 0
    /**
     * Unread voice greeting count shown by showNewMessageCount; the sticky like-count event raises
     * or lowers it, and a reset load sets it to 0.
     */
    private var greetCount: Int = 0
    /**
     * Paging cursor sent as "next" only on non-reset loads; it is taken from result.next and
     * zeroed on reset.
     */
    private var nextCursor: Long = 0

    /**
     * Current user's brief, filled asynchronously from readIntentExtras; likeGreet reads its id
     * and name, falling back to 0 for the id while it is still null.
     */
    private var pendingBrief: UserBrief? = null
    /**
     * Countdown value read by handler; startPlayback sets it to the clip length once the player is
     * prepared.
     */
    private var remainingSeconds: Int = 0
    /**
     * downloadIcon, playIcon, durationView, audioDuration and playAnimation hold the row views
     * last passed to bindAudioViews, so resetAudioViews can restore that row when playback is
     * stopped from elsewhere.
     */
    private var downloadIcon: ImageView? = null
    private var playIcon: ImageView? = null
    private var durationView: TextView? = null
    private var audioDuration = 0
    private var playAnimation: AnimationDrawable? = null

    private val adapter = GreetAdapter(activity, this)

    /**
     * Chat launch code used by greetUser when a single greeting remains; onActivityResult compares
     * against it.
     */
    private val requestCode = 1000

    /**
     * Cache for the reason dialog, filled on the first showReasonDialog call and reused
     * afterwards.
     */
    private val reasons = ArrayList<Reason>()

    /**
     * Mirrors the greetings loaded into the adapter; likeGreet checks positions against its size,
     * and greetUser checks whether exactly one entry is left.
     */
    internal var greetInfos = ArrayList<GreetInfo>()

    private val audioPlayer = AudioPlayer.getInstance()

    /**
     * Call when the screen is torn down: ends the subscriptions collected so far and stops any
     * playing clip.
     */
    fun release() {
        dispose()
        audioPlayer.stop()
    }

    fun resetView() {
        activity.startRefreshing()
    }

    fun stopAudio() {
        audioPlayer.stop()
    }

    /**
     * Registers two bus subscriptions in disposables so release can end them.
     */
    fun bindEvents() {
        disposables.add(RxBus.getDefault().toObservable(ConversationDeleteEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { event ->
                    val uid = event.otherUid
                    // Triggered by dissGreet's success event as well as by deletions elsewhere;
                    // the screen closes once the last row is gone.
                    adapter.removeGreetByUid(uid)
                    if (adapter.itemCount==0){
                        view?.finish()
                    }
                }
                , IgnoreErrorAction
            ))

        // Sticky subscription, so the most recently posted count is delivered straight away on
        // subscribing.
        disposables.add(RxBus.getDefault().toStickyObservable(GreetingLikeCountEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // The like count is shown for every event, but only audio greetings change
                // greetCount.
                activity.showNewLikeCount(it.staticGreetCount)
                if (!it.currentIsAudio) return@subscribe
                if (it.isAdd) {
                    greetCount++
                } else {
                    greetCount--
                }
                // Clamps at zero, e.g. a removal arriving while greetCount is 0 gives -1, which is
                // reset to 0.
                if (greetCount < 0) {
                    greetCount = 0
                }
                activity.showNewMessageCount(greetCount)
            })
    }

    /**
     * Returns the last bound row to its idle look: stops the countdown and animations, hides the
     * download icon, shows the play frame and restores the full duration text.
     */
    private fun resetAudioViews() {
        handler.removeMessages(1)
        downloadIcon?.clearAnimation()
        downloadIcon?.visibility = View.GONE
        playAnimation?.stop()
        playIcon?.clearAnimation()
        playIcon?.setImageResource(R.drawable.audio_play_frame_2)
        playIcon?.visibility = View.VISIBLE
        setDurationText(formatDurationText(audioDuration))
    }

    /**
     * For example, 12 becomes "12s" with ChannelUtil.AppConfig.useSecondUnit() and 12" without it.
     */
    private fun formatDurationText(seconds: Int): String {
        return if (ChannelUtil.AppConfig.useSecondUnit())
            "${seconds}s"
        else
            "$seconds\""
    }

    /**
     * Sends a profile access record for tuid with fixed greeting source and from labels; nothing
     * happens when the view is gone.
     */
    fun trackInvite(tuid: Int) {
        (view?.run { ProfileAccessTracker.withActivity(this) })?.apply {
            setTuid(tuid)
            setGreetingSource("招呼盒子")
            setFrom("hello_box")
            launch()
        }
    }

    /**
     * Stops the player first, then resets the bound views, so the countdown does not keep writing
     * after the sound ends.
     */
    private fun stopPlayback() {
        stopAudio()
        resetAudioViews()
    }

    /**
     * Each message writes remainingSeconds to the duration view, decrements it and schedules the
     * next tick one second later; at -1 it stops rescheduling. For example, 3 shows 3, 2, 1 and 0
     * over about three seconds, then ends.
     */
    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (remainingSeconds < 0) return
            setDurationText(formatDurationText(remainingSeconds))
            remainingSeconds--
            sendEmptyMessageDelayed(1, 1000)
        }
    }

    fun initView() {
        activity.setUpView(adapter)
        readIntentExtras()
        bindEvents()
    }

    /**
     * Reads unread_count, greeting_text and like_count from the launch intent (counts default to
     * 0), shows the like count and sends a clickHelloBox event, then fetches the user brief into
     * pendingBrief.
     */
    private fun readIntentExtras() {
        (view?.intent)?.run {
            val count = getLongExtra("unread_count", 0)
            val greetingText = getStringExtra("greeting_text")
            val likeCount = getLongExtra("like_count", 0)
            activity.showNewLikeCount(likeCount)
            val json = JSONObject()
            json.put("msg_num", count)
            json.put("greeting_text", greetingText)
            SensorsDataAPI.sharedInstance(view).track("clickHelloBox", json)
        }
        fetchUserBrief { pendingBrief = it }
    }

    /**
     * Any name containing the given substring is replaced by exactly that substring; other names,
     * and null, pass through unchanged.
     */
    private fun sanitizeName(name: String?): String? {
        return if (name?.contains("电台") == true)
            "电台"
        else
            name
    }

    /**
     * Opens a chat with the greeting's sender, built as a friend with id, name and avatar
     * defaulted when missing. With one greeting left the chat is started for requestCode, so a
     * RESULT_OK return finishes this screen through onActivityResult; otherwise -1 is passed.
     */
    fun greetUser(greetModel: GreetInfo, position: Int) {
        view?.apply {
            val user = PWUser()
            user.userId = greetModel.user?.userId.orDefault()
            user.name = greetModel.user?.name.orDefault()
            user.avatar = greetModel.user?.avatar.orDefault()
            user.relationship = UserRelationship.FRIEND.value
            trackClickHelloDetail(greetModel, position)
            view?.run {
                val targetCode = if (greetInfos.size == 1) requestCode else -1
                ServiceRegistry.imService?.openChatActivity(
                    this,
                    user,
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
                    targetCode
                )
            }
        }
    }

    /**
     * A null feed id is sent as an empty string.
     */
    private fun trackListenVoice(feed: String?) {
        val jsonObject = JSONObject()
        jsonObject.put("feed_id", feed ?: "")
        SensorsDataAPI.sharedInstance(AppState.context).track("listenFeedVoice", jsonObject)
    }

    /**
     * Sends isLike true for the sender. A FRIEND result marks the row replied, shows a toast and
     * records the reply and new friendship; any other relationship removes the sender's rows.
     * Either way playback stops and a like action is tracked with reason 0.
     */
    fun likeGreet(greetModel: GreetInfo, position: Int) {
        val params = RequestParams.create().apply { put("isLike", true) }
        val body = params.buildBody()
        ApiManager.apiService
            .putFollower(greetModel.user?.userId.orDefault(), body)
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : ApiCallback<RelationshipResult>() {

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onSuccess(result: RelationshipResult) {
                    if (result.relationship == UserRelationship.FRIEND.value) {
                        // Only marks the row when position is a valid index into greetInfos;
                        // otherwise nothing is updated.
                        for (i in 0 until greetInfos.size) {
                            if (i == position) {
                                greetModel.isReply = true
                                adapter.notifyItemChanged(position)
                                break
                            }
                        }
                        view?.showToast(R.string.relationship_become_friend)
                        val uid = greetModel.user?.userId.orDefault()
                        // Falls back to 0 when the brief has not arrived yet.
                        val to = pendingBrief?.userId ?: 0
                        RedEnvelopeJson.trackGreetReply(
                            uid,
                            to,
                            greetModel.audio?.content,
                            greetModel.audio?.url,
                            greetModel.audio?.length.orDefault()
                        )
                        ImManager.onFriendAdded(
                            greetModel.user?.userId.orDefault(),
                            pendingBrief?.userId ?: 0,
                            pendingBrief?.name
                        )
                    } else {
                        adapter.removeGreetByUid(greetModel.user?.userId.orDefault().toString())
                    }
                    if (audioPlayer.isPlaying) {
                        audioPlayer.stop()
                    }
                    trackDealRequest(
                        "like",
                        0,
                        false,
                        greetModel.user?.userId.orDefault(),
                        greetModel.source
                    )
                }
            })
    }

    /**
     * Pass true to reload from the first page, false to fetch the next page.
     */
    fun refreshGreets(reset: Boolean) {
        loadGreets(reset)
    }

    /**
     * An empty or null page turns off load-more and shows the empty view, even on a later page.
     * Otherwise the items are appended, load-more follows hasNext, and the last row is redrawn
     * when no more pages exist.
     */
    private fun onGreetsLoaded(hasNext: Boolean, greetList: List<GreetInfo>?) {
        if (greetList.isNullOrEmpty()) {
            adapter.isLoadingMore = false
            adapter.notifyDataSetChanged()
            activity.showEmptyView()
        } else {
            adapter.addItems(greetList)
            adapter.isLoadingMore = hasNext
            if (!hasNext) {
                adapter.notifyItemChanged(adapter.itemCount - 1)
            }
            activity.hideEmptyView()
        }
    }

    /**
     * Reset zeroes the paging state and unread count before the request. The old items are cleared
     * only in onSuccess, so a failed reset keeps the current list on screen.
     */
    private fun loadGreets(reset: Boolean) {
        if (reset) {
            start = 0
            nextCursor = 0
            greetCount = 0
            activity.showNewMessageCount(greetCount)
        }
        val params = HashMap<String, Any>()
        params["start"] = start
        if (!reset) {
            params["next"] = nextCursor
        }
        ApiManager.apiService
            .getGreets(params)
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : ApiCallback<GreetMessage>() {

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                // Ends the refresh indicator and load-more state so the user can retry.
                override fun onFailure(error: PwError) {
                    activity.stopRefreshing()
                    adapter.isLoadingMore = false
                }

                override fun errorMessage(): String {
                    return "获取招呼盒子列表失败"
                }

                override fun onSuccess(result: GreetMessage) {
                    if (reset) {
                        greetInfos.clear()
                        adapter.selectItem(-1)
                        adapter.clearItems()
                    }
                    // greetInfos is filled before onGreetsLoaded so both lists hold the same
                    // items.
                    greetInfos.addAll(result.greets.orDefault())
                    onGreetsLoaded(result.hasMore, result.greets.orDefault())
                    start = result.end
                    nextCursor = result.next
                    activity.stopRefreshing()
                }
            })
    }

    /**
     * Swallows errors so a failure in the event stream does not crash the app.
     */
    object IgnoreErrorAction : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {}
    }

    /**
     * keep true leaves the current clip playing; false stops it and resets its row.
     */
    fun stopPlaybackIfNeeded(keep: Boolean) {
        if (!keep && audioPlayer.isPlaying) stopPlayback()
    }

    /**
     * Writes to the most recently bound duration view, if any.
     */
    private fun setDurationText(text: String?) {
        durationView?.text = text
    }

    /**
     * Sends clickHelloDetail with the sender id, list position, sanitised source and whether the
     * greeting text starts with "Hi"; JSON errors are only printed.
     */
    private fun trackClickHelloDetail(info: GreetInfo, position: Int) {
        val isDefaultGreeting = info.audio?.content?.startsWith("Hi") ?: false
        try {
            val json = JSONObject()
            json.put("greet_uid", info.user?.userId.orDefault())
            json.put("is_default_greeting", isDefaultGreeting)
            json.put("position_order_num", position)
            json.put("source", sanitizeName(info.source))
            SensorsDataAPI.sharedInstance(view).track("clickHelloDetail", json)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    @SuppressLint("CheckResult")
    fun trackGreetClick(greetId: Int, type: Int) {
        val params = RequestParams.create()
        params.put("greetId", greetId)
        params.put("type", type)
        val body = params.buildBody()
        ApiManager.apiService
            .postGreetRead(body)
            .compose(SchedulerProvider.ioToMain())
            .subscribe(JsonObserver())
    }

    /**
     * 显示Diss Dialog
     */
    fun showReasonDialog(uid: String, source: String?) {
        // A uid that is not a valid integer opens no dialog.
        val intUid = uid.toIntOrNull()
        if (intUid != null) {
            // Built once: diss reasons first, then report reasons with the first one moved to the
            // end. For example, report reasons A, B, C are appended as B, C, A.
            if (reasons.isEmpty()) {
                reasons.addAll(AppState.momentDissReasons)
                val reportReasons = ArrayList<Reason>()
                reportReasons.addAll(AppState.reportReasons)
                if (reportReasons.size > 0) {
                    val reportReason = reportReasons[0]
                    reportReasons.removeAt(0)
                    reportReasons.add(reportReason)
                }
                reasons.addAll(reportReasons)
            }
            // The dialog is still opened after this toast, with the empty list.
            if (reasons.isEmpty()) {
                view?.showToast("暂无Diss理由")
            }
            val fragment = GreetReasonDialog.newInstance(intUid, reasons, source)
            val manager =
                view?.supportFragmentManager
            val transaction = manager?.beginTransaction()
            transaction?.add(fragment, "greetingDialog")
            transaction?.commit()
        }
    }

    /**
     * Plays the cached file named from url in the voice directory; a missing or empty file is
     * downloaded first while a rotating download icon replaces the play icon. On success playback
     * starts; on failure the failed icon stays and a toast is shown.
     */
    private fun downloadAndPlay(
        url: String?,
        seconds: Int,
        iv_download: ImageView?,
        iv_play: ImageView,
        tv_duration: TextView
    ) {
        val dir = StorageUtils.voiceDir()
        val file = File(dir, FileNames.fileNameOf(url))
        // A zero-length file counts as missing, so a partial earlier download is fetched again.
        if (!file.exists() || file.length() <= 0) {
            // Stops any current clip before the download so two rows do not look active at once.
            stopPlayback()
            iv_play.visibility = View.GONE
            iv_download?.setImageResource(R.drawable.audio_downloading)
            iv_download?.visibility = View.VISIBLE
            val hyperspaceAnimation =
                AnimationUtils.loadAnimation(activity, R.anim.audio_download_rotate)
            iv_download?.setAnimation(hyperspaceAnimation)
            iv_download?.startAnimation(hyperspaceAnimation)

            //下载音频文件
            FileDownloader.downloadToFile(url, file).subscribe(object : Observer<String> {

                override fun onSubscribe(disposable: Disposable) {
                    disposables.add(disposable)
                }

                override fun onNext(t: String) {
                    iv_download?.clearAnimation()
                    iv_download?.visibility = View.GONE
                    iv_play.visibility = View.VISIBLE
                    startPlayback(file.absolutePath, seconds, iv_download, iv_play, tv_duration)
                }

                override fun onError(e: Throwable) {
                    iv_download?.clearAnimation()
                    iv_download?.setImageResource(R.drawable.audio_download_failed)
                    activity.showToast("语音加载失败，请重试")
                }

                override fun onComplete() {

                }
            })

        } else {
            //播放
            startPlayback(file.absolutePath, seconds, iv_download, iv_play, tv_duration)
        }
    }

    /**
     * Finishes the screen only for a successful return from the chat started with requestCode.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int) {
        if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode) {
            view?.finish()
        }
    }

    @SuppressLint("CheckResult")
    fun dissGreet(reason: Int, uid: Int, report: Boolean, source: String?) {
        val params = RequestParams.create()
        params.put("isLike", false)
        params.put("reason", reason)
        params.put("report", report)
        val body = params.buildBody()

        ApiManager.apiService
            .putFollower(uid, body)
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : ResultObserver<RelationshipResult>() {
                override fun onFailure(error: PwError) {
                    trackDealRequest("diss", reason, report, uid, source)
                    if (!report) {
                        view?.showToast("网络请求失败")
                    }
                }

                override fun onSubscribe(disposable: Disposable) {

                }

                override fun onSuccess(result: RelationshipResult) {
                    if (!report) {
                        view?.showToast("diss 成功")
                    }
                    val event = ConversationDeleteEvent()
                    event.otherUid = uid.toString()
                    RxBus.getDefault().post(event)
                    trackDealRequest("diss", reason, report, uid, source)
                }

            })
    }


    /**
     * Posts a spam report with the given identification, textId and content and a fixed source
     * value; only success shows a toast.
     */
    fun reportGreet(textId: Int, content: String?, identification: Int) {
        val data = RequestParams.create()
        data.put("identification", identification)
        data.put("source", 6)
        data.put("textId", textId)
        data.put("content", content)

        val json = data.buildBody()

        ApiManager.apiService
            .postSpam(json)
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : ApiCallback<JSONObject>() {

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }


                override fun onSuccess(result: JSONObject) {
                    view?.showToast("举报成功，我们会尽快处理")
                }
            })
    }

    /**
     * @param operation 操作，如点击参数为diss
     * @param reasonId  理由id
     * @param isReport  是否举报用户
     */
    private fun trackDealRequest(
        operation: String,
        reasonId: Int,
        isReport: Boolean,
        clickeeId: Int,
        source: String?
    ) {
        val props = JSONObject()
        props.put("clickee_id", clickeeId)
        props.put("operation", operation)
        props.put("source", source)
        props.put("diss_reasonid", reasonId)
        props.put("report", if (isReport) 1 else 0)
        SensorsDataAPI.sharedInstance(AppState.context).track("dealHelloRequest", props)
    }

    /**
     * Returns early, with a toast only for a missing url, when there is no url or
     * CallState.canPlayAudio() is false. A null length becomes 0 seconds, and listening is tracked
     * only when feedId is non-empty.
     */
    fun playAudio(
        iv_download: ImageView,
        iv_play: ImageView,
        tv_duration: TextView,
        audio: Audio?,
        feedId: String? = null
    ) {
        if (!isAudioUrlValid(audio?.url)) return
        downloadAndPlay(audio?.url, audio?.length ?: 0, iv_download, iv_play, tv_duration)
        if (!feedId.isNullOrEmpty()) trackListenVoice(feedId)
    }

    /**
     * Acts as a toggle: if any clip is playing it is stopped and reset, otherwise the file starts
     * and listeners are attached. The countdown and play animation begin only in the prepared
     * listener; completion and error both restore the play frame and full duration.
     */
    fun startPlayback(
        file_path: String, seconds: Int,
        iv_download: ImageView?, iv_play: ImageView, tv_duration: TextView
    ) {
        if (audioPlayer.isPlaying) {
            stopPlayback()
        } else {
            var animation: AnimationDrawable? = null
            audioPlayer.play(file_path, false)
            audioPlayer.setOnPreparedListener {
                remainingSeconds = seconds
                iv_download?.clearAnimation()
                iv_download?.visibility = View.GONE
                iv_play.visibility = View.VISIBLE
                iv_play.setImageResource(R.drawable.audio_play_animation)
                animation = playIcon?.drawable as AnimationDrawable?
                animation?.start()
                handler.sendEmptyMessage(1)
            }
            audioPlayer.setOnCompletionListener {
                handler.removeMessages(1)
                animation?.stop()
                iv_play.clearAnimation()
                iv_play.setImageResource(R.drawable.audio_play_frame_2)
                iv_play.visibility = View.VISIBLE
                setText(tv_duration, formatDurationText(audioDuration))
            }
            // Returning true marks the error as handled by this listener.
            audioPlayer.setOnErrorListener { mp, what, extra ->
                animation?.stop()
                iv_play.clearAnimation()
                iv_play.setImageResource(R.drawable.audio_play_frame_2)
                iv_play.visibility = View.VISIBLE
                setText(tv_duration, formatDurationText(audioDuration))
                true
            }
            // Binds this row's views as current so a later stop resets them.
            bindAudioViews(animation, seconds, iv_download, iv_play, tv_duration)
        }
    }

    /**
     * Rejects null or empty urls with a toast; otherwise defers to CallState.canPlayAudio().
     */
    private fun isAudioUrlValid(url: String?): Boolean {
        if (url.isNullOrEmpty()) {
            view?.showToast("音频链接不存在")
            return false
        }
        return CallState.canPlayAudio()
    }

    private fun bindAudioViews(
        anim: AnimationDrawable?,
        duration: Int,
        iv_download: ImageView?,
        iv_play: ImageView?,
        tv_duration: TextView?
    ) {
        this.playAnimation = anim
        this.audioDuration = duration
        this.downloadIcon = iv_download
        this.playIcon = iv_play
        this.durationView = tv_duration
    }

    private fun setText(view: TextView?, s: String?) {
        view?.text = s
    }
}
