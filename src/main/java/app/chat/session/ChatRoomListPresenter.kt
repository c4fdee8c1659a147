/*
 * Backs a chat room list screen: initView gives the adapter to the view and then requests up to
 * 100 of the user's rooms. A non-empty result is kept in allRooms, which is the source for every
 * later search. Search text either restores that full list or filters it by normalized name into
 * filteredRooms, and the empty view is toggled to match. Opening a room hands it to imService with
 * CLEAR_TOP and finishes the activity. Request subscriptions are added to getDisposables().
 */
package app.chat.session

import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import app.imageurl.BasePresenter
import app.service.ServiceRegistry
import app.im.chat.invite.ChatRoomAdapter
import app.net.api.ApiManager
import app.net.observer.ResultObserver
import app.rx.SchedulerProvider
import app.download.CommonUtils
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.im.activity.ChatRoomListActivity
import me.zennerel.model.data.im.ChatRoomInfo
import me.zennerel.model.data.im.ChatRoomList
import me.zennerel.model.exception.PwError
import java.util.Locale

class ChatRoomListPresenter(activity: ChatRoomListActivity) : BasePresenter<ChatRoomListActivity>(activity) {

    /**
     * Built at construction with getView()!!, so the view must already be attached when the
     * presenter is created, or this throws.
     */
    val roomListAdapter = ChatRoomAdapter(getView()!!, this)
    private val allRooms = ArrayList<ChatRoomInfo>()
    private val filteredRooms = ArrayList<ChatRoomInfo>()

    private fun loadRooms() {
        val parameters = HashMap<String, Int>()
        parameters["limit"] = 100
        ApiManager.apiService
                .getUserChatRooms(parameters)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<ChatRoomList>() {
                    override fun onSuccess(roomList: ChatRoomList) {
                        val rooms = roomList.rooms
                        // A null room list and an empty one are handled the same way. allRooms is
                        // not changed in this branch, so it keeps whatever rooms it held before.
                        if (rooms == null || rooms.isEmpty()) {
                            roomListAdapter.clearData()
                            getView()?.apply {
                                showEmptyView()
                            }
                        } else {
                            roomListAdapter.clearData()
                            roomListAdapter.setData(rooms)
                            // allRooms is replaced, not appended to, so a reload does not leave
                            // duplicate rooms.
                            allRooms.clear()
                            allRooms.addAll(rooms)
                            getView()?.apply {
                                hideEmptyView()
                            }
                        }
                    }

                    override fun onSubscribe(d: Disposable) {
                        getDisposables().add(d)
                    }

                    // On failure the adapter keeps its current rows, and only the empty view is
                    // shown.
                    override fun onFailure(error: PwError) {
                        getView()?.showEmptyView()
                    }
                })
    }

    /**
     * Restores the cached full list without a network call. This is used when the search box is
     * blank.
     */
    fun showRooms() {
        getView()?.hideEmptyView()
        roomListAdapter.setData(allRooms)
    }

    /**
     * The adapter is attached before loading, so the rows from onSuccess land in a list the view
     * already shows.
     */
    fun initView() {
        getView()?.setUpView(roomListAdapter)
        loadRooms()
    }

    fun onSearchTextChanged(editable: Editable?) {
        // A null editable counts as empty. Whitespace is trimmed, so "  " shows all rooms and "
        // dev " filters by "dev".
        val keyword = editable?.toString() ?: ""

        if (TextUtils.isEmpty(keyword.trim())) {
            showRooms()
        } else {
            filterRooms(keyword.trim())
        }
    }

    private fun filterRooms(keyword: String) {
        filteredRooms.clear()
        // The keyword and each room name both go through transformChars and default-locale
        // lowercasing, so matching ignores case: "Dev" matches "mobile dev team".
        val input = CommonUtils.transformChars(keyword).toLowerCase(Locale.getDefault())
        for (room in allRooms) {
            val name = CommonUtils.transformChars(room.name).toLowerCase(Locale.getDefault())
            // A room whose normalized name is null never matches.
            if (name?.contains(input) == true) {
                filteredRooms.add(room)
            }
        }
        // filteredRooms is reused on every call and cleared at the start, so no earlier results
        // remain.
        if (filteredRooms.size == 0) {
            roomListAdapter.clearData()
            getView()?.apply {
                showEmptyView()
            }
        } else {
            getView()?.apply {
                hideEmptyView()
            }
            roomListAdapter.setData(filteredRooms)
        }
    }

    /**
     * The activity finishes even when imService is null and no chat is opened.
     */
    fun openRoom(model: ChatRoomInfo) {
        getView()?.let {
            ServiceRegistry.imService?.apply {
                openChatWithTag(it, model, Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            it.finish()
        }
    }

}
