/*
 * Drives the followees tab. It has the same paging flow as the fans tab: a cursor from each
 * response's end, a first-page limit of 100, a cache write for the first page only, and a total
 * for the tab count. Rows are held in a FavoriteAdapter. Unliking goes through a confirmation
 * dialog and then cancelLike. On success, cancelLike removes the row, decrements the total and
 * posts a RelationshipEvent on RxBus.
 */
package app.friend.list

import androidx.appcompat.app.AlertDialog
import app.imageurl.BasePresenter
import app.call.common.UserSession
import app.cache.user.FolloweeRepository
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.observer.ResultObserver
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.profile.ProfileAccessTracker
import app.network.NetworkUtils
import app.buddy.list.adapter.FavoriteAdapter
import user.relationship.fragment.FolloweeListFragment
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.model.data.user.Contact
import me.zennerel.model.data.user.FolloweeList
import me.zennerel.model.data.user.RelationshipResult
import me.zennerel.model.event.RelationshipEvent
import me.zennerel.model.exception.PwError
import java.util.HashMap

class FolloweeListPresenter(fragment: FolloweeListFragment) : BasePresenter<FolloweeListFragment>(fragment) {

    /**
     * The !! throws if the fragment has no context when the presenter is built.
     */
    private val adapter: FavoriteAdapter = FavoriteAdapter(fragment.context!!, this)
    private var cursor: Int = 0
    /**
     * Stays at -1 until the first non-empty page. Each page overwrites it with the server's total.
     */
    private var total: Int = -1

    companion object

    fun getTotal(): Int {
        return total
    }

    fun setTotal(total: Int) {
        this.total = total
    }

    fun onViewReady() {
        getView()?.setUpView(adapter)
        getView()?.startRefreshing()
        loadFollowees(true)
    }

    fun loadFollowees(refresh: Boolean) {
        val fragment = getView()
        // While offline, no request is made. The network error is shown only for a refresh with an
        // empty list.
        if (fragment != null && !NetworkUtils.isConnected(fragment.context)) {
            fragment.stopRefreshing()
            if (refresh && adapter.getItemCount() == 0) {
                fragment.showNetworkError()
            }
            return
        }
        if (refresh) {
            cursor = 0
        }
        val body: HashMap<String, Int> = HashMap()
        body["start"] = cursor
        // For example, a refresh sends start=0 and limit=100, and later pages send start=<previous
        // end> only.
        if (cursor == 0) {
            body["limit"] = 100
        }
        ApiManager.getApiService()
                .getFollowees(body)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<FolloweeList>() {
                    public override fun onSubscribe(d: Disposable) {
                        getDisposables().add(d)
                    }

                    public override fun onNext(followeeList: FolloweeList) {
                        getView()?.stopRefreshing()
                        // The cursor is still 0 only for the first page, since applyFollowees
                        // moves it afterwards. So only that page is saved to FolloweeRepository.
                        if (cursor == 0) {
                            getDisposables().add(FolloweeRepository.saveFollowees(followeeList).subscribe())
                        }
                        applyFollowees(followeeList, refresh)
                    }

                    public override fun onError(pe: PwError) {
                        getView()?.stopRefreshing()
                        if (refresh && adapter.getItemCount() == 0) {
                            getView()?.showNetworkError()
                        }
                    }
                })
    }

    private fun applyFollowees(data: FolloweeList, isFresh: Boolean) {
        if (isFresh) {
            adapter.clear()
        }
        // A null list counts as empty. The early return leaves cursor and total as they were. A
        // refresh that finds nothing has already cleared the old rows.
        if (isFresh && (data.followees?.size ?: 0) == 0) {
            getView()?.showEmpty()
            return
        } else {
            getView()?.hideEmpty()
        }
        cursor = data.end
        adapter.setData(data.followees)
        adapter.editMode = data.hasMore
        if (!data.hasMore) {
            adapter.notifyItemChanged(adapter.getItemCount() - 1)
        }
        total = data.total
        getView()?.updateTabCount()
    }

    /**
     * Opens the user's profile with secondRequestCode, separate from the fans tab's
     * firstRequestCode.
     */
    public fun openLikeDetail(userId: Int, position: Int) {
        val fragment: FolloweeListFragment? = getView()
        if (fragment != null) {
            val tracker = ProfileAccessTracker.withFragment(fragment)
            tracker.setFrom("FavoriteListActivity")
            tracker.setPosition(position)
            tracker.setTuid(userId)
            tracker.setOrigin("like_list")
            tracker.setRequestCode(ProfileAccessTracker.secondRequestCode)
            tracker.launchFromFragment()
        }
    }

    public fun confirmCancelLike(contact: Contact) {
        getView()?.activity?.let {
            AlertDialog.Builder(it).setMessage("取消喜欢").setNegativeButton("取消", null).setPositiveButton("确定") { _, _ ->
                this@FolloweeListPresenter.cancelLike(contact)
            }.create().show()
        }
    }

    /**
     * When offline, shows a toast and sends nothing. On success it removes the contact's row and
     * refreshes the count, and the posted event carries the relationship returned by the server.
     */
    private fun cancelLike(contact: Contact) {
        val fragment = getView()
        if (fragment != null && !NetworkUtils.isConnected(fragment.context)) {
            fragment.showToast("取消喜欢失败，请检查网络")
            return
        }
        ApiManager.getApiService()
                .deleteFollow(contact.userId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<RelationshipResult>() {
                    public override fun onSubscribe(d: Disposable) {
                        getDisposables().add(d)
                    }

                    public override fun onNext(model: RelationshipResult) {
                        // Removal is by contact rather than by position.
                        adapter.removeFavorite(contact)
                        setTotal(getTotal() - 1)
                        getView()?.updateTabCount()
                        if (adapter.getItemCount() == 0) {
                            getView()?.showEmpty()
                        }
                        val cancelLikeEvent: RelationshipEvent = RelationshipEvent()
                        // The current user's id comes from UserSession.
                        cancelLikeEvent.userId = UserSession.getUserId()
                        cancelLikeEvent.friendId = contact.userId
                        cancelLikeEvent.relationship = model.relationship
                        RxBus.getDefault().post(cancelLikeEvent)
                    }

                    public override fun errorMessage(): String {
                        return "取消喜欢失败，请检查网络"
                    }
                })
    }
}
