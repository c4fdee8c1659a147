/*
 * Drives the nearby-live list screen by paging live briefs from the API into a shared adapter and
 * opening a room when an item is tapped. setupView starts the first refresh, and later
 * loadLives(false) calls continue from the cursor that the last successful response left behind.
 * renderLives keeps the liveInfos map in step with the adapter, so load-more pages skip ids
 * already shown. Network calls deliver results on the main thread, and each subscription is added
 * to the presenter's disposables.
 */
package app.live.presenter

import android.Manifest
import app.call.common.AppState
import app.download.PermissionUtils
import app.download.PreferenceStore
import app.imageurl.BasePresenter
import app.live.index.LiveBriefListAdapter2
import app.live.room.LiveRoomManager
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import io.reactivex.rxjava3.disposables.Disposable
import app.network.NetworkUtils
import app.rx.RxBus
import app.rx.SchedulerProvider
import live.dialog.NearbyLiveFragment
import me.zennerel.model.data.live.LiveInfo
import me.zennerel.model.data.live.LiveInfoBrief
import me.zennerel.model.data.live.LiveList
import me.zennerel.model.event.FeedbackEvent
import me.zennerel.model.exception.PwError

class LiveListPresenter2(view: NearbyLiveFragment) : BasePresenter<NearbyLiveFragment>(view) {
    /**
     * The fragment must already be attached to an activity when the presenter is built, or this
     * non-null assertion throws. Item taps pass the room id and list position to enterLive.
     */
    val adapter = LiveBriefListAdapter2(view.activity!!) { roomId: String, index: Int ->
        enterLive(roomId, index)
    }
    
    private var cursor = 0
    private var refreshSeq = 0
    private var lastCheckTime = 0L
    /**
     * Keys are the briefs' liveIds and are used only to drop duplicates across pages. Keys may be
     * null, so at most one null-id brief survives a load-more.
     */
    private var liveInfos = mutableMapOf<String?, LiveInfoBrief>()
    
    init{
        observeUserId {
            refreshSeq = it
        }
    }

    /**
     * 请求定位权限
     */
    fun requestLocationPermission() {
        lastCheckTime = PreferenceStore.getLong(AppState.context ,"current_time", 0L)
        // Elapsed milliseconds are divided into whole days. For example, 4.9 days gives 4 and no
        // prompt, while 5 days gives 5 and a prompt.
        if (lastCheckTime == 0L || (System.currentTimeMillis() - lastCheckTime) / 86400000 > 4) {
            // The timestamp is saved before the permission check, so the waiting window restarts
            // even when the permission is already granted.
            PreferenceStore.putLong(AppState.context ,"current_time", System.currentTimeMillis())
            if (!PermissionUtils.checkPermissions(view?.context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                view?.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 2308)
            }
        }
    }

    /**
     * 设置视图
     */
    fun setupView() {
        view?.setUpView(adapter)
        view?.startRefreshing()
        loadLives(true)
    }

    /**
     * 发送反馈事件
     */
    fun postFeedbackEvent() {
        RxBus.getDefault().post(FeedbackEvent())
    }

    /**
     * 进入房间
     */
    fun enterLive(roomId: String, index: Int) {
        // Fetches the full LiveInfo first, then enters the room tagged "nearby" with the tapped
        // index as its order number.
        ApiManager.apiService
                .getLiveInfo(roomId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<LiveInfo>() {
                    override fun onSubscribe(disposable: Disposable) {
                        disposables.add(disposable)
                    }

                    override fun onSuccess(liveInfo: LiveInfo) {
                        // If the view or its activity is gone when the result arrives, nothing
                        // happens.
                        view?.let {v->
                            v.activity?.run {
                                LiveRoomManager
                                        .withLiveInfo(liveInfo)
                                        .withLivePosition("nearby")
                                        .withPositionOrderNum(index)
                                        .enterRoom(this)
                            }
                        }
                    }

                    override fun errorMessage(): String {
                        return "进入房间失败"
                    }
                })
    }

    /**
     * 加载直播数据
     */
    fun loadLives(refresh: Boolean) {
        // When offline, the error view appears only on a refresh with an empty list, so items
        // already shown stay visible.
        if (!NetworkUtils.isConnected(view?.context)) {
            view?.stopRefreshing()
            if (refresh && adapter.itemCount == 0) {
                view?.showNetworkError()
            }
            return
        }
        // A refresh restarts paging at 0. Load-more reuses the end value from the previous
        // successful page.
        if (refresh) {
            cursor = 0
        }
        ApiManager.apiService
                .getNearbyLives(cursor)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<LiveList>() {
                    override fun onSubscribe(disposable: Disposable) {
                        disposables.add(disposable)
                    }

                    override fun onSuccess(liveList: LiveList) {
                        view?.stopRefreshing()
                        // On failure, cursor is left unchanged, so the next load-more asks for the
                        // same page again.
                        cursor = liveList.end
                        adapter.loading = liveList.hasMore
                        renderLives(refresh, liveList.lives)
                    }

                    override fun onFailure(error: PwError) {
                        view?.stopRefreshing()
                        if (refresh && adapter.itemCount == 0) {
                            view?.showNetworkError()
                        }
                    }
                })
    }

    /**
     * 呈现直播数据
     */
    private fun renderLives(refresh: Boolean, lives: List<LiveInfoBrief>?) {
        if (refresh) {
            adapter.clear()
            liveInfos.clear()
            // A null list and an empty list both show the empty view.
            if (lives == null || lives.isEmpty()) {
                view?.showEmptyView()
            } else {
                view?.hideEmptyView()
                // On refresh, every brief is appended, including duplicates within the page. The
                // map keeps only the last brief for each id.
                for (liveInfo in lives) {
                    val liveId = liveInfo.liveId
                    liveInfos.put(liveId, liveInfo)
                }
                adapter.appendBriefs(lives)
            }
        } else {
            if (lives != null && lives.isNotEmpty()) {
                val newLives = ArrayList<LiveInfoBrief>()
                for (liveInfo in lives) {
                    // For example, if earlier pages held ids A and B and this page returns B and
                    // C, only C is appended.
                    if (!liveInfos.containsKey(liveInfo.liveId)) {
                        liveInfos.put(liveInfo.liveId, liveInfo)
                        newLives.add(liveInfo)
                    }
                }
                adapter.appendBriefs(newLives)
            }
        }
    }
}
