/*
 * Drives a live-stream index screen and a flow for starting a lark team. Pages of the index come
 * from getLiveIndex, keyed by a cursor, and are bound into LiveIndexAdapter. Clicks on banners,
 * rank owners and labels open web pages, profiles or label pages, or fetch LiveInfo and enter a
 * room through LiveRoomManager. The lark flow runs in this order: audio permission, then guard
 * checks, then the createLarkTeam API, then creation of an IM group, then an owner change, and
 * only then the lark page opens. Every request's Disposable goes into the inherited disposables.
 */
package app.live.presenter

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.URLUtil
import app.imageurl.BasePresenter
import app.service.ServiceRegistry
import app.util.orDefault
import app.call.common.CallState
import app.call.common.ChannelUtil
import app.call.common.UserSession
import app.download.PermissionUtils
import app.download.PreferenceStore
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.observer.ResultObserver
import app.net.sign.RequestParams
import app.network.NetworkUtils
import app.profile.ProfileAccessTracker
import app.live.room.LiveRoomManager
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.timer.CountdownTimer
import app.live.core.StringIds
import live.dialog.RecommendLiveFragment
import app.live.index.LiveIndexAdapter
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMGroupAddOpt
import com.tencent.imsdk.TIMGroupManager
import com.tencent.imsdk.TIMGroupMemberInfo
import com.tencent.imsdk.TIMValueCallBack
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.live.activity.LiveBillboardActivity
import me.zennerel.live.activity.LiveLabelActivity
import me.zennerel.model.data.lark.LarkTeam
import me.zennerel.model.data.lark.LarkTeamMember
import me.zennerel.model.data.live.LiveAds
import me.zennerel.model.data.live.LiveIndexList
import me.zennerel.model.data.live.LiveInfo
import me.zennerel.model.data.live.LiveInfoBrief
import me.zennerel.model.data.live.LiveRankOwner
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.event.FeedbackEvent
import me.zennerel.model.exception.PwError
import org.json.JSONObject
import io.reactivex.rxjava3.disposables.Disposable
import timber.log.Timber

/**
 * Keeps the paging cursor and the latest user between calls. View calls go through attachedView(),
 * so each one is skipped whenever it returns null.
 */
class LiveIndexPresenter(fragment: RecommendLiveFragment) : BasePresenter<RecommendLiveFragment>(fragment) {
    /**
     * Kept as a direct fragment reference because ProfileAccessTracker.withFragment needs the
     * fragment itself, not the nullable attachedView().
     */
    private val view = fragment
    /**
     * Offset sent to getLiveIndex. It is reset to 0 on a refresh and replaced by the response's
     * end after each successful page, so a load-more continues from there.
     */
    private var cursor = 0
    val adapter: LiveIndexAdapter
    /**
     * Filled by observeUser and read in createLarkGroup to build the creator's member entry, which
     * falls back to defaults while it is still null.
     */
    private var user: PWUser? = null

    init {
        // The adapter needs a context when it is built, so construction throws at once if no view
        // is attached.
        adapter = LiveIndexAdapter(attachedView()?.context ?: throw NullPointerException(), this)
        observeUser {
            user = it
        }
    }

    override fun onPermissionResult(requestCode: Int) {
        // 2307 is the request code passed in enterWithAudioPermission
        if (requestCode == 2307) {
            fetchLarkTeam()
        }
    }

    /**
     * Only calls the adapter's disposeTimer. No list data is reloaded.
     */
    fun refreshList() {
        adapter.disposeTimer()
    }

    /**
     * Only calls adapter.refreshLoadMoreItem. Nothing is fetched.
     */
    fun releaseList() {
        adapter.refreshLoadMoreItem()
    }

    /**
     * The adapter is attached and the spinner shown before the request. loadLiveList(true) then
     * resets the cursor and stops the spinner on both success and failure.
     */
    fun loadFirstPage() {
        attachedView()?.setUpAdapter(adapter)
        attachedView()?.startRefreshing()
        loadLiveList(true)
    }

    fun sendFeedback() {
        RxBus.getDefault().post(FeedbackEvent())
    }

    /**
     * Guards run in order: an active call, then the LocalDataManager connection, then general
     * network. A failed connection check starts a reconnect, but this attempt still aborts. Only
     * when every guard passes is the team created on the server.
     */
    fun fetchLarkTeam() {
        if (!CallState.isNotInCall()) {
            attachedView()?.showToast("正在通话中，不可进入")
            return
        }
        if (!CountdownTimer.LocalDataManager.isConnected()) {
            CountdownTimer.LocalDataManager.connect()
            attachedView()?.showToast("网络连接失败，请稍后再试！")
            return
        }
        if (!NetworkUtils.isNetworkAvailable(attachedView()?.context)) {
            attachedView()?.showToast(StringIds.err_http_req)
            return
        }
        ApiManager.getApiService().createLarkTeam()
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<LarkTeam>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        // Loading appears as the request starts and stays up on success until
                        // createLarkGroup reaches one of its outcomes.
                        attachedView()?.showLoading()
                    }

                    override fun onSuccess(t: LarkTeam) {
                        // Loading is not dismissed here. Each success or error callback inside
                        // createLarkGroup dismisses it.
                        createLarkGroup(t)
                    }

                    override fun onFailure(error: PwError) {
                        attachedView()?.dismissLoading()
                    }
                })
    }


    /**
     * Entry point of the lark flow. If RECORD_AUDIO is already granted it proceeds directly.
     * Otherwise it asks with code 2307, and onPermissionResult picks up from there.
     */
    fun enterWithAudioPermission() {
        if (!PermissionUtils.checkPermissions(attachedView()?.context, *arrayOf("android.permission.RECORD_AUDIO"))) {
            attachedView()?.requestPermissions(arrayOf("android.permission.RECORD_AUDIO"), 2307)
        } else {
            fetchLarkTeam()
        }
    }

    fun openBillboard() {
        attachedView()?.run {
            val intent = Intent(context, LiveBillboardActivity::class.java)
            startActivity(intent)
        }

    }

    /**
     * refresh=true replaces all content: the cursor goes to 0 and bindLiveIndex runs.
     * refresh=false appends lives from the current cursor. Without network the spinner stops, and
     * the error view appears only when the adapter is empty, so existing items stay visible.
     */
    fun loadLiveList(refresh: Boolean) {
        if (!NetworkUtils.isNetworkAvailable(attachedView()?.context)) {
            attachedView()?.stopRefreshing()
            if (adapter.getItemCount() == 0) {
                attachedView()?.showNetworkError()
            }
            return
        }
        if (refresh) {
            cursor = 0
        }
        ApiManager.getApiService()
                .getLiveIndex(cursor)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<LiveIndexList>() {

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(t: LiveIndexList) {
                        attachedView()?.stopRefreshing()
                        // Example: the first page returns end=20, so the next load-more calls
                        // getLiveIndex(20).
                        cursor = t.end
                        // hasMore tells the adapter whether its load-more footer should stay
                        // active.
                        adapter.setLoadingMore(t.hasMore)
                        if (refresh) {
                            bindLiveIndex(t)
                        } else {
                            adapter.appendLives(t.lives, attachedView()?.isLoading)
                        }
                    }

                    override fun onFailure(error: PwError) {
                        attachedView()?.stopRefreshing()
                        // A failed load-more, or a failed refresh over existing items, only stops
                        // the spinner.
                        if (refresh && adapter.getItemCount() == 0) {
                            attachedView()?.showNetworkError()
                        }
                    }
                })
    }

    /**
     * Rebuilds the adapter from a fresh first page. Outside the main channel, only lives decides
     * the empty state and no lark entry is added. In the main channel the page is empty only when
     * ads, rank, labels and lives are all null or empty.
     */
    private fun bindLiveIndex(list: LiveIndexList) {
        // Defaults to true, so the lark entry shows unless "lark_show" has been stored as false.
        val is_show = PreferenceStore.getBoolean(attachedView()?.context, "lark_show", true)
        // Cleared before either branch, so a refresh never keeps items from the previous page.
        adapter.clearData()
        if (!ChannelUtil.isMainChannel()) {
            if (list.lives.isNullOrEmpty()) {
                attachedView()?.showEmptyView()
            } else {
                attachedView()?.hideEmptyView()
            }
            adapter.setIndexList(list, attachedView()?.isLoading)
            return
        }
        val ads = list.ads
        val rank = list.rank
        val labels = list.labels
        val lives = list.lives
        if (ads.isNullOrEmpty() && rank.isNullOrEmpty() && labels.isNullOrEmpty() && lives.isNullOrEmpty()) {
            attachedView()?.showEmptyView()
            return
        }
        attachedView()?.hideEmptyView()


                val lark = list.lark
                // Adds a synthetic LiveInfoBrief flagged isLark to lives. Its topic carries the
                // lark total and its cover carries the lark image.
                if (lark != null && is_show) {
                    val info = LiveInfoBrief()
                    info.isLark = (true)
                    info.topic = (lark.total)
                    info.coverImage = (lark.imageUrl)
                    val list1 = list.lives
                    // An empty list gets the entry at index 0. Otherwise it goes at index 1, right
                    // after the first live: [A, B] becomes [A, lark, B]. A null lives gets
                    // nothing.
                    if (list1 != null && list1.isEmpty()) {
                        list1.add(0, info)
                    } else list1?.add(1, info)
                }



        // The same list object is passed on, so the inserted lark entry is part of what the
        // adapter shows.
        adapter.setIndexList(list, attachedView()?.isLoading)
    }

    /**
     * Reports the click to the server and to SensorsData, then routes on actionType. 1 opens
     * WebViewActivity, 2 opens an ACTION_VIEW intent, 3 enters a room or a profile, and any other
     * value also opens WebViewActivity.
     */
    fun onBannerClick(liveAds: LiveAds) {
        val params = RequestParams.create()
        params.put("userId", UserSession.userId)
        val body = params.buildBody()
        // Fire-and-forget on the io scheduler: success is ignored and errors are only logged, so
        // navigation does not wait for it.
        disposables.add(
                ApiManager.getApiService()
                        .postAdsClick(liveAds.adsId, body)
                        .compose(SchedulerProvider.ioOnly())
                        .subscribe({ }, { Timber.e(it) })
        )

        val json = JSONObject()
        json.put("banner_id", liveAds.adsId.toString())
        json.put("banner_name", liveAds.title)
        SensorsDataAPI.sharedInstance(attachedView()?.context).track("clickBanner", json)
        when (liveAds.actionType) {
            //webview
            1 -> {
                // An empty link ends the click here, after the tracking above has already run.
                if (liveAds.linkUrl.isNullOrEmpty()) return
                attachedView()?.run {
                    context?.apply {
                        val intent = Intent(this, WebViewActivity::class.java)
                        intent.putExtra("url", liveAds.linkUrl)
                        if (!liveAds.title.isNullOrEmpty()) {
                            intent.putExtra("title", liveAds.title)
                        }
                        startActivity(intent)
                    }
                }

            }
            //浏览器
            2 -> {
                if (liveAds.linkUrl.isNullOrEmpty()) return
                // A link that URLUtil.isValidUrl rejects shows a toast and starts no intent.
                if (!URLUtil.isValidUrl(liveAds.linkUrl)) {
                    attachedView()?.showToast("网络链接不可用")
                    return
                }
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                val url1 = Uri.parse(liveAds.linkUrl)
                intent.data = url1
                attachedView()?.startActivity(intent)
            }
            3 -> {
                // liveId takes precedence. userId is used only when liveId is empty, and only if
                // it is positive; otherwise nothing further happens.
                if (!liveAds.liveId.isNullOrEmpty()) {
                    enterRoom(liveAds.liveId, "banner", pageLevel = 0, positionOrderNum = -1)
                } else if (liveAds.userId > 0) {
                    ProfileAccessTracker.withFragment(view).apply {
                        setGreetingSource("榜单")
                        setTuid(liveAds.userId)
                        launchFromFragment()
                    }
                }


            }
            else -> {
                // Unknown action types fall back to the same WebViewActivity launch as type 1,
                // adding the title only when it is present.
                attachedView()?.run {
                    context?.apply {
                        val intent = Intent(this, WebViewActivity::class.java)
                        intent.putExtra("url", liveAds.linkUrl)
                        if (!liveAds.title.isNullOrEmpty()) {
                            intent.putExtra("title", liveAds.title)
                        }
                        startActivity(intent)
                    }
                }

            }
        }
    }

    /**
     * An owner with no liveId opens a profile tagged "rank". Otherwise the room is entered with
     * position "all_server_tab".
     */
    fun onRankOwnerClick(liveRankOwner: LiveRankOwner) {
        if (liveRankOwner.liveId.isNullOrEmpty()) {
            ProfileAccessTracker.withFragment(view).apply {
                setGreetingSource("榜单")
                setTuid(liveRankOwner.userId)
                setFrom("rank")
                launchFromFragment()
            }
        } else
            enterRoom(liveRankOwner.liveId, "all_server_tab", pageLevel = 0, positionOrderNum = -1)
    }

    /**
     * An empty id returns before any request. Otherwise full LiveInfo is fetched and handed to
     * LiveRoomManager along with the click's origin, page level and order number.
     */
    fun enterRoom(liveId: String?, from: String, pageLevel: Int, positionOrderNum: Int) {
        if (liveId.isNullOrEmpty()) return
        ApiManager.getApiService()
                .getLiveInfo(liveId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<LiveInfo>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun errorMessage(): String {
                        // Overrides ApiCallback's default error text for this request only.
                        return "进入房间失败"
                    }

                    override fun onSuccess(liveInfo: LiveInfo) {
                        attachedView()?.apply {
                            // The room opens only if the fragment still has an activity when the
                            // response arrives.
                            activity?.let {

                                LiveRoomManager
                                        .withLiveInfo(liveInfo)
                                        .withLivePosition(from)
                                        .withPageLevel(pageLevel)
                                        .withPositionOrderNum(positionOrderNum)
                                        .enterRoom(it)
                            }
                        }

                    }
                })
    }

    fun openLiveLabel(i: Int, name: String) {
        attachedView()?.run {
            val intent = Intent(context, LiveLabelActivity::class.java)
            // The label id and name reach LiveLabelActivity as the extras mainLabelId and
            // mainLabelName.
            intent.putExtra("mainLabelId", i)
            intent.putExtra("mainLabelName", name)
            startActivity(intent)
        }

    }

    /**
     * Creates a Public IM group whose id and name are the team id, open to anyone, with member "5"
     * preset. After that succeeds, ownership moves to "5", and only then does the lark page open.
     * Each failure dismisses loading and shows a retry toast.
     */
    private fun createLarkGroup(team: LarkTeam) {
        // orDefault keeps a null teamId out of the constructor's name, while groupId below takes
        // the raw value.
        val param = TIMGroupManager.CreateGroupParam("Public", team.teamId.orDefault())
        param.groupId = team.teamId
        param.addOption = TIMGroupAddOpt.TIM_GROUP_ADD_ANY
        val list = java.util.ArrayList<TIMGroupMemberInfo>()
        val info1 = TIMGroupMemberInfo("5")
        info1.role = 300
        list.add(info1)
        // The current user is not in this member list. They reach the lark page separately,
        // through the members bundle.
        param.members = (list)
        TIMGroupManager.getInstance()
                .createGroup(param, object : TIMValueCallBack<String> {
                    override fun onSuccess(s: String) {

                        // This runs inside the creation success callback, so the owner change is
                        // attempted only on a group that was just created.
                        TIMGroupManager.getInstance().modifyGroupOwner(team.teamId.orDefault(), "5", object : TIMCallBack {
                            override fun onSuccess() {
                                attachedView()?.dismissLoading()
                                // If the fragment has lost its activity, loading is dismissed but
                                // no page opens.
                                attachedView()?.activity?.run {
                                    val bundle = Bundle()
                                    bundle.putString("team_id", team.teamId)
                                    bundle.putParcelable("audio_store", team.songLabel)
                                    val member2 = LarkTeamMember()
                                    // The creator falls back to userId 0 and a default name when
                                    // no user has arrived yet. role and gameStatus are both set to
                                    // 1.
                                    member2.userId = this@LiveIndexPresenter.user?.userId ?: 0
                                    member2.name = this@LiveIndexPresenter.user?.name.orDefault()
                                    member2.avatar = this@LiveIndexPresenter.user?.avatar
                                    member2.role = 1
                                    member2.gameStatus = 1
                                    val list1 = ArrayList<LarkTeamMember>()
                                    list1.add(member2)
                                    bundle.putSerializable("members", list1)
                                    // larkService is nullable. When it is absent the call is
                                    // skipped and no page opens.
                                    ServiceRegistry.larkService?.openLarkPage(this, bundle)
                                }

                            }

                            override fun onError(i: Int, s: String?) {
                                Timber.e("lark createGroup code = $i  s = $s")
                                attachedView()?.dismissLoading()
                                attachedView()?.showToast("创建失败，请重试")
                            }
                        })
                    }

                    override fun onError(i: Int, s: String) {
                        // A group creation failure stops before the owner change and handles
                        // loading and the toast the same way that step's failure does.
                        attachedView()?.dismissLoading()
                        attachedView()?.showToast("创建失败，请重试")
                    }
                })
    }
}
