/*
 * Drives the chat room member list screen. loadMembers reads the extras, builds the adapter and
 * fetches the members, and it must run before search, edit mode or removal have anything to work
 * on. allMembers holds the fetched list and shownMembers the current search result that the
 * adapter renders; both are changed in place and the adapter is notified. A successful removal
 * updates both lists, posts a GroupEvent and sets membersChanged, which close turns into the
 * activity result.
 */
package app.im.chat.session

import android.app.Activity
import android.content.Intent
import app.im.chat.MemberType
import app.im.chat.invite.MemberAdapter
import app.imageurl.BasePresenter
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.profile.ProfileAccessTracker
import app.rx.RxBus
import app.rx.SchedulerProvider
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.im.activity.ChatRoomMemberListActivity
import me.zennerel.model.data.im.ChatRoomInfo
import me.zennerel.model.data.im.ChatRoomMember
import me.zennerel.model.data.im.ChatRoomMemberList
import me.zennerel.model.event.im.GroupEvent
import me.zennerel.model.exception.PwError
import org.json.JSONObject

/**
 * The member list of a chat room (extra "roomModel"). Opened with action 104 it picks a member to
 * mention: a tap returns "roomMember". Otherwise a tap opens the member's profile, and the room's
 * admin can switch to edit mode and remove members; leaving after a removal returns RESULT_OK so
 * the settings screen reloads its members.
 */
class ChatRoomMemberListPresenter(activity: ChatRoomMemberListActivity) :
        BasePresenter<ChatRoomMemberListActivity>(activity), MemberAdapter.MemberActionListener {

    /**
     * Read from the intent in loadMembers; it stays null until then, and removeMember does nothing
     * without it.
     */
    private var roomInfo: ChatRoomInfo? = null
    private var action = 0
    private val allMembers = ArrayList<ChatRoomMember>()
    /**
     * The adapter holds this same list instance, so it is always cleared and refilled, never
     * reassigned.
     */
    private val shownMembers = ArrayList<ChatRoomMember>()
    private var adapter: MemberAdapter? = null
    /**
     * Set only after a successful removal, and read by close.
     */
    private var membersChanged = false

    fun loadMembers() {
        val activity = view ?: return
        roomInfo = activity.intent.getParcelableExtra("roomModel")
        action = activity.intent.getIntExtra("action", 0)
        val roomId = roomInfo?.roomId
        // A missing room or an empty roomId ends the screen at once, before any request is made.
        if (roomId.isNullOrEmpty()) {
            activity.showToast("获取群成员失败")
            activity.finish()
            return
        }
        adapter = MemberAdapter(activity, shownMembers, roomInfo).also {
            it.setOnMemberActionListener(this)
            activity.setupRecyclerView(it)
        }
        // Only the admin gets the edit menu, and not while picking a member to mention.
        activity.menuEnabled = action != MENTION_ACTION && roomInfo?.memberType == MemberType.ADMIN.value
        activity.invalidateOptionsMenu()

        ApiManager.apiService.getChatRoomMembers(roomId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<ChatRoomMemberList>() {
                    override fun onSubscribe(d: Disposable) {
                        // The subscription is added to the presenter's disposables, and the
                        // loading view stays up until success or error dismisses it.
                        disposables.add(d)
                        view?.showLoading(false)
                    }

                    override fun onSuccess(data: ChatRoomMemberList) {
                        view?.dismissLoading()
                        allMembers.clear()
                        // A null member list leaves the screen empty, with a count of 0.
                        data.members?.let { allMembers.addAll(it) }
                        showMembers(allMembers)
                        updateMemberCount()
                    }

                    override fun errorMessage() = "获取群成员失败"

                    override fun onError(error: PwError) {
                        view?.dismissLoading()
                    }
                })
    }

    private fun showMembers(members: List<ChatRoomMember>) {
        shownMembers.clear()
        shownMembers.addAll(members)
        adapter?.notifyDataSetChanged()
    }

    private fun updateMemberCount() {
        view?.setMemberCount("群成员(${allMembers.size})")
    }

    /** Matches nicknames containing the query (case-insensitive); an empty query shows everyone. */
    fun searchMembers(query: String?) {
        // A query of only whitespace counts as empty. For example, " an " is trimmed to "an" and,
        // ignoring case, matches both "Anna" and "Daniel".
        val key = query?.trim().orEmpty()
        if (key.isEmpty()) {
            // The count header comes back only for the full list, because it counts all members
            // rather than the search result.
            view?.showMemberCount()
            showMembers(allMembers)
            return
        }
        view?.hideMemberCount()
        // Members with a null nickname never match a search.
        showMembers(allMembers.filter { it.nickname?.contains(key, true) == true })
    }

    fun setEditMode(editing: Boolean) {
        // The adapter is notified so every row is rebound in the new mode.
        adapter?.setAdminMode(editing)
        adapter?.notifyDataSetChanged()
    }

    override fun onMemberDelete(member: ChatRoomMember, position: Int) {
        // This only asks the screen to confirm; the removal itself is done in removeMember, and
        // the row position is passed to the dialog.
        view?.showKickConfirmDialog(member, position)
    }

    override fun onMemberClick(member: ChatRoomMember) {
        val activity = view ?: return
        // In mention mode a tap returns the member to the caller instead of opening the profile.
        if (action == MENTION_ACTION) {
            val data = Intent()
            data.putExtra("roomMember", member)
            activity.setResult(Activity.RESULT_OK, data)
            activity.finish()
            return
        }
        ProfileAccessTracker.withActivity(activity)
                .setTuid(member.userId)
                .setFrom("im")
                .setGreetingSource("群组")
                .launch()
    }

    /** Removes the member from the room; the room hears the new count through GroupEvent 105. */
    fun removeMember(member: ChatRoomMember) {
        val roomId = roomInfo?.roomId ?: return
        ApiManager.apiService.deleteChatRoomMember(roomId, member.userId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        view?.showLoading(false)
                    }

                    override fun onSuccess(data: JSONObject) {
                        view?.dismissLoading()
                        membersChanged = true
                        // The member is removed from both lists, so the current search result
                        // stays correct without filtering again.
                        allMembers.remove(member)
                        shownMembers.remove(member)
                        adapter?.notifyDataSetChanged()
                        updateMemberCount()
                        val event = GroupEvent()
                        event.action = 105
                        // For example, with 20 members a successful removal shows a count of 19,
                        // and the event carries memberSize 19.
                        event.memberSize = allMembers.size
                        RxBus.getDefault().post(event)
                    }

                    override fun onError(error: PwError) {
                        view?.dismissLoading()
                    }
                })
    }

    fun close() {
        // RESULT_OK is set only if at least one removal succeeded; otherwise the result is left
        // untouched.
        if (membersChanged) {
            view?.setResult(Activity.RESULT_OK)
        }
        view?.finish()
    }

    companion object {
        /** The group chat's "@": pick a member to mention. */
        private const val MENTION_ACTION = 104
    }
}
