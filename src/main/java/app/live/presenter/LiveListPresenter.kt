/*
 * Presents one paged list of live rooms inside CoupleListFragment, reading from one of two
 * endpoints chosen by the fragment's liveType. loadInitial attaches the adapter and requests the
 * first page; loadLives then pages by passing each response's end offset as the next start, while
 * briefsById stops later pages from repeating rooms already shown. Tapping a room fetches its full
 * info and enters it through LiveRoomManager, tagged with the list it came from.
 */
package app.live.presenter

import app.rx.RxBus
import app.rx.SchedulerProvider
import app.imageurl.BasePresenter
import live.dialog.CoupleListFragment
import app.live.index.LiveBriefListAdapter
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.observer.ResultObserver
import app.live.room.LiveRoomManager
import app.network.NetworkUtils
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.model.data.live.LiveInfo
import me.zennerel.model.data.live.LiveInfoBrief
import me.zennerel.model.data.live.LiveList
import me.zennerel.model.event.FeedbackEvent
import me.zennerel.model.exception.PwError

class LiveListPresenter(fragment: CoupleListFragment) : BasePresenter<CoupleListFragment>(fragment) {

    private var nextStart = 0
    private var selectedIndex = 0
    /**
     * Ids of lives already shown; the key type is nullable, so a null liveId is stored and matched
     * like any other key.
     */
    private var briefsById: MutableMap<String?, LiveInfoBrief> = mutableMapOf()

    /**
     * Construction throws if the fragment has no activity, so the presenter can only be created
     * once the fragment is attached.
     */
    val adapter = LiveBriefListAdapter(
            fragment.activity ?: throw KotlinNullPointerException(), { liveId, position ->
        joinLive(liveId, position)
    })

    init {
        this.observeUserId { selectedIndex = it }
    }

    private fun fetchLives(start: Int): Observable<LiveList> {
        // liveType 3 reads the main-label list with a fixed mainId of 6; any other type uses the
        // fresh-recommend endpoint with the same start offset.
        return if (view?.liveType == 3) {
            val param = HashMap<String, Int>()
            param["isMain"] = 1
            param["mainId"] = 6
            param["start"] = start
            ApiManager.apiService.getLives(param)
        } else {
            ApiManager.apiService.getFreshRecommendLives(start)
        }
    }

    fun loadInitial() {
        view?.setUpAdapter(adapter)
        view?.startRefreshing()
        loadLives(true)
    }

    fun sendFeedback() {
        RxBus.getDefault().post(FeedbackEvent())
    }

    fun joinLive(liveId: String, position: Int) {
        ApiManager.apiService.getLiveInfo(liveId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<LiveInfo>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(liveInfo: LiveInfo) {
                        // No room is entered if the fragment has lost its activity by the time the
                        // info arrives.
                        view?.activity?.let {
                            LiveRoomManager
                                    .withLiveInfo(liveInfo)
                                    .withLivePosition(if (view?.liveType == 3) "amusement" else "newer")
                                    .withPositionOrderNum(position)
                                    .enterRoom(it)
                        }
                    }

                    override fun errorMessage(): String {
                        return "进入房间失败"
                    }
                })
    }

    fun loadLives(refreshing: Boolean) {
        val isConnected = NetworkUtils.isConnected(view?.context)
        if (!isConnected) {
            // 网络不可用的处理
            view?.stopRefreshing()
            // The error view appears only when a refresh finds the list empty; a failed later page
            // leaves shown items alone.
            if (refreshing && adapter.itemCount == 0) {
                view?.showNetworkError()
            }
        } else {
            if (refreshing) {
                nextStart = 0
            }
            fetchLives(nextStart)
                    .compose(SchedulerProvider.ioToMain())
                    .subscribe(object : ResultObserver<LiveList>() {
                        override fun onSubscribe(d: Disposable) {
                            disposables.add(d)
                        }

                        override fun onSuccess(t: LiveList) {
                            view?.stopRefreshing()
                            // The response's end becomes the start of the next page request.
                            nextStart = t.end
                            adapter.loadingMore = t.hasMore
                            showLives(refreshing, t.lives)
                        }

                        override fun onError(error: PwError) {
                            view?.stopRefreshing()
                            if (refreshing && adapter.itemCount == 0) {
                                view?.showNetworkError()
                            }
                        }
                    })
        }
    }

    /**
     * reset replaces the list and shows the empty view when nothing came back; otherwise only
     * lives whose id is not yet in briefsById are appended and recorded.
     */
    private fun showLives(reset: Boolean, lives: List<LiveInfoBrief>?) {
        if (reset) {
            adapter.clear()
            briefsById.clear()
            if (lives == null || lives.isEmpty()) {
                view?.showEmptyView()
            } else {
                view?.hideEmptyView()
                lives.forEach { briefsById[it.liveId] = it }
                this.adapter.appendLives(lives)
            }
        } else {
            if (lives != null && lives.isNotEmpty()) {
                this.adapter.appendLives(lives.filter {
                    if (briefsById.containsKey(it.liveId)) {
                        false
                    } else {
                        briefsById[it.liveId] = it
                        true
                    }
                })
            }
        }
    }
}
