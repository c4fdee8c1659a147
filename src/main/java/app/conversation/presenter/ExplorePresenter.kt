/*
 * Runs a swipe-card discovery screen: it loads pages of recommended users into a list shared with
 * a card adapter, counts likes and dislikes, sends a follow request for each liked card, and plays
 * each card's voice clip with a per-second countdown. initCards must run first, because it builds
 * the adapter, loads settings and requests the first page. Each swipe then checks whether to
 * prefetch, may show the feed guide, and stops any clip that is playing. The loading flag stops
 * fetches from overlapping, and AppState.activeCount decides whether a pending error (1) or the
 * feed guide (2) is shown again. An account switch drops the cards and starts over.
 */
package app.conversation.presenter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Message
import app.timer.CountdownTimer
import app.audio.AudioPlayer
import app.call.common.AppState
import app.call.common.CallState
import app.call.common.UserSession
import app.discovery.adapter.CardAdapter
import app.discovery.dialog.OnFeedCompleteListener
import app.download.FileDownloader
import app.download.FileNames
import app.download.PermissionUtils
import app.download.PreferenceStore
import app.download.StorageUtils
import app.imageurl.BasePresenter
import app.main.fragment.DiscoveryFragment as ExploreFragment
import app.live.room.LiveRoomManager
import app.net.api.ApiManager
import app.net.api.WebUrlConfig
import app.net.callback.ApiCallback
import app.net.observer.ResultObserver
import app.net.sign.RequestParams
import app.profile.ProfileAccessTracker
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.cache.user.UserDao
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import me.obvenia.obvenia.ObveniaApp
import me.obvenia.obvenia.R
import me.zennerel.call.activity.AnonycallDispatchActivity
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.discovery.widget.SwipeCardLayout
import me.zennerel.discovery.widget.SwipeCardView
import me.zennerel.model.data.discovery.DiscoveryCard
import me.zennerel.model.data.discovery.DiscoveryCardList
import me.zennerel.model.data.discovery.DiscoverySettings
import me.zennerel.model.data.live.LiveInfo
import me.zennerel.model.data.user.RelationshipResult
import me.zennerel.model.data.user.UserRelationship
import me.zennerel.model.event.user.SwitchAccountEvent
import me.zennerel.model.exception.PwError
import me.zennerel.user.userinfo.activity.UpdateProfileActivity
import org.json.JSONObject
import timber.log.Timber
import java.io.File
import java.util.concurrent.TimeUnit

class ExplorePresenter(fragment: ExploreFragment) : BasePresenter<ExploreFragment>(fragment), SwipeCardLayout.OnSwipeListener, OnFeedCompleteListener {
    /**
     * Stays null until loadSettings succeeds, so onCardSwiped cannot show the feed guide before
     * then.
     */
    var settings: DiscoverySettings? = null
    private val fragmentView = fragment
    /**
     * Set in a fetch's onSubscribe and cleared in onComplete or onError; while it is true,
     * fetchCards returns early and loadMoreIfNeeded skips the prefetch.
     */
    private var loading = false
    /**
     * scheduleRetry allows one delayed retry after an empty user-triggered page; initCards resets
     * it to 0.
     */
    private var retryCount = 0
    /**
     * The flag last passed to selectCard, used again for showLoading when a profile result comes
     * back.
     */
    private var cardPlaying = false
    /**
     * Index of the card last opened by selectCard, read in onActivityResultRelation to find the
     * user.
     */
    var currentPosition = 0
    var cardAdapter: CardAdapter? = null
    /**
     * Length of the clip now playing, set by playCardAudio; it seeds the countdown and is the
     * label restored on stop, and it is 0 when idle.
     */
    var audioLength = 0
    /**
     * Seconds left in the countdown, lowered by countdownHandler.
     */
    private var seconds = 0
    /**
     * The card whose clip is playing; null when no clip plays.
     */
    var cardView: SwipeCardView? = null
    /**
     * The like and dislike counters are sent by reportExploreStats and then reset to 0.
     */
    private var likeCount = 0
    private var dislikeNum = 0
    /**
     * Message from a 40303 follow error, shown again while AppState.activeCount is 1.
     */
    private var alertMessage: String? = null
    /**
     * Filled from UserDao.getAvatar in initCards and passed as the first argument to
     * showMatchDialog.
     */
    private var greeting: String? = ""
    /**
     * Key for the per-user guide preferences; refreshed on an account switch.
     */
    private var userId = UserSession.userId
    /**
     * Holds only clip download subscriptions, which release clears; network calls go to
     * compositeDisposable.
     */
    private val mDisposables = CompositeDisposable()
    /**
     * The latest card fetch, kept so an account switch can cancel it before the old account's page
     * arrives.
     */
    private var fetchDisposable: Disposable? = null
    /**
     * Swipes counted across initCards calls; the feed guide needs at least 5.
     */
    private var count = 0
    private var current = 0L
    var hasMore = true
    /**
     * The adapter gets this list at construction, so items appended here only show up after
     * notifyDataSetChanged.
     */
    val cards = ArrayList<DiscoveryCard>()
    /**
     * True when the next non-empty page must refresh the screen even for a background fetch; set
     * by initCards and onCardsEmpty, and cleared after a page is added.
     */
    var isNeedFresh = true
    /**
     * -1 means no clip is playing; otherwise it is the adapter index passed to playCardAudio.
     */
    var playingIndex = -1
    val audioPlayer: AudioPlayer = AudioPlayer.getInstance()
    /**
     * Whether the feed guide may still appear; read from preferences and set to false when the
     * guide is closed.
     */
    private var show = true

    init {
        compositeDisposable.add(RxBus.getDefault().toObservable(SwitchAccountEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    this.userId = UserSession.userId
                    // Disposing means onComplete and onError will not run, so loading is cleared
                    // by hand next; without that, every later fetchCards would return early.
                    fetchDisposable?.dispose()
                    this.loading = false
                    cards.clear()
                    // The adapter is told the list is empty before initCards replaces the adapter
                    // and fetches the new account's first page.
                    cardAdapter?.notifyDataSetChanged()
                    initCards()
                })
    }

    fun initCards() {
        compositeDisposable.add(UserDao.getAvatar().subscribe { this.greeting = it })
        this.retryCount = 0
        this.isNeedFresh = true
        this.cardPlaying = false
        this.currentPosition = 0
        // Default true, so the feed guide is allowed until onFeedGuideClosed stores false for this
        // user.
        this.show = PreferenceStore.getBoolean(view?.context, this.userId, "explore_show_feed_guide", true)
        PreferenceStore.getBoolean(view?.context, this.userId, "explore_show_profile_guide", true)
        PreferenceStore.getBoolean(view?.context, this.userId, "explore_show_gesture_guide", true)
        val context = view?.context
        // Without a context no adapter is built and nothing is fetched.
        if (context != null) {
            // The adapter's callbacks route card taps to selectCard, live badges to openLiveRoom,
            // voice mode toggles to showVoiceMode and play buttons to playCardAudio.
            this.cardAdapter = CardAdapter(context, this.cards, { p0: Int, p1: Boolean ->
                this.selectCard(p0, p1)
            }, { str ->
                this.openLiveRoom(str)
            }, { z ->
                this.showVoiceMode(z)
            }, { index: Int, audioInfo: DiscoveryCard.AudioInfo, targetView: SwipeCardView ->
                this.playCardAudio(audioInfo, index, targetView)
            })
            view?.setUpSwipeLayout(this.cardAdapter)
            this.loadSettings()
            // byUser is true, so the loading indicator shows and the first page refreshes the
            // screen.
            this.fetchCards(true)
        }
    }

    fun startAnonymousCall() {
        val contain = PermissionUtils.checkPermissions(view?.context, "android.permission.RECORD_AUDIO")
        // Without microphone access the call is not started; onPermissionGranted calls this method
        // again with code 2307.
        if (!contain) {
            // 2307 is matched in onPermissionGranted, which tries again after the grant.
            view?.requestPermissions(arrayOf("android.permission.RECORD_AUDIO"), 2307)
            return
        }
        // If not connected, it starts connecting and shows a toast, and the user must tap again
        // once connected.
        if (!CountdownTimer.LocalDataManager.isConnected()) {
            CountdownTimer.LocalDataManager.connect()
            view?.showToast(R.string.anonycall_limit)
            return
        }
        view?.startActivity(Intent(view?.context, AnonycallDispatchActivity::class.java))
    }

    fun showDiscoveryGuide() {
        // 2 is the value onCardSwiped sets when the feed guide is due; any other value opens the
        // profile guide.
        if (AppState.activeCount == 2) {
            view?.showFeedGuide(settings?.content)
        } else {
            view?.showProfileGuide()
        }
    }

    fun openWebPage() {
        val intent = Intent(ObveniaApp.getInstance(), WebViewActivity::class.java)
        intent.putExtra("url", WebUrlConfig.alternativeQaUrl)
        view?.startActivity(intent)
    }

    fun openProfileUpdate() {
        view?.startActivity(Intent(view?.context, UpdateProfileActivity::class.java))
    }

    fun reportExploreStats() {
        // Nothing is tracked if there were no swipes since the last report.
        if (likeCount == 0 && dislikeNum == 0) {
            return
        }
        val jSONObject = JSONObject()
        jSONObject.put("like_num", likeCount)
        jSONObject.put("dislike_num", dislikeNum)
        SensorsDataAPI.sharedInstance(ObveniaApp.getInstance()).track("explore", jSONObject)
        // Resetting after each report means each swipe is counted once.
        likeCount = 0
        dislikeNum = 0
    }

    private fun trackDealHello(id: Int) {
        val jSONObject = JSONObject()
        jSONObject.put("clickee_id", id)
        jSONObject.put("source", "explore")
        jSONObject.put("operation", "like")
        SensorsDataAPI.sharedInstance(ObveniaApp.getInstance()).track("dealHelloRequest", jSONObject)
    }

    fun stopAudio() {
        audioPlayer.stop()
        // Removing message 1 stops the countdown ticks; the label goes back to the full length,
        // such as 15".
        countdownHandler.removeMessages(1)
        cardView?.stopCountdown("${audioLength}\"")
        cardView = null
        playingIndex = -1
        audioLength = 0
    }

    /**
     * Same steps as onLikeButtonClicked: prefetch check, guide check, stop the clip, then follow;
     * the argument is used as an index into cards.
     */
    override fun onCardLiked(direction: Int) {
        likeCount++
        loadMoreIfNeeded()
        onCardSwiped()
        if (audioPlayer.isPlaying) {
            stopAudio()
        }
        likeCard(direction)
    }

    override fun onLikeButtonClicked(direction: Int) {
        likeCount++
        loadMoreIfNeeded()
        onCardSwiped()
        if (audioPlayer.isPlaying) {
            stopAudio()
        }
        likeCard(direction)
    }

    override fun onFeedGuideClosed() {
        // Stored per user, so the guide stays hidden after restarts for this account.
        show = false
        AppState.activeCount = 0
        PreferenceStore.putBoolean(view?.context, userId, "explore_show_feed_guide", false)
        view?.hideFeedGuide()
    }

    override fun onShowPendingGuide() {
        // Shows again whichever prompt is pending: the 40303 message for 1, or the feed guide for
        // 2.
        if (AppState.activeCount == 1) {
            view?.showError(alertMessage)
        } else if (AppState.activeCount == 2) {
            view?.showFeedGuide(settings?.content)
        }
    }

    /**
     * byUser true means a visible load (indicator, errors shown); false is a silent prefetch,
     * which only touches the screen while isNeedFresh is set.
     */
    fun fetchCards(byUser: Boolean) {
        if (this.loading) {
            return
        }
        ApiManager.apiService.getRecommendUsers()
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<DiscoveryCardList>() {
                    override fun onComplete() {
                        loading = false
                    }

                    override fun onSubscribe(c1: Disposable) {
                        compositeDisposable.add(c1)
                        fetchDisposable = c1
                        // Setting loading here, at subscription, makes a second call return early
                        // while this request is in flight.
                        loading = true
                        if (byUser) {
                            view?.showLoadingMore()
                        }
                    }

                    override fun onSuccess(discoveryCardList: DiscoveryCardList) {
                        hasMore = discoveryCardList.hasMore
                        val list = discoveryCardList.users
                        if (!list.isNullOrEmpty()) {
                            cards.addAll(list)
                            // A background prefetch only appends, while a user load or a pending
                            // refresh also redraws the stack.
                            if (byUser || isNeedFresh) {
                                view?.hideLoading()
                                view?.refreshCards()
                                cardAdapter?.notifyDataSetChanged()
                            }
                            isNeedFresh = false
                        } else if (hasMore && byUser) {
                            scheduleRetry()
                        } else {
                            Timber.d("get net page empty, do noting")
                        }
                    }

                    override fun onError(error: PwError) {
                        loading = false
                        // Code 40005 is treated as the end of the data, so hasMore turns false and
                        // no more prefetches run.
                        if (error.code == 40005) {
                            hasMore = false
                            if (byUser || isNeedFresh) {
                                view?.hideLoading()
                                view?.showEmptyCards()
                            }
                        } else if (byUser || isNeedFresh) {
                            view?.hideLoading()
                            view?.showLoadError()
                        }
                    }
                })
    }

    fun onCardSwiped() {
        count++
        if (show && settings != null && settings!!.feedGuideSwitch && count >= 5) {
            AppState.activeCount = 2
            view?.showFeedGuide(settings?.content)
        }
    }

    fun requestLocationPermission() {
        current = PreferenceStore.getLong(ObveniaApp.getInstance(), "current_time", 0L)
        // Integer days: 4.9 days since the stamp gives 4, so no prompt; 5 days or more asks again.
        // The stamp is saved before the check, so the prompt comes at most once per window.
        if (current == 0L || (System.currentTimeMillis() - current) / (1000 * 60 * 60 * 24) > 4) {
            PreferenceStore.putLong(ObveniaApp.getInstance(), "current_time", System.currentTimeMillis())
            val contain = PermissionUtils.checkPermissions(view?.context, "android.permission.ACCESS_FINE_LOCATION")
            if (!contain) {
                view?.requestPermissions(arrayOf("android.permission.ACCESS_FINE_LOCATION"), 2308)
            }
        }
    }

    fun loadMoreIfNeeded() {
        if (!hasMore) {
            Timber.d("no more data, do nothing")
        } else if (loading) {
            Timber.d("is loading, do nothing")
        } else {
            val remain: Int = 6
            // With 20 cards, top index 14 meets 20 - 6 and triggers a silent fetch; with no
            // adapter the index counts as 0, so it fetches once 6 or fewer cards are loaded.
            if ((cardAdapter?.getTopIndex() ?: 0) >= cards.size - remain) {
                Timber.d("remain is ${remain}, load more data for prepare")
                fetchCards(false)
            }
        }
    }

    private fun scheduleRetry() {
        // Only one retry is made: retryCount 0 schedules it, the retry sets it to 1, and a second
        // empty page shows the load error.
        if (this.retryCount >= 1) {
            view?.hideLoading()
            view?.showLoadError()
            return
        }
        // The retry is a 10-second timer on the main thread, tracked through addDisposable.
        val c1 = Observable.timer(10L, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    this.retryCount++
                    fetchCards(true)
                }
        addDisposable(c1)
    }

    private fun likeCard(direc: Int) {
        // Guards against an index beyond the loaded cards; a missing user or user id 0 also skips
        // the follow.
        if (direc >= cards.size) {
            return
        }
        val user = cards[direc].user ?: return
        if (user.userId == 0) {
            return
        }
        val requestParams = RequestParams.create()
        requestParams.put("source", "二选一")
        ApiManager.apiService.followUser(user.userId, requestParams.buildBody())
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<RelationshipResult>() {
                    override fun onSubscribe(c1: Disposable) {
                        compositeDisposable.add(c1)
                    }

                    override fun onSuccess(likeUserModel: RelationshipResult) {
                        // A FRIEND relation means a mutual like, so the match dialog opens;
                        // FOLLOWEE means a one-way follow, which is only tracked.
                        if (likeUserModel.relationship == UserRelationship.FRIEND.value) {
                            view?.showMatchDialog(greeting, user.avatar, user.userId, user.name)
                            trackDealHello(user.userId)
                        } else if (likeUserModel.relationship == UserRelationship.FOLLOWEE.value) {
                            trackSayHello(user.userId)
                        }
                    }

                    override fun onError(error: PwError) {
                        if (error.code == 40303) {
                            // Setting activeCount to 1 makes later voice mode taps and
                            // onShowPendingGuide show this message again.
                            AppState.activeCount = 1
                            alertMessage = error.msg
                            view?.showError(alertMessage)
                        }
                    }
                })
    }

    override fun onCardDisliked(p0: Int) {
        // The clip is stopped before the prefetch and guide checks, unlike the like path, which
        // stops it after them.
        dislikeNum++
        if (audioPlayer.isPlaying) {
            stopAudio()
        }
        loadMoreIfNeeded()
        onCardSwiped()
    }

    private fun trackSayHello(id: Int) {
        val jSONObject = JSONObject()
        jSONObject.put("clickee_id", id)
        jSONObject.put("source", "explore")
        jSONObject.put("position_order_num", -1)
        jSONObject.put("greeting_type", "62b")
        jSONObject.put("greeting_text", "")
        jSONObject.put("is_default_greeting", false)
        jSONObject.put("greeting_duration", 0)
        jSONObject.put("has_recognition", false)
        jSONObject.put("recognition_type", "")
        jSONObject.put("recognition_text", "")
        SensorsDataAPI.sharedInstance(ObveniaApp.getInstance()).track("sayHello", jSONObject)
    }

    private fun showVoiceMode(show: Boolean) {
        // A pending error or guide takes priority over switching voice mode; only when neither is
        // pending does showLoading get the flag.
        when (AppState.activeCount) {
            1 -> {
                view?.showError(alertMessage)
            }
            2 -> {
                view?.showFeedGuide(settings?.content)
            }
            else -> {
                view?.showLoading(show, true)
            }
        }
    }

    override fun onCardsEmpty() {
        // Marks that the next page must redraw; shows loading if a fetch with more data is in
        // flight, or else the empty state.
        isNeedFresh = true
        if (hasMore && loading) {
            view?.showLoadingMore()
        } else {
            view?.showEmptyCards()
        }
    }

    fun selectCard(position: Int, show: Boolean) {
        // Position and flag are stored before the bounds check, so they change even when no
        // profile opens.
        currentPosition = position
        cardPlaying = show
        if (position >= cards.size) {
            return
        }
        val user = cards[position].user ?: return
        if (user.userId == 0) {
            return
        }
        val track = ProfileAccessTracker.withFragment(fragmentView)
        track.setTuid(user.userId)
        track.setGreetingSource("二选一")
        // This request code is matched in onActivityResultRelation to react to a follow made on
        // the profile.
        track.setRequestCode(ProfileAccessTracker.firstRequestCode)
        track.setFrom("explore")
        track.launchFromFragment()
    }

    private fun downloadAndPlay(url: String) {
        // The cache file name comes from the URL, so a clip that was fully downloaded before, with
        // non-zero size, plays without a new download.
        val destFile = File(StorageUtils.getAudioDir(), FileNames.toFileName(url))
        if (destFile.exists() && destFile.length() > 0) {
            startPlayback(destFile.absolutePath)
            return
        }
        this.cardView?.showLoading()
        FileDownloader.downloadToFile(url, destFile)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<String> {
                    override fun onSubscribe(c1: Disposable) {
                        mDisposables.add(c1)
                    }

                    override fun onNext(filePath: String) {
                        startPlayback(filePath)
                    }

                    override fun onComplete() {
                    }

                    override fun onError(th: Throwable) {
                        // On a failed download the card is reset and no index is marked as
                        // playing, so the next tap starts over.
                        cardView?.resetCard()
                        playingIndex = -1
                        view?.showToast("下载失败")
                    }
                })
    }

    private fun startPlayback(filePath: String) {
        this.audioPlayer.play(filePath, false)
        // Listeners are set after play; the countdown starts from audioLength when the player is
        // prepared.
        this.audioPlayer.setOnPreparedListener {
            cardView?.startPlaying()
            seconds = audioLength
            countdownHandler.sendEmptyMessage(1)
        }
        this.audioPlayer.setOnCompletionListener {
            // Completion and error do the same cleanup as stopAudio, apart from stopping the
            // player.
            countdownHandler.removeMessages(1)
            cardView?.stopCountdown("${audioLength}\"")
            cardView = null
            playingIndex = -1
            audioLength = 0
        }
        this.audioPlayer.setOnErrorListener { _, _, _ ->
            countdownHandler.removeMessages(1)
            cardView?.stopCountdown("${audioLength}\"")
            cardView = null
            playingIndex = -1
            audioLength = 0
            true
        }
    }

    @SuppressLint("HandlerLeak")
    val countdownHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (seconds <= 0) {
                return
            }
            seconds--
            cardView?.updateCountdown("${seconds}\"")
            sendEmptyMessageDelayed(1, 1000)
        }
    }

    private fun checkAudioUrl(audioUrl: String?): Boolean {
        // An empty URL shows a toast; otherwise playback still depends on CallState.canPlayAudio.
        if (audioUrl.isNullOrEmpty()) {
            view?.showToast("音频链接不存在")
            return false
        }
        return CallState.canPlayAudio()
    }

    private fun trackListenVoice(feeId: String?, length: Int) {
        val jSONObject = JSONObject()
        jSONObject.put("feed_id", feeId ?: "")
        jSONObject.put("source", "explore")
        jSONObject.put("voice_duration", length)
        SensorsDataAPI.sharedInstance(ObveniaApp.getInstance()).track("listenFeedVoice", jSONObject)
    }

    fun onActivityResultRelation(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an OK result from the profile opened by selectCard is handled, and the relation
        // extra defaults to -1.
        if (requestCode == ProfileAccessTracker.firstRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            val relation = data.getIntExtra("relation", -1)
            if (relation == UserRelationship.FRIEND.value) {
                if (currentPosition >= cards.size) {
                    return
                }
                val user = cards[currentPosition].user ?: return
                // Emits 0 after one second and 1 after two: first showLoading, then the match
                // dialog for the card that was opened.
                val c1 = Observable.interval(1L, TimeUnit.SECONDS)
                        .take(2L)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            if (it == 0L) {
                                view?.showLoading(cardPlaying, false)
                            } else if (it == 1L) {
                                view?.showMatchDialog(greeting, user.avatar, user.userId, user.name)
                            }
                        }
                compositeDisposable.add(c1)
            } else if (relation == UserRelationship.FOLLOWEE.value) {
                val c1 = Observable.timer(1L, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            view?.showLoading(cardPlaying, false)
                        }
                compositeDisposable.add(c1)
            }
        }
    }

    fun playCardAudio(audioInfo: DiscoveryCard.AudioInfo, index: Int, targetView: SwipeCardView) {
        // Tapping the clip that is playing stops it; tapping another card stops the current clip
        // first, then starts the new one.
        if (playingIndex == index) {
            if (audioPlayer.isPlaying) {
                stopAudio()
            }
            return
        }
        if (audioPlayer.isPlaying) {
            stopAudio()
        }
        if (!checkAudioUrl(audioInfo.url)) {
            return
        }
        cardView = targetView
        playingIndex = index
        audioLength = audioInfo.length
        // The URL was checked as non-empty just above, so orEmpty does not change it here.
        downloadAndPlay(audioInfo.url.orEmpty())
        trackListenVoice(audioInfo.feedId, audioInfo.length)
    }

    fun loadSettings() {
        ApiManager.apiService.getDiscoverySettings()
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : Observer<DiscoverySettings> {
                    override fun onSubscribe(c1: Disposable) {
                        compositeDisposable.add(c1)
                    }

                    // On error the settings keep their last value, or stay null if none has
                    // arrived.
                    override fun onNext(data: DiscoverySettings) {
                        settings = data
                    }

                    override fun onComplete() {
                    }

                    override fun onError(th: Throwable) {
                    }
                })
    }

    private fun openLiveRoom(roomId: String?) {
        // An empty room id makes no request; entering the room also needs the view's activity when
        // the reply arrives.
        if (roomId.isNullOrEmpty()) {
            return
        }
        ApiManager.apiService.getLiveInfo(roomId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<LiveInfo>() {
                    override fun onSubscribe(c1: Disposable) {
                        compositeDisposable.add(c1)
                    }

                    override fun onSuccess(liveInfo: LiveInfo) {
                        val activity = view?.activity ?: return
                        LiveRoomManager.withLiveInfo(liveInfo).enterRoom(activity)
                    }
                })
    }

    fun release() {
        if (audioPlayer.isPlaying) {
            stopAudio()
        }
        // Only download subscriptions are cleared here; the counters are reported and reset.
        mDisposables.clear()
        reportExploreStats()
    }

    override fun onPermissionGranted(requestCode: Int) {
        // 2307 is the microphone request from startAnonymousCall, so the call is tried again once
        // permission is granted.
        if (requestCode == 2307) {
            startAnonymousCall()
        }
    }
}
