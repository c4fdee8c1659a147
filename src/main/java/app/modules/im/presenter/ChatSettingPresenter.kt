/*
 * Backs the chat settings screen for one contact, which initialize reads once from the intent.
 * Each server action updates the view on success or flips its switch back on error. Actions that
 * change the chat write their effect into the shared result Intent and set changed, and block,
 * unblock and delete also post a RelationshipEvent on RxBus. onBackPressed returns that Intent
 * with RESULT_OK only when something changed, and a later action overwrites an earlier "action"
 * value.
 */
package app.modules.im.presenter

import android.app.Activity
import android.content.Intent
import app.cache.user.ContactRepository
import app.call.common.UserSession
import app.imageurl.BasePresenter
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.sign.RequestParams
import app.profile.ProfileAccessTracker
import app.rx.RxBus
import app.rx.SchedulerProvider
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMManager
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.common.activity.SpamActivity
import me.zennerel.im.activity.ChatRoomCreateActivity
import me.zennerel.im.activity.ChatSettingActivity
import me.zennerel.im.activity.ChatSettingModifyActivity
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.data.user.RelationshipResult
import me.zennerel.model.data.user.UserRelationship
import me.zennerel.model.event.RelationshipEvent
import me.zennerel.model.exception.PwError
import org.json.JSONObject

/**
 * The one-to-one chat's settings (extra "contact"): remark name, answer-free calls, a new group with
 * the peer, clearing the history, blocking, reporting and deleting the friend. Going back hands the
 * chat its result: "clearHistory" when the history was cleared and "action" 101 (remark changed),
 * 102 (block state changed, with "relationship") or 103 (friend deleted, with "relationship"; the
 * chat closes).
 */
class ChatSettingPresenter(activity: ChatSettingActivity) : BasePresenter<ChatSettingActivity>(activity) {

    /**
     * Null until initialize succeeds; every action returns early without it.
     */
    private var contact: PWUser? = null
    /**
     * One Intent gathers every result while the screen is open. A later extra with the same key
     * replaces an earlier one: a note saved after a block leaves action 101 but keeps the
     * relationship.
     */
    private val result = Intent()
    /**
     * While this is false, back finishes without setting a result.
     */
    private var changed = false

    fun initialize() {
        val activity = view ?: return
        val user = activity.intent.getParcelableExtra<PWUser>("contact")
        // A missing contact or a user id of 0 closes the screen at once.
        if (user == null || user.userId == 0) {
            activity.showToast("获取联系人信息失败")
            activity.finish()
            return
        }
        contact = user
        // A null avatar is passed as an empty string.
        activity.loadAvatar(user.avatar ?: "")
        activity.setName(user.name)
        activity.setNote(UserSession.getRemark(user.userId))
        activity.updateByRelationship(user.relationship)
        activity.setBlockChecked(isBlocking(user.relationship))
        // Friend settings are loaded only when the relationship is exactly FRIEND, not any of the
        // blocking variants.
        if (user.relationship == UserRelationship.FRIEND.value) {
            loadFriendSettings(user.userId)
        }
    }

    /** The states in which the user blocks the peer (alone or both ways). */
    private fun isBlocking(relationship: Int) = relationship == UserRelationship.FRIEND_BLOCK.value
            || relationship == UserRelationship.FRIEND_BLOCK_INTER.value
            || relationship == UserRelationship.STRANGE_BLOCK.value
            || relationship == UserRelationship.STRANGE_BLOCK_INTER.value

    private fun loadFriendSettings(friendId: Int) {
        ApiManager.apiService.getFriendSettings(friendId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(data: JSONObject) {
                        // A missing key reads as false.
                        view?.setAnswerFreeChecked(data.optBoolean(KEY_ANSWER_FREE))
                    }
                })
    }

    /** Lets the friend's calls be answered free of charge; a failed save flips the switch back. */
    fun setAnswerFree(free: Boolean) {
        val friendId = contact?.userId ?: return
        val body = RequestParams.create().put(KEY_ANSWER_FREE, free).buildBody()
        ApiManager.apiService.postFriendSettings(friendId, body)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    // The user has already moved the switch, so an error moves it back; success
                    // changes nothing.
                    override fun onError(error: PwError) {
                        view?.toggleAnswerFreeSwitch()
                    }
                })
    }

    fun blockFriend() {
        val user = contact ?: return
        ApiManager.apiService.postUserBlock(user.userId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<RelationshipResult>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(data: RelationshipResult) {
                        // The relationship the server returns is used as it stands.
                        onRelationshipChanged(user, data.relationship, ACTION_BLOCK)
                    }

                    override fun onError(error: PwError) {
                        view?.toggleBlockSwitch()
                    }
                })
    }

    /** Unblocking gives back no relationship, so it is worked out from the blocking state. */
    fun unblockFriend() {
        val user = contact ?: return
        ApiManager.apiService.deleteBlock(user.userId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(data: JSONObject) {
                        // Only the user's own block is lifted. FRIEND_BLOCK becomes FRIEND, while
                        // FRIEND_BLOCK_INTER becomes FRIEND_BE_BLOCKED, since the peer's block
                        // remains. Any other state is left as it is.
                        val relationship = when (user.relationship) {
                            UserRelationship.FRIEND_BLOCK.value -> UserRelationship.FRIEND.value
                            UserRelationship.FRIEND_BLOCK_INTER.value -> UserRelationship.FRIEND_BE_BLOCKED.value
                            UserRelationship.STRANGE_BLOCK.value -> UserRelationship.STRANGE.value
                            UserRelationship.STRANGE_BLOCK_INTER.value -> UserRelationship.STRANGE_BE_BLOCKED.value
                            else -> user.relationship
                        }
                        onRelationshipChanged(user, relationship, ACTION_BLOCK)
                    }

                    override fun onError(error: PwError) {
                        view?.toggleBlockSwitch()
                    }
                })
    }

    private fun onRelationshipChanged(user: PWUser, relationship: Int, action: Int) {
        // The contact is changed in place, so a later unblock maps from this new state.
        user.relationship = relationship
        view?.updateByRelationship(relationship)
        val event = RelationshipEvent()
        // The event carries the current user, the peer and the new relationship to RxBus
        // subscribers.
        event.userId = UserSession.userId
        event.friendId = user.userId
        event.relationship = relationship
        RxBus.getDefault().post(event)
        result.putExtra("action", action)
        result.putExtra("relationship", relationship)
        changed = true
    }

    fun onAvatarClick() {
        val activity = view ?: return
        val user = contact ?: return
        ProfileAccessTracker.withActivity(activity).setTuid(user.userId).setFrom("im").launch()
    }

    fun modifyNote() {
        val activity = view ?: return
        val user = contact ?: return
        val intent = Intent(activity, ChatSettingModifyActivity::class.java)
        intent.putExtra("title", "修改备注")
        intent.putExtra("content", UserSession.getRemark(user.userId))
        intent.putExtra("contentNullable", true)
        activity.startActivityForResult(intent, REQUEST_NOTE)
    }

    /** An empty note removes the remark; either way the contact cache and the session follow. */
    private fun saveNote(note: String) {
        val user = contact ?: return
        val request = if (note.isEmpty()) {
            ApiManager.apiService.deleteFriendNote(user.userId)
        } else {
            ApiManager.apiService.postFriendNote(user.userId, RequestParams.create().put("note", note).buildBody())
        }
        request.compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        view?.showLoading(false)
                    }

                    override fun onSuccess(data: JSONObject) {
                        view?.dismissLoading()
                        view?.setNote(note)
                        // The contact cache is updated only after the server accepts, and the
                        // session's notes reload only when that cache write succeeds.
                        disposables.add(ContactRepository.updateNote(user.userId, note)
                                .subscribe({ UserSession.loadNotes() }, { it.printStackTrace() }))
                        // Recorded for every confirmed save, even when the text is unchanged.
                        result.putExtra("action", ACTION_NOTE)
                        changed = true
                    }

                    override fun onError(error: PwError) {
                        view?.dismissLoading()
                    }
                })
    }

    /** A new group starting with the peer. */
    fun createChatroom() {
        val activity = view ?: return
        val intent = Intent(activity, ChatRoomCreateActivity::class.java)
        intent.putExtra("contact", contact)
        intent.putExtra("action", 1)
        activity.startActivity(intent)
    }

    fun reportSpam() {
        val activity = view ?: return
        val user = contact ?: return
        val intent = Intent(activity, SpamActivity::class.java)
        // 2: reported from a one-to-one chat.
        intent.putExtra("from", 2)
        intent.putExtra("spamId", user.userId.toString())
        activity.startActivity(intent)
    }

    fun clearMessages() {
        val user = contact ?: return
        // Deletes the peer's C2C conversation and local messages, keyed by the id as a string. No
        // server call is made here.
        TIMManager.getInstance().deleteConversationAndLocalMsgs(TIMConversationType.C2C, user.userId.toString())
        result.putExtra("clearHistory", true)
        changed = true
        view?.showToast("聊天记录已清空")
    }

    /** Deletes the friend with the picked reason and closes the chat too. */
    fun deleteFriend(type: Int) {
        val user = contact ?: return
        ApiManager.apiService.deleteFriend(user.userId, type)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        view?.showLoading(false)
                    }

                    override fun onSuccess(data: JSONObject) {
                        view?.dismissLoading()
                        // The cached friend is removed and the relationship set to STRANGE before
                        // going back, so the result carries action 103.
                        disposables.add(ContactRepository.deleteFriend(user.userId).subscribe({}, { it.printStackTrace() }))
                        onRelationshipChanged(user, UserRelationship.STRANGE.value, ACTION_DELETE)
                        // changed was just set, so back returns the result and closes the screen.
                        onBackPressed()
                    }

                    override fun onError(error: PwError) {
                        view?.dismissLoading()
                    }
                })
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_NOTE && resultCode == Activity.RESULT_OK) {
            // The returned text is trimmed, so a missing extra or a text of only spaces becomes
            // empty and deletes the note.
            saveNote(data?.getStringExtra("content")?.trim().orEmpty())
        }
    }

    fun onBackPressed() {
        val activity = view ?: return
        // With nothing changed, no result is set, and the caller gets the default cancelled
        // result.
        if (changed) activity.setResult(Activity.RESULT_OK, result)
        activity.finish()
    }

    companion object {
        /**
         * Request code for the note editor; the ACTION_ values go into the result's "action"
         * extra.
         */
        private const val REQUEST_NOTE = 1000
        private const val ACTION_NOTE = 101
        private const val ACTION_BLOCK = 102
        private const val ACTION_DELETE = 103
        /** The friend setting that lets this friend's calls be answered free of charge. */
        private const val KEY_ANSWER_FREE = "answerFree"
    }
}
