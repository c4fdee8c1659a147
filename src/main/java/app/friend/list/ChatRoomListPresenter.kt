/*
 * Shows the user's chat rooms as a paged list and lets the user open a room or leave it.
 * initialize hands the adapter to the view and starts a refresh. loadRooms fetches one page, using
 * nextPageStart as the offset, and applyRooms merges that page into the adapter and updates the
 * empty view, roomTotal and the title. Leaving a room goes through showExitDialog and then
 * exitRoom, which removes the room on the server and then locally and decrements roomTotal. Every
 * subscription is added to the inherited disposables.
 */
package app.friend.list

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import app.imageurl.BasePresenter
import app.service.ServiceRegistry
import app.network.NetworkUtils
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.rx.SchedulerProvider
import app.cache.user.ChatRoomCache
import app.buddy.list.adapter.ChatRoomAdapter
import user.relationship.fragment.ClusterListFragment
import me.zennerel.model.data.im.ChatRoomInfo
import me.zennerel.model.data.im.ChatRoomList
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import org.json.JSONObject

class ChatRoomListPresenter(
    fragment: ClusterListFragment
) : BasePresenter<ClusterListFragment>(fragment) {
    private var nextPageStart = 0
    /**
     * The adapter is built while the presenter is being constructed, so the view and its context
     * must already exist or the !! throws; the first callback opens a room and the second asks to
     * leave it.
     */
    private val adapter: ChatRoomAdapter = ChatRoomAdapter(view?.context!!,
            {
                openRoom(it)
            },
            {
                this.showExitDialog(it)
            })
    /**
     * Stays -1 until the first page arrives, then holds the server's total, lowered by one after
     * each successful exit.
     */
    var roomTotal = -1

    fun initialize() {
        view?.setUpView(adapter)
        view?.startRefreshing()
        loadRooms(true)
    }

    private fun showExitDialog(info: ChatRoomInfo) {
        view?.activity?.let {
            AlertDialog.Builder(it)
                .setMessage("退出群组")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", DialogInterface.OnClickListener { _, _ ->
                    exitRoom(info)
                }).create().show()
        }
    }

    private fun exitRoom(info: ChatRoomInfo?) {
        val roomId = info?.roomId
        // A null room or a null or empty roomId sends no request.
        if (info == null || roomId.isNullOrEmpty()) {
            return
        }
        ApiManager.apiService.deleteChatRoomMembers(roomId)
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : ApiCallback<JSONObject>() {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onSuccess(data: JSONObject) {
                    adapter.removeChatRoom(info)
                    // Lowering the count locally keeps the title correct without reloading the
                    // list.
                    roomTotal--
                    view?.updateTitle()
                    if (adapter.itemCount == 0) {
                        view?.showEmptyView()
                    }
                }

                override fun errorMessage(): String = "退出群组失败，请检查网络"
            })
    }

    private fun openRoom(info: ChatRoomInfo) {
        view?.activity?.let {
            // Reuse an existing chat screen instead of stacking a new one
            ServiceRegistry.imService?.openChatWithTag(it, info, Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
    }

    fun loadRooms(isRefresh: Boolean) {
        // With no view attached the check yields null rather than true, so the request still goes
        // out.
        if (view?.let { !NetworkUtils.isConnected(it.context) } == true) {
            view?.stopRefreshing()
            // The error is shown only on a refresh of an empty list, so rows already loaded stay
            // visible.
            if (isRefresh && adapter.itemCount == 0) {
                view?.showNetworkError()
            }
            return
        }
        if (isRefresh) {
            nextPageStart = 0
        }
        val params = HashMap<String, Int>()
        // Later pages send only start and no limit.
        params["start"] = nextPageStart
        // The first page is requested with a larger limit
        if (nextPageStart == 0) {
            params["limit"] = 100
        }
        ApiManager.apiService.getUserChatRooms(params)
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : Observer<ChatRoomList> {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onNext(data: ChatRoomList) {
                    view?.stopRefreshing()
                    // Only the first page is cached
                    if (nextPageStart == 0) {
                        disposables.add(ChatRoomCache.saveChatRooms(data).subscribe())
                    }
                    applyRooms(data, isRefresh)
                }

                override fun onError(e: Throwable) {
                    view?.stopRefreshing()
                    if (isRefresh && adapter.itemCount == 0) {
                        view?.showNetworkError()
                    }
                }

                override fun onComplete() {}
            })
    }

    private fun applyRooms(data: ChatRoomList, isRefresh: Boolean) {
        if (isRefresh) {
            adapter.clear()
        }
        // For example, a refresh that returns null or zero rooms shows the empty view and leaves
        // nextPageStart, hasMore and roomTotal unchanged.
        if (isRefresh && (data.rooms?.size ?: 0) == 0) {
            view?.showEmptyView()
            return
        }
        view?.hideEmptyView()
        // The server's end becomes the start of the next request; for example, end 100 makes the
        // next load send start=100.
        nextPageStart = data.end
        adapter.setData(data.rooms)
        adapter.hasMore = data.hasMore
        if (!data.hasMore) {
            // The last row is rebound so that it can reflect hasMore being false.
            adapter.notifyItemChanged(adapter.itemCount - 1)
        }
        roomTotal = data.roomTotal
        view?.updateTitle()
    }
}
