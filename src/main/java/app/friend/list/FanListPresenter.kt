/*
 * Drives the fans tab. It pages followers from the API into a FansAdapter, keeps a paging cursor
 * and the server's total for the tab count, and handles the actions on each row. onViewReady does
 * the first refreshing load. Each later page starts from the cursor that applyFollowers stored
 * from the previous response. The row actions (follow back, chat, open profile, remove) call the
 * API or open another screen, then edit the adapter in place. Every subscription is added to the
 * presenter's disposables.
 */
package app.friend.list

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import app.imageurl.BasePresenter
import app.service.ServiceRegistry
import app.call.common.AppState
import app.cache.user.FollowerRepository
import app.im.ImManager
import app.net.api.ApiManager
import app.net.sign.RequestParams
import app.net.callback.ApiCallback
import app.net.observer.ResultObserver
import app.net.observer.JsonObserver
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.profile.ProfileAccessTracker
import app.network.NetworkUtils
import app.buddy.list.adapter.FansAdapter
import user.relationship.fragment.FanListFragment
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.model.data.user.Contact
import me.zennerel.model.data.user.FollowerList
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.data.user.RelationshipResult
import me.zennerel.model.data.user.UserBrief
import me.zennerel.model.data.user.UserRelationship
import me.zennerel.model.event.RelationshipEvent
import me.zennerel.model.exception.PwError
import org.json.JSONObject
import java.util.HashMap

class FanListPresenter(fragment: FanListFragment) : BasePresenter<FanListFragment>(fragment) {

    /**
     * Built from the fragment's context at construction, so the fragment must already have a
     * context or the !! throws. The adapter is given this presenter, so its rows can call back
     * into the methods below.
     */
    private val adapter: FansAdapter = FansAdapter(fragment.context!!, this)
    /**
     * Filled in asynchronously by the callback set up in init. Until it arrives, sayHelloTo falls
     * back to user id 0 and a null name.
     */
    private var currentUser: UserBrief? = null
    /**
     * Start offset for the next page request. It is reset to 0 on refresh and then set to the
     * response's end value by applyFollowers.
     */
    private var cursor: Int = 0
    /**
     * Stays at -1 until the first non-empty page arrives. It is overwritten by each page and
     * decremented locally when a fan leaves the list.
     */
    private var total: Int = -1
    /**
     * Row position of the latest sayHelloTo call, read again when its response arrives. A second
     * call made before the first response returns overwrites it.
     */
    private var pendingPosition: Int = 0

    companion object {}

    init {
        Contact()
        fetchUserBrief { user -> currentUser = user }
    }

    fun getTotal(): Int {
        return total
    }

    /**
     * Fires a markRead request with type 3 and ignores the result. Only the disposable is kept.
     */
    fun loadCounts() {
        val params = RequestParams.create()
        params.put("type", 3)
        ApiManager.apiService
                .markRead(params.buildBody())
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : JsonObserver<JSONObject>() {
                    public override fun onSubscribe(d: Disposable) {
                        getDisposables().add(d)
                    }
                })
    }

    fun onViewReady() {
        getView()?.setUpView(adapter)
        getView()?.startRefreshing()
        loadFollowers(true)
    }

    fun showEmpty() {
        getView()?.showEmpty()
    }

    fun loadFollowers(refresh: Boolean) {
        val fragment = getView()
        // The connectivity check is skipped when there is no view, and the request then goes
        // ahead.
        if (fragment != null && !NetworkUtils.isConnected(fragment.context)) {
            fragment.stopRefreshing()
            // The network error is shown only for a refresh with no rows, so rows already on
            // screen stay visible while offline.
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
        // Only the first page asks for a limit. For example, a refresh sends start=0 and
        // limit=100, and the next page sends start=<previous end> with no limit.
        if (cursor == 0) {
            body["limit"] = 100
        }
        ApiManager.apiService
                .getFollowers(body)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<FollowerList>() {
                    public override fun onSubscribe(d: Disposable) {
                        getDisposables().add(d)
                    }

                    public override fun onNext(followerList: FollowerList) {
                        getView()?.stopRefreshing()
                        // The cursor is still 0 here only for the first page, because
                        // applyFollowers moves it afterwards. So only the first page is written to
                        // FollowerRepository.
                        if (cursor == 0) {
                            getDisposables().add(FollowerRepository.saveFollowers(followerList).subscribe())
                        }
                        applyFollowers(followerList, refresh)
                    }

                    public override fun onError(pe: PwError) {
                        getView()?.stopRefreshing()
                        // Same rule as the offline branch: the error state replaces only an empty
                        // list on refresh.
                        if (refresh && adapter.getItemCount() == 0) {
                            getView()?.showNetworkError()
                        }
                    }
                })
    }

    /**
     * Merges one page into the adapter. isFresh means the page came from a refresh and should
     * replace the current rows.
     */
    private fun applyFollowers(data: FollowerList, isFresh: Boolean) {
        if (isFresh) {
            // Clearing happens before the empty check, so a refresh that returns nothing also
            // removes the old rows.
            adapter.clear()
        }
        // A null follower list counts as empty. The early return leaves cursor and total
        // unchanged. An empty page while paging (isFresh false) falls through and still hides the
        // empty state.
        if (isFresh && (data.followers?.size ?: 0) == 0) {
            getView()?.showEmpty()
            return
        } else {
            getView()?.hideEmpty()
        }
        cursor = data.end
        adapter.setData(data.followers)
        // editMode follows hasMore, so it is true while more pages remain.
        adapter.editMode = data.hasMore
        if (!data.hasMore) {
            // On the last page, the final row is redrawn.
            adapter.notifyItemChanged(adapter.getItemCount() - 1)
        }
        // The server's total replaces any local decrements made since the last page.
        total = data.total
        getView()?.updateTabCount()
    }

    public fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Reacts only to a profile opened by openProfile (firstRequestCode) that returned
        // RESULT_OK with data.
        if (requestCode == ProfileAccessTracker.firstRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            val isFavorite = data.getBooleanExtra("isFaved", false)
            if (isFavorite) {
                val position = data.getIntExtra("position", -1)
                // The fan liked back on their page leaves the list; the -1 default changes
                // nothing.
                if (position >= 0) {
                    adapter.removeItem(position)
                    // The tab count is kept in step with the removed row.
                    total -= 1
                    getView()?.updateTabCount()
                }
            }
        }
    }

    /**
     * Follows the contact and posts a RelationshipEvent for every successful response. A FOLLOWEE
     * result shows a toast and tracks sayHello. A FRIEND result registers the friend with
     * ImManager, shows a toast and tracks a like. Any other relationship only updates the row.
     */
    fun sayHelloTo(contact: Contact, position: Int) {
        pendingPosition = position
        val params = RequestParams.create()
        params.put("source", "打招呼")
        ApiManager.apiService
                .followUser(contact.userId, params.buildBody())
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<RelationshipResult>() {
                    public override fun onSubscribe(d: Disposable) {
                        getDisposables().add(d)
                    }

                    public override fun onNext(result: RelationshipResult) {
                        val event: RelationshipEvent = RelationshipEvent()
                        event.userId = currentUser?.userId ?: 0
                        event.friendId = contact.userId
                        event.relationship = result.relationship
                        // localLike is set to 1 on every event posted here.
                        event.localLike = 1
                        RxBus.getDefault().post(event)
                        if (result.relationship == UserRelationship.FOLLOWEE.value) {
                            getView()?.showToast("对方已经不喜欢你了，然后你才喜欢")
                            trackSayHello(contact.userId, pendingPosition)
                        } else if (result.relationship == UserRelationship.FRIEND.value) {
                            ImManager.onFriendAdded(contact.userId, currentUser?.userId ?: 0, currentUser?.name)
                            getView()?.showToast("添加好友成功")
                            trackLikeFan(contact.userId)
                        }
                        // The contact is updated in place and then every row is redrawn, rather
                        // than only the row at the given position.
                        contact.relationship = result.relationship
                        adapter.notifyDataSetChanged()
                    }
                })
    }

    /**
     * Opens a chat with the contact, treated as a friend, through imService when the view has an
     * activity. The row is removed in every case, even when no chat was opened.
     */
    fun startChat(contact: Contact, position: Int) {
        val user = PWUser()
        user.userId = contact.userId
        user.name = contact.name ?: ""
        user.avatar = contact.avatar ?: ""
        user.relationship = UserRelationship.FRIEND.value
        getView()?.activity?.let {
            ServiceRegistry.imService?.openChatActivity(it, user, Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        adapter.removeItem(position)
    }

    /**
     * Uses firstRequestCode and passes the position, so a liked-back result can remove this row in
     * handleActivityResult.
     */
    public fun openProfile(userId: Int, position: Int) {
        val fragment: FanListFragment? = getView()
        if (fragment != null) {
            val tracker = ProfileAccessTracker.withFragment(fragment)
            tracker.setFrom("FanListFragment")
            tracker.setPosition(position)
            tracker.setTuid(userId)
            tracker.setRequestCode(ProfileAccessTracker.firstRequestCode)
            tracker.setOrigin("fan_list")
            tracker.launchFromFragment()
        }
    }

    /**
     * When offline, shows a toast and sends nothing. Otherwise it deletes the follower, showing
     * loading while the request runs. On success it removes the row by the position captured when
     * the dialog was shown, and shows the empty state if no rows remain.
     */
    private fun removeFan(userId: Int, position: Int) {
        val fragment = getView()
        if (fragment != null && !NetworkUtils.isConnected(fragment.context)) {
            fragment.showToast("移除粉丝失败，请检查网络")
            return
        }
        ApiManager.apiService
                .deleteFollower(userId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    public override fun onSubscribe(d: Disposable) {
                        getDisposables().add(d)
                        // Loading appears as soon as the request is subscribed.
                        getView()?.showLoading()
                    }

                    public override fun onNext(response: JSONObject) {
                        getView()?.dismissLoading()
                        adapter.removeItem(position)
                        if (adapter.getItemCount() == 0) {
                            getView()?.showEmpty()
                        }
                    }

                    // Message used by ApiCallback when the request fails.
                    public override fun errorMessage(): String {
                        return "移除粉丝失败，请检查网络"
                    }
                })
    }

    /**
     * Asks for confirmation first. Only the positive button calls removeFan, and no dialog appears
     * without an activity.
     */
    public fun confirmRemoveFan(userId: Int, position: Int) {
        getView()?.activity?.let {
            AlertDialog.Builder(it).setMessage("移除粉丝").setNegativeButton("取消", null).setPositiveButton("确定") { _, _ ->
                this@FanListPresenter.removeFan(userId, position)
            }.create().show()
        }
    }

    /**
     * Sends a dealHelloRequest analytics event with operation "like" and source "fansList".
     */
    private fun trackLikeFan(userId: Int) {
        val properties: JSONObject = JSONObject()
        properties.put("clickee_id", userId)
        properties.put("source", "fansList")
        properties.put("operation", "like")
        SensorsDataAPI.sharedInstance(AppState.getContext()).track("dealHelloRequest", properties)
    }

    /**
     * Sends a sayHello analytics event. Apart from the user id and row position, every property is
     * a fixed value.
     */
    private fun trackSayHello(userId: Int, position: Int) {
        val properties: JSONObject = JSONObject()
        properties.put("clickee_id", userId)
        properties.put("source", "fan_list")
        properties.put("position_order_num", position)
        properties.put("greeting_type", "62b")
        properties.put("greeting_text", "")
        properties.put("is_default_greeting", false)
        properties.put("greeting_duration", 0)
        properties.put("has_recognition", false)
        properties.put("recognition_type", "")
        properties.put("recognition_text", "")
        SensorsDataAPI.sharedInstance(AppState.getContext()).track("sayHello", properties)
    }
}
