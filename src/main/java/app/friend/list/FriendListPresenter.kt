/*
 * Drives the friend list screen. Calling setupView or changing orderType resets the offset and
 * runs a sync loop, then fetches one sorted page from the server and shows friends read from the
 * local cache in that order. The sync loop reads the latest stored sync id, fetches the page after
 * it, saves it through ContactsSyncMapper and repeats while the server reports more. Sync and sort
 * each keep one live subscription, which is disposed before a new one starts. Other actions delete
 * a friend after a reason is chosen, place a call once audio permission is granted, and open a
 * greeting profile.
 */
package app.friend.list

import android.Manifest
import android.content.pm.PackageManager
import app.buddy.list.adapter.BuddyAdapter
import app.cache.user.ContactRepository
import app.call.common.AppState
import app.db.CacheDatabase
import app.download.CommonUtils
import app.imageurl.BasePresenter
import app.net.api.RetrofitBuilder
import app.net.callback.ApiCallback
import app.network.NetworkUtils
import app.profile.ProfileAccessTracker
import app.rx.SchedulerProvider
import app.service.ServiceRegistry
import app.main.common.dialog.DissTypeDialog
import androidx.collection.ArrayMap
import androidx.core.content.ContextCompat
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import me.zennerel.model.data.user.Friend
import me.zennerel.model.data.user.FriendList
import me.zennerel.model.exception.PwError
import user.relationship.fragment.BuddyListFragment
import java.util.Collections

class FriendListPresenter(fragment: BuddyListFragment): BasePresenter<BuddyListFragment>(fragment){
    private var selectedPosition: Int = 0
    private var offset: Int = 0
    private var syncDisposable: Disposable? = null
    /**
     * Stays -1 until the first cache load sets it to the list size.
     */
    var friendCount: Int = -1
    private var sortDisposable: Disposable? = null
    private val typeValues = ArrayMap<String, Int>()
    /**
     * Needs a non-null view with a context when the presenter is constructed.
     */
    internal val adapter= BuddyAdapter(view!!.context!!,this)

    /**
     * Values map as in loadSortedFriends: 3 is call duration, 4 is money paid, anything else is
     * login time. Each assignment reloads the list.
     */
    var orderType = 1
        set(value) {
            field=value
            resetAndReload()
        }


    init {
        // Filled once here and read only by getTypeValue.
        CommonUtils.fillCountryNameMap(typeValues)
    }

    fun disposeSortRequest() {
            if (sortDisposable != null  && !sortDisposable!!.isDisposed) {
                sortDisposable!!.dispose()
            }
    }

    fun disposeSyncRequest() {

                if (syncDisposable != null && !syncDisposable!!.isDisposed) {
                    syncDisposable!!.dispose()
                }

    }

    fun loadFriendList(sortType: Int) {

        // The end index of each response becomes the next request's start offset.
        fetchFriendPage(sortType)
                .map({ friendResp ->
                    offset = friendResp.end

                    // A response with no friends maps to 0, so onNext re-sorts the adapter's
                    // current list instead of querying the cache.
                    if (friendResp.friends == null) {
                        return@map 0
                    }
                    ContactRepository.updateFriendField(friendResp,sortType)
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Int>() {

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    // A positive result reloads the list from the cache. Zero or less sorts the
                    // adapter's existing list in place and redraws it.
                    override fun onNext(t: Int) {
                        if (t > 0) {
                            loadSortedFriends(sortType)
                        } else {
                            sortFriends(adapter.friends, sortType)
                            adapter.notifyDataSetChanged()
                            view?.stopRefreshing()
                        }
                    }

                    // Falls back to whatever the cache holds when the page request fails.
                    override fun onError(error: PwError) {
                        view?.stopRefreshing()
                        loadSortedFriends(sortType)
                    }
                })
    }

    fun loadSortedFriends(sortType: Int){
        // Cancels any earlier query so that a slower, stale result cannot overwrite a newer one.
        disposeSortRequest()
        val sortColumn: String
        // For example, sortType 3 orders by "call_duration", and sortType 1 or 2 by "login_time".
        when(sortType) {
            3 -> sortColumn = "call_duration"
            4 -> sortColumn = "money_paid"
            else -> sortColumn = "login_time"
        }
        sortDisposable = ContactRepository.loadFriendsOrdered(sortColumn, 0)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object: Consumer<ArrayList<Friend>> {
                    override fun accept(friends: ArrayList<Friend>) {
                        // Disposes itself after the first emitted list, so only one result is
                        // applied per call.
                        disposeSortRequest()
                        if (friends.isNotEmpty()) {
                            view?.hideEmptyView()
                            adapter.setData(friends)
                        } else {
                            view?.showEmptyView()
                        }
                        // Set even when the list is empty, so an empty cache gives 0; removeFriend
                        // decrements it later.
                        friendCount = friends.size
                        view?.updateTitle()
                        view?.stopRefreshing()
                    }

                },object: Consumer<Throwable> {
                    override fun accept(throwable: Throwable) {
                        disposeSortRequest()
                        view?.stopRefreshing()
                    }
                })
        sortDisposable?.let { disposables.add(it) }
    }



    /**
     * Returns defValue for a null or empty name and for a name not in typeValues.
     */
    fun getTypeValue(typeName: String?, defValue: Int): Int {
        if (typeName == null || typeName.isEmpty()) {
            return defValue
        }
        val value=typeValues[typeName]
        return value ?: defValue
    }

    fun callFriend( tuid: Int ,realName: String) {
          // Does nothing without an attached activity.
          val act = view?.activity?:return
          // Without RECORD_AUDIO, the fragment requests it with code 2307 and no call is placed.
          if (ContextCompat.checkSelfPermission(act, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
              view?.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 2307)
          }else {
              ServiceRegistry.callService?.callUserNamed(act, tuid, realName)
          }

    }

    fun setupView() {
        view?.setUpView(adapter)
        view?.startRefreshing()
        resetAndReload()
    }


    /**
     * Sorts the given list in place. Type 4 uses money paid, with ties broken by login time; type
     * 3 uses call duration; any other type uses login time.
     */
    fun sortFriends(
            friendList: List<Friend>,
            type: Int) {
        when (type) {
            4 -> Collections.sort(friendList, MoneyPaidComparator())
            3 -> Collections.sort(friendList, CallDurationComparator())
            else -> Collections.sort(friendList, LoginTimeComparator())
        }
    }

    fun confirmDeleteFriend( friend: Friend) {
        // If no delete reasons are configured, the friend is removed at once with type 3 and the
        // dialog is skipped.
        if (AppState.friendDelReasons.isEmpty()){
            removeFriend(friend, 3)
            return
        }
        val dialog = DissTypeDialog.newInstance(AppState.friendDelReasons)
        // The chosen reason type is passed to removeFriend; the Boolean argument is ignored.
        dialog.setOnDissTypeChangedListener{
            type: Int, _: Boolean -> removeFriend(friend, type)
        }
        view?.addChildFragment(dialog,"delFriendDialog")
    }

    private fun removeFriend(friend: Friend,  type: Int) {
        view?.let {

        // Checks the network before any request; when offline it only shows a toast.
        if (!NetworkUtils.isNetworkAvailable(it.context)) {
            it.showToast("删除友达失败，请检查网络")
            return
        }

        // Deletes on the server first, then from the local cache. The server's JSON reply is
        // ignored, and only the cache result reaches onNext.
        RetrofitBuilder
                .builder()
                .deleteFriend(friend.userId, type)
                .flatMap { jsonObject -> ContactRepository.deleteFriend(friend.userId).toObservable() }
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<Boolean>() {
                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading()
                        disposables.add(d)
                    }

                    override fun onNext(data: Boolean) {

                        adapter.removeFriend(friend)

                    }

                    // Runs only after a successful cache delete. It lowers the count by one and
                    // shows the empty view when the adapter has no rows left.
                    override fun onComplete() {
                        view?.dismissLoading()
                        --friendCount
                        view?.updateTitle()

                        if (adapter.itemCount == 0) {
                            view?.showEmptyView()
                        }
                    }

                    override fun onError(error: PwError) {
                        view?.dismissLoading()
                    }

                    override fun errorMessage(): String {
                        return "删除友达失败，请检查网络"
                    }
                })
        }
    }

    /**
     * Starting from offset 0 makes the later page request begin at the top of the list.
     */
    fun resetAndReload() {
        offset=0
        loadSyncedFriends()
    }

    fun loadSyncedFriends(){
        disposeSyncRequest()

                // Without a view, neither syncing nor list loading happens.
                if (view == null) {
                    return
                }

                // If there is no secondary database, syncing is skipped and the sorted list loads
                // directly.
                val syncStore = CacheDatabase.getInstance().secondaryDb ?: run {
                    loadFriendList(orderType)
                    return
                }
                // For example, if two sync pages remain, the first emits true and starts this
                // method again. The second emits false and hands off to loadFriendList.
                syncDisposable = ContactRepository.loadLatestSyncId(syncStore)
                        .flatMap(Function<Long, Observable<FriendList>> { syncId ->
                            fetchSyncedFriends(syncId)
                        })
                        .map(ContactsSyncMapper<FriendList, Boolean>(syncStore))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Consumer<Boolean> {
                            override fun accept(hasMore: Boolean) {
                                // Disposes this subscription before a recursive call assigns a new
                                // one.
                                disposeSyncRequest()
                                view?.stopRefreshing()

                                if (hasMore) {
                                    loadSyncedFriends()
                                } else {
                                    loadFriendList(orderType)
                                }
                            }
                        }, object : Consumer<Throwable> {
                            // A failed sync still continues to the server page and cache load.
                            override fun accept(throwable: Throwable) {
                                disposeSyncRequest()
                                loadFriendList(orderType)
                            }
                        })



        if (syncDisposable?.let { disposables.add(it) } == null && view != null) {
            view?.stopRefreshing()
        }
    }


    /**
     * Asks the server for friends after the given sync id, sent as "next".
     */
    private fun fetchSyncedFriends(syncId: Long): Observable<FriendList> {

        val params: MutableMap<String, Any> = HashMap()
        params["next"] = syncId

        return RetrofitBuilder
                .builder()
                .getFriends(params)
                .compose(SchedulerProvider.ioToMain())

    }

    /**
     * Requests one page from the current offset in the given sort order.
     */
    private fun fetchFriendPage(sortType: Int): Observable<FriendList>  {
        val params: MutableMap<String,Any> = HashMap()
        params["start"]=offset
        params["orderType"]=sortType
        return RetrofitBuilder
                .builder()
                .getFriends(params)
                .compose(SchedulerProvider.ioToMain())

    }

    /**
     * Opens the profile of user tuid through ProfileAccessTracker, with fixed source and origin
     * values and the given list position.
     */
    fun showGreetingDialog( tuid: Int, position: Int) {
        val activity = view?.activity ?: return
        val accessTracker = ProfileAccessTracker.withActivity(activity)
        accessTracker.setTuid(tuid)
        accessTracker.setGreetingSource("打招呼")
        accessTracker.setFrom("contact_request")
        accessTracker.setPosition(position)
        accessTracker.launch()
    }
}
