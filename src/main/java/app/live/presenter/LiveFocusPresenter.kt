/*
 * Shows a paged list of live rooms hosted by followed users, with refresh, load-more and entry
 * into a room. The adapter is built at construction with a click callback into `enterRoom`;
 * `initList` attaches it and runs the first refresh. `loadLives` requests the page at `cursor`,
 * reset to 0 on refresh. `applyLiveList` stores the next cursor from `end`, sets `loadingMore`
 * from `hasMore`, and uses `liveInfoMap` to skip lives already shown when a new page is appended.
 */
package app.live.presenter

import app.imageurl.BasePresenter
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.observer.ResultObserver
import app.live.room.LiveRoomManager
import app.rx.SchedulerProvider
import app.network.NetworkUtils
import app.live.index.LiveBriefAdapter
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.live.activity.LiveFocusActivity
import me.zennerel.model.data.live.LiveInfo
import me.zennerel.model.data.live.LiveInfoBrief
import me.zennerel.model.data.live.LiveList
import me.zennerel.model.exception.PwError

class LiveFocusPresenter(activity: LiveFocusActivity) : BasePresenter<LiveFocusActivity>(activity) {
    private var pendingIndex = 0
    private var cursor = 0
    /**
     * Mirrors the adapter's contents by `liveId` for duplicate checks; it is cleared together with
     * the adapter on each refresh, and `LinkedHashMap` keeps insertion order.
     */
    private var liveInfoMap: MutableMap<String?, LiveInfoBrief?> = LinkedHashMap()
    val liveAdapter: LiveBriefAdapter

    init {
        liveAdapter = LiveBriefAdapter(activity) { liveId: String, index: Int ->
            enterRoom(liveId, index)
        }
        observeUserId { position: Int ->
            pendingIndex = position
        }
    }

    fun initList() {
        view?.setUpAdapter(liveAdapter)
        view?.startRefreshing()
        loadLives(true)
    }

    fun loadLives(isRefresh: Boolean) {
        // When offline, the spinner stops, and the error page appears only on a refresh of an
        // empty list, so items already shown stay visible.
        if (!NetworkUtils.isConnected(view)) {
            view?.stopRefreshing()
            if (isRefresh && liveAdapter.itemCount == 0) {
                view?.showNetworkError()
            }
            return
        }
        if (isRefresh) {
            cursor = 0
        }
        ApiManager.apiService.getFollowingLives(cursor)
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : ResultObserver<LiveList>() {
                public override fun onSuccess(liveList: LiveList) {
                    view?.stopRefreshing()
                    applyLiveList(isRefresh, liveList)
                }

                public override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onError(err: PwError) {
                    view?.stopRefreshing()
                    if (isRefresh && liveAdapter.itemCount == 0) {
                        view?.showNetworkError()
                    }
                }
            })
    }

    private fun applyLiveList(isRefresh: Boolean, liveList: LiveList) {
        val lives = liveList.lives
        // The cursor always advances to the server's `end`, including on refresh, so the next
        // load-more continues after this page.
        cursor = liveList.end
        liveAdapter.loadingMore = liveList.hasMore
        if (isRefresh) {
            liveAdapter.clear()
            liveInfoMap.clear()
            // After clearing, a refresh with no lives swaps to the empty view and leaves the map
            // empty.
            if (lives == null || lives.isEmpty()) {
                view?.showEmptyView()
                return
            }
            view?.hideEmptyView()
            for (brief in lives) {
                liveInfoMap[brief.liveId] = brief
            }
            liveAdapter.appendLives(lives)
        } else if (lives != null && !lives.isEmpty()) {
            // Append only the lives that are not listed yet
            val appendList: MutableList<LiveInfoBrief> = ArrayList()
            for (brief in lives) {
                if (!liveInfoMap.containsKey(brief.liveId)) {
                    liveInfoMap[brief.liveId] = brief
                    appendList.add(brief)
                }
            }
            // Example: the shown list is A, B, C and the next page returns C and D; only D is
            // added to the map and appended.
            liveAdapter.appendLives(appendList)
        }
    }

    /**
     * A null or empty id does nothing. Otherwise the room info is fetched and the room is entered
     * with source `inner_space` and the tapped index as its order number.
     */
    fun enterRoom(liveId: String?, index: Int) {
        if (liveId == null || liveId.isEmpty()) {
            return
        }
        ApiManager.apiService.getLiveInfo(liveId)
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : ApiCallback<LiveInfo>() {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onSuccess(liveInfo: LiveInfo) {
                    val manager = LiveRoomManager.withLiveInfo(liveInfo)
                        .withLivePosition("inner_space")
                        .withPositionOrderNum(index)
                    view?.let {
                        manager.enterRoom(it)
                    }
                }

                // Supplies the failure text that `ApiCallback` uses when fetching the room info
                // fails.
                override fun errorMessage(): String {
                    return "进入房间失败"
                }

            })
    }

}
