/*
 * Fills an invite list with either recent players or the user's contacts, and posts a team invite
 * when a row is clicked. initialize builds the adapter, wires its click callback to sendInvite and
 * picks the source: recent-player ids are turned into user details over the network, while
 * contacts are read from the local repository. For contacts it also runs a paged sync that saves
 * friend pages into the secondary database and restarts itself while the server reports more
 * pages. After the sync it does a cursor-based friend fetch and then reads contacts again. Every
 * subscription goes into the base presenter's disposables, and the sync chain is also kept in
 * disposable so each round can cancel the previous one.
 */
package app.lark.game

import com.squareup.sqlbrite3.BriteDatabase
import app.cache.user.ContactRepository
import app.cache.user.RecentPlayerRepository
import app.db.CacheDatabase
import app.imageurl.BasePresenter
import app.lark.adapter.InviteListAdapter
import app.lark.dialog.InviteListFragment
import app.net.api.RetrofitBuilder
import app.net.callback.ApiCallback
import app.net.sign.RequestParams
import app.rx.SchedulerProvider
import app.util.orDefault
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import me.zennerel.model.data.lark.LarkRecentPlayerList
import me.zennerel.model.data.user.FriendList
import me.zennerel.model.data.user.UserBrief
import me.zennerel.model.exception.PwError
import org.json.JSONObject

class FriendInvitePresenter(fragment: InviteListFragment) : BasePresenter<InviteListFragment>(fragment) {

    /**
     * Holds only the contact sync chain built in startContactSync, and disposeSubscription cancels
     * it before each new round.
     */
    var disposable: Disposable? = null
    /**
     * Value sent as the start query by fetchFriends; loadFriends replaces it with the end of each
     * response, including a response with no friends.
     */
    private var cursor = 0
    private var adapter: InviteListAdapter? = null
    /**
     * Invite token passed as the first argument of postLarkTeamInvite; while it is null,
     * sendInvite sends nothing.
     */
    var pageToken: String? = null

    fun initialize(token: String?, type: Int) {
        pageToken = token
        // Without a view context nothing is set up and adapter stays null, so later setData calls
        // on it are skipped.
        getView()?.context?.let {
            // Inside the click lambda, it is the clicked user id handed to sendInvite, not the
            // context.
            adapter = InviteListAdapter(it) { sendInvite(it) }
            getView()?.setUpRecycler(adapter)
            // Type 1 loads recent players; any other value loads cached contacts and starts the
            // sync.
            if (type == 1) loadRecentPlayers()
            else {
                loadContacts()
                startContactSync()
            }
        }
    }

    fun sendInvite(userId: Int) {
        val params = RequestParams.create()
        params.put("userId", userId)
        val body = params.buildBody()
        val api = RetrofitBuilder.builder()
        // The request is made only when pageToken is set, with the user id body built above.
        pageToken?.apply {
            api.postLarkTeamInvite(this, body)
                    .compose(SchedulerProvider.ioToMain())
                    .subscribe(object : ApiCallback<JSONObject>() {
                        override fun onSubscribe(d: Disposable) {
                            getDisposables().add(d)
                        }

                        override fun onNext(t: JSONObject) {
                            getView()?.showToast("已发出邀请")
                        }

                        override fun errorMessage(): String {
                            return "邀请失败"
                        }
                    })
        }
    }

    fun disposeSubscription() {
        disposable?.dispose()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The adapter is released after the base presenter's own cleanup.
        adapter?.release()
    }

    object RecentPlayersMapper : Function<ArrayList<Int>, Observable<LarkRecentPlayerList>> {

        override fun apply(users: ArrayList<Int>): Observable<LarkRecentPlayerList> {
            // Throwing inside flatMap ends the stream through onError, so an empty recent-player
            // list shows the empty icon.
            if (users.size == 0) throw IllegalArgumentException("empty list")
            var queries = HashMap<String, ArrayList<Int>>()
            queries.put("users", users)
            return RetrofitBuilder.builder().getSpecifiedUsers(queries)
        }
    }

    fun loadRecentPlayers() {
        // Passes 20 to the repository, and the id list it emits goes through RecentPlayersMapper.
        RecentPlayerRepository.loadRecentPlayers(20)
                .flatMap(RecentPlayersMapper)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : Observer<LarkRecentPlayerList> {
                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {
                        getDisposables().add(d)
                    }

                    override fun onNext(usermodel: LarkRecentPlayerList) {
                        // A null or empty users list shows the empty icon; otherwise the adapter's
                        // data is replaced.
                        if ((usermodel.users.isNullOrEmpty())) {
                            getView()?.showEmptyIcon()
                        } else {
                            adapter?.setData(usermodel.users.orDefault())
                            getView()?.hideEmptyIcon()
                        }
                    }

                    override fun onError(e: Throwable) {
                        getView()?.showEmptyIcon()
                    }
                })
    }

    fun fetchFriends(): Observable<FriendList> {
        val queries = HashMap<String, Any>()
        queries["start"] = cursor
        queries["orderType"] = 1
        return RetrofitBuilder.builder().getFriends(queries)
                .compose(SchedulerProvider.ioToMain())
    }

    fun loadContacts() {
        ContactRepository.loadBriefs(100)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ArrayList<UserBrief>> {
                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {
                        getDisposables().add(d)
                    }

                    // Each emission replaces the adapter data, so the list follows the latest
                    // contacts the repository emits.
                    override fun onNext(contacts: ArrayList<UserBrief>) {
                        if (contacts.size > 0) {
                            adapter?.setData(contacts)
                            getView()?.hideEmptyIcon()
                        } else getView()?.showEmptyIcon()
                    }

                    override fun onError(e: Throwable) {
                        getView()?.showEmptyIcon()
                    }
                })
    }

    /**
     * Fetches one friend page at cursor, writes it through updateFriendField with 1, and on
     * success or failure reads contacts again so the list shows what is cached.
     */
    fun loadFriends() {
        fetchFriends().map(object : Function<FriendList, Int> {
            override fun apply(friendModel: FriendList): Int {
                // The cursor moves before the null check, so a page with no friends still advances
                // it.
                cursor = friendModel.end
                if (friendModel.friends == null) return 0
                return ContactRepository.updateFriendField(friendModel, 1)
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Int>() {
                    override fun onSubscribe(d: Disposable) {
                        getDisposables().add(d)
                    }

                    override fun onNext(t: Int) {
                        loadContacts()
                    }

                    override fun onFailure(error: PwError) {
                        loadContacts()
                    }
                })
    }

    /**
     * One round reads the latest sync id, requests the page after it and saves it, then repeats
     * while hasMore is true. For example, three pages with hasMore true, true, false give three
     * rounds and then loadFriends. Any error also ends in loadFriends.
     */
    fun startContactSync() {
        // Cancels the previous round so only one sync chain is held in disposable.
        disposeSubscription()
        if (getView() != null) {
            CacheDatabase.getInstance().getSecondaryDb()?.apply {
                disposable = ContactRepository.loadLatestSyncId(this)
                        .flatMap(object : Function<Long, Observable<FriendList>> {
                            override fun apply(syncId: Long): Observable<FriendList> {
                                return fetchFriendsPage(syncId)
                            }
                        })
                        .map(FriendsPageSaver(this))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Consumer<Boolean> {
                            override fun accept(hasNext: Boolean) {
                                // Disposing first drops the finished chain before the next round
                                // stores a new one.
                                disposeSubscription()
                                if (hasNext) startContactSync()
                                else loadFriends()
                            }
                        }, object : Consumer<Throwable> {
                            override fun accept(throwable: Throwable) {
                                disposeSubscription()
                                loadFriends()
                            }
                        })
                // Adding it to the base disposables as well lets the base presenter's cleanup
                // reach a running round.
                disposable?.let { getDisposables().add(it) }
            }
        }
    }

    /**
     * The value passed in goes out as the next query, while fetchFriends pages by start.
     */
    fun fetchFriendsPage(userId: Long): Observable<FriendList> {
        val queries = HashMap<String, Any>()
        queries["next"] = userId
        return RetrofitBuilder.builder().getFriends(queries)
                .compose(SchedulerProvider.ioToMain())
    }

    class FriendsPageSaver(private val db: BriteDatabase) : Function<FriendList, Boolean> {

        override fun apply(friendModel: FriendList): Boolean {
            // A null or empty page saves nothing and returns false, which ends the sync loop.
            if (friendModel.friends.isNullOrEmpty()) return false
            ContactRepository.saveFriendList(friendModel, db)
            // Otherwise the page is stored in the given db, and hasMore decides whether another
            // round runs.
            return friendModel.hasMore
        }
    }
}
