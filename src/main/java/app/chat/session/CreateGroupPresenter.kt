/*
 * Drives the group creation screen: it loads the user's friends, lets the user pick at least two,
 * and posts a new chat room made of them. attachViews starts a sync loop. The loop reads the last
 * sync id from the secondary database, requests the page after it, and uses FriendSyncMapper to
 * save that page and report whether more follow. When the loop stops, fetchFriendPage requests a
 * page by offset and updates friend fields, and loadFriends then reads the repository into
 * allFriends and the list adapter. selectedFriends is mirrored into both adapters and into the
 * view's counts on every change, and search filters allFriends into filteredFriends. Construction
 * also fetches selfUser and listens for a close event, and every subscription is added to
 * getDisposables().
 */
package app.chat.session

import android.content.Intent
import android.text.TextUtils
import app.imageurl.BasePresenter
import app.service.ServiceRegistry
import app.util.orDefault
import app.im.chat.MemberType
import app.im.chat.R
import app.im.chat.invite.FriendSelectAdapter
import app.im.chat.invite.InvitedUserAdapter
import app.im.chat.message.RedEnvelopeJson
import app.cache.user.ContactRepository
import app.db.CacheDatabase
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.sign.RequestParams
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.download.CommonUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import me.zennerel.im.activity.ChatRoomLaunchActivity
import me.zennerel.im.event.CloseActivityEvent
import me.zennerel.model.data.im.ChatRoomInfo
import me.zennerel.model.data.user.Friend
import me.zennerel.model.data.user.FriendList
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.exception.PwError
import org.json.JSONArray
import org.json.JSONObject

class CreateGroupPresenter(activity: ChatRoomLaunchActivity) : BasePresenter<ChatRoomLaunchActivity>(activity) {

    /**
     * syncDisposable and friendsDisposable each hold the chain that is currently running, so a
     * restart can dispose the previous one first.
     */
    private var syncDisposable: Disposable? = null
    private var friendsDisposable: Disposable? = null
    /**
     * The start offset sent by requestFriendPage. It begins at 0 and is replaced by FriendList.end
     * each time a page arrives.
     */
    private var pageStart = 0
    /**
     * Assigned in the fetchSelfUser callback. createChatRoom reads its avatar and userId, so it
     * must be assigned before a room is created.
     */
    lateinit var selfUser: PWUser

    // 存储所有的好友列表
    private val allFriends = ArrayList<Friend>()

    // 经过搜索过滤的好友列表
    private val filteredFriends = ArrayList<Friend>()

    // 已经选中的好友集合
    private val selectedFriends = ArrayList<Friend>()

    // 显示好友列表的adapter
    private val friendListAdapter = FriendSelectAdapter(activity, this)

    // 创建聊天室时显示已经邀请好友的list的adapter
    val selectedFriendAdapter = InvitedUserAdapter(activity) {
        // Runs when a friend is removed from the invited strip. It keeps selectedFriends, the
        // invited layout, the friend list's selection marks and the count in step.
        selectedFriends.remove(it)
        getView()?.apply {
            updateInvitedUserLayout(selectedFriends.size)
        }

        friendListAdapter.setSelectedFriends(selectedFriends)
        getView()?.setSelectedCount(selectedFriends.size)
    }

    /**
     * At construction the presenter fetches the user and subscribes to close events, before any
     * view setup.
     */
    init {
        fetchSelfUser {
            selfUser = it
        }
        observeCloseEvents()
    }

    /**
     * Also drops the selection. It is used only when the repository returns no friends.
     */
    private fun clearLists() {
        allFriends.clear()
        selectedFriends.clear()
        filteredFriends.clear()
    }

    /**
     * Does nothing when no chain was started or the chain is already disposed.
     */
    private fun disposeFriendsSubscription() {
        val disposable = friendsDisposable
        if (disposable != null && !disposable.isDisposed) {
            disposable.dispose()
        }
    }

    private fun disposeSyncSubscription() {
        val disposable = syncDisposable
        if (disposable != null && !disposable.isDisposed) {
            disposable.dispose()
        }
    }

    /**
     * The members array holds userIds in selection order. Names are joined with commas and no
     * trailing comma, so the picks A, B, C give "A,B,C".
     */
    fun createChatRoom() {
        val size = selectedFriends.size
        val memberNames = StringBuilder()
        val members = JSONArray()
        var i = 0
        while (i < size) {
            if (i != size - 1) {
                members.put(selectedFriends[i].userId)
                memberNames.append(selectedFriends[i].name).append(",")
            } else {
                members.put(selectedFriends[i].userId)
                memberNames.append(selectedFriends[i].name)
            }
            ++i
        }
        val names = memberNames.toString()
        // The icon is the first "/"-separated segment of the avatar: "abc/def.png" gives "abc",
        // and a null avatar gives "".
        val icon = selfUser.avatar?.split("/")?.first() ?: ""
        // Build params
        val params = RequestParams.create().apply {
            put("name", names)
            put("icon", icon)
            put("members", members)
        }.buildBody()
        ApiManager.apiService
                .postChatRoom(params)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSuccess(roomJson: JSONObject) {
                        // The room info is built locally from the request values plus the server's
                        // roomId. memberTotal is the number of selected friends.
                        val chatRoomInfo = ChatRoomInfo()
                        chatRoomInfo.roomId = roomJson.optString("roomId")
                        chatRoomInfo.name = names
                        chatRoomInfo.icon = selfUser.avatar
                        chatRoomInfo.ownerId = selfUser.userId
                        chatRoomInfo.memberType = MemberType.ADMIN.value
                        chatRoomInfo.memberTotal = size
                        getView()?.showToast("创建成功")

                        // A local group tip with the member names and a greeting is saved before
                        // the chat opens.
                        val public_text = "$names 已加入群组，互相打个招呼吧"
                        RedEnvelopeJson.saveGroupTip(
                                chatRoomInfo.roomId.orDefault(),
                                chatRoomInfo.name,
                                chatRoomInfo.icon,
                                selfUser.userId,
                                public_text,
                                0,
                                0
                        )

                        getView()?.apply {
                            ServiceRegistry.imService?.openChatWithTag(this, chatRoomInfo, Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            finish()
                        }
                    }

                    // onFailure does nothing further; errorMessage supplies the text for this
                    // failure.
                    override fun onFailure(error: PwError) {

                    }

                    override fun errorMessage(): String = "创建群组失败"

                    override fun onSubscribe(d: Disposable) {
                        getDisposables().add(d)
                    }

                    override fun onComplete() {

                    }

                })
    }

    private fun loadFriends() {
        // Any earlier repository read is disposed before a new one starts.
        disposeFriendsSubscription()

        friendsDisposable = ContactRepository.loadFriends()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // The subscription is disposed on its first emission, so later repository
                    // emissions are not handled.
                    disposeFriendsSubscription()
                    if (it.isNotEmpty()) {
                        // selectedFriends is kept so the invited strip and count stay in line.
                        allFriends.clear()
                        filteredFriends.clear()
                        allFriends.addAll(it)
                        friendListAdapter.setData(it)
                        // The selection is applied again so that the selection marks and the
                        // invited strip stay in step after a reload.
                        friendListAdapter.setSelectedFriends(selectedFriends)
                        getView()?.hideFriendsEmpty()
                    } else {
                        // An empty result also clears the selection, through clearLists.
                        friendListAdapter.clearFriends()
                        clearLists()
                        getView()?.showFriendsEmpty()
                    }

                }, Consumer<Throwable> {
                    disposeFriendsSubscription()
                })

        // The chain is also registered in getDisposables so that teardown disposes it.
        friendsDisposable?.apply {
            getDisposables().add(this)
        }
    }

    private fun fetchFriendPage() {
        requestFriendPage(1)
                .map(Function<FriendList, Int> {
                    // pageStart advances before the friends are checked, so even a page with null
                    // friends moves the offset.
                    pageStart = it.end
                    // The map returns updateFriendField's count, or 0 when the page has no
                    // friends.
                    if (it.friends == null) {
                        0
                    } else {
                        ContactRepository.updateFriendField(it, 1)
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Int>() {
                    override fun onSuccess(count: Int) {
                        // A positive count reloads the list from the repository. A count of 0 only
                        // re-sorts the adapter's current list in place and redraws it.
                        if (count > 0) {
                            loadFriends()
                        } else {
                            sortFriends(friendListAdapter.friends)
                            friendListAdapter.notifyDataSetChanged()
                        }
                    }

                    // Even on failure, the list is loaded from whatever the repository already
                    // holds.
                    override fun onFailure(error: PwError) {
                        loadFriends()
                    }

                    override fun onSubscribe(d: Disposable) {
                        getDisposables().add(d)
                    }
                })
    }

    /**
     * Puts the unfiltered allFriends back into the adapter. This is used when the search box is
     * blank.
     */
    fun showFriendList() {
        getView()?.hideFriendsEmpty()
        friendListAdapter.setData(allFriends)
    }

    /**
     * Both lists are wired up before the sync starts, so the results have views to fill.
     */
    fun attachViews() {
        getView()?.apply {
            setUpView(friendListAdapter)
            setInvitedUserRecyclerView(selectedFriendAdapter)
        }
        startFriendSync()
    }

    private fun observeCloseEvents() {
        val serverSubscription = RxBus.getDefault().toObservable(CloseActivityEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // Only a close event that names this activity's class finishes it.
                    if (it.className == ChatRoomLaunchActivity::class.java.name) {
                        getView()?.finish()
                    }
                })
        getDisposables().add(serverSubscription)
    }

    private fun startFriendSync() {
        disposeSyncSubscription()
        // With no view there is nothing to show, so no sync starts.
        if (getView() == null) {
            return
        }
        // Without the secondary database there is nowhere to save synced pages, so nothing is
        // loaded.
        val db = CacheDatabase.getLazyInstance().secondaryDb ?: return
        // The chain reads the latest sync id, requests the page after it and saves it through
        // FriendSyncMapper. A true result subscribes afresh for the next page. A false result, or
        // any error, moves on to fetchFriendPage.
        syncDisposable =
                ContactRepository.loadLatestSyncId(db)
                        .flatMap(Function<Long, Observable<FriendList>> {
                            requestSyncPage(it)
                        })
                        .map(FriendSyncMapper(db))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer {
                            disposeSyncSubscription()
                            if (it) {
                                // 继续同步
                                startFriendSync()
                            } else {
                                fetchFriendPage()
                            }
                        }, Consumer<Throwable> {
                            disposeSyncSubscription()
                            fetchFriendPage()
                        })
        syncDisposable?.apply {
            getDisposables().add(this)
        }
    }

    /**
     * The only orderType passed in is 1, from fetchFriendPage.
     */
    private fun requestFriendPage(orderType: Int): Observable<FriendList> {
        val parameters = HashMap<String, Any>()
        parameters["start"] = pageStart
        parameters["orderType"] = orderType

        return ApiManager.apiService
                .getFriends(parameters)
                .compose(SchedulerProvider.ioToMain())
    }

    private fun requestSyncPage(syncId: Long): Observable<FriendList> {
        val parameters = HashMap<String, Any>()
        parameters["next"] = syncId

        return ApiManager.apiService
                .getFriends(parameters)
                .compose(SchedulerProvider.ioToMain())
    }

    /**
     * The sort happens only when the list is mutable; otherwise the order is left unchanged.
     */
    private fun sortFriends(friends: List<Friend>) {
        (friends as? MutableList<Friend>)?.sortWith(FriendLoginTimeComparator())
    }

    fun toggleFriendSelection(friend: Friend) {
        // Adding a friend scrolls the invited strip to the newest entry: the third pick scrolls to
        // index 2.
        if (selectedFriends.contains(friend)) {
            selectedFriends.remove(friend)
            getView()?.updateInvitedUserLayout(selectedFriends.size)
            selectedFriendAdapter.removeFriend(friend)
        } else if (!selectedFriends.contains(friend)) {
            selectedFriends.add(friend)
            getView()?.updateInvitedUserLayout(selectedFriends.size)
            selectedFriendAdapter.addFriend(friend)
            getView()?.scrollInvitedUserTo(selectedFriends.size - 1)
        }
        friendListAdapter.setSelectedFriends(selectedFriends)
        getView()?.apply {
            setSelectedCount(selectedFriends.size)
        }
    }

    fun onSearchTextChanged(charSequence: CharSequence?) {
        val keyword = charSequence?.toString() ?: ""
        // A blank or whitespace-only keyword shows the full list again.
        if (TextUtils.isEmpty(keyword.trim())) {
            showFriendList()
        } else {
            filterFriends(keyword.trim())
        }
    }

    private fun filterFriends(keyword: String) {
        filteredFriends.clear()
        // The no-argument toLowerCase uses the default locale, matching how ChatRoomListPresenter
        // lowercases.
        val input = CommonUtils.transformChars(keyword).toLowerCase()
        for (friend in allFriends) {
            val name = CommonUtils.transformChars(friend.name).toLowerCase()
            if (name.contains(input)) {
                filteredFriends.add(friend)
            }
        }
        // With no match the adapter is emptied and the empty view shown, while allFriends stays
        // intact for the next search.
        if (filteredFriends.size == 0) {
            friendListAdapter.clearFriends()
            getView()?.showFriendsEmpty()
        } else {
            getView()?.hideFriendsEmpty()
            friendListAdapter.setData(filteredFriends)
        }
    }

    fun createRoomIfValid() {
        val selectFriendNum = selectedFriends.size
        // At least two friends must be selected: with one, a toast is shown and no request is
        // sent.
        if (selectFriendNum < 2) {
            getView()?.showToastRes(R.string.choose_at_least_2_people)
            return
        }
        createChatRoom()
    }


}
