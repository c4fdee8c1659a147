/*
 * Runs the friend picker. setup reads the mode from the intent, then friends are synced from the
 * server into the local cache page by page and listed. The list's selectedList and the strip
 * (invitedAdapter) hold the picks and are kept in step by hand; the title count and the default
 * group name are read from selectedList. An avatar goes from album or camera to a square crop and
 * then an upload, leaving its url in roomIcon for createRoom. Confirm either posts new members to
 * the existing room or creates a room and opens its chat, with each request added to disposables.
 */
package app.chat.session

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import app.cache.user.ContactRepository
import app.call.common.UserSession
import app.db.CacheDatabase
import app.download.CameraFileUtils
import app.download.CommonUtils
import app.download.FileNames
import app.download.ImageUploader
import app.download.PermissionUtils
import app.im.chat.MemberType
import app.im.chat.R
import app.im.chat.invite.InviteMemberAdapter
import app.im.chat.invite.InvitedUserAdapter
import app.im.chat.message.RedEnvelopeJson
import app.imageurl.BasePresenter
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.sign.RequestParams
import app.rx.SchedulerProvider
import app.service.ServiceRegistry
import app.util.startCrop
import com.yalantis.ucrop.UCrop
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.common.activity.AlbumCompatActivity
import me.zennerel.im.activity.ChatRoomCreateActivity
import me.zennerel.model.data.im.ChatRoomInfo
import me.zennerel.model.data.im.ChatRoomMember
import me.zennerel.model.data.user.Friend
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.exception.PwError
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The friend picker of ChatRoomCreateActivity, in two modes:
 * - action 2 (from the group settings, extras "roomModel" and "roomMemberList"): the room's members
 *   show as picked and fixed; confirming adds the newly picked friends to the room.
 * - otherwise (from a one-to-one chat, extra "contact"): the chat's peer is row 0, picked and fixed;
 *   confirming creates a group of the picked friends (at least 2) with the typed or default name
 *   and the chosen avatar, then opens it.
 */
class GroupCreatePresenter(activity: ChatRoomCreateActivity) : BasePresenter<ChatRoomCreateActivity>(activity) {

    private var editMode = false
    private var roomInfo: ChatRoomInfo? = null
    /**
     * The one-to-one peer from the "contact" extra; read only outside edit mode.
     */
    private var contact: PWUser? = null
    /**
     * Filled asynchronously by setup and may still be null when createRoom runs; both uses there
     * have fallbacks.
     */
    private var selfUser: PWUser? = null
    /**
     * The full list shown when no search is active, with the peer at row 0 in create mode;
     * searches filter this list.
     */
    private val friends = ArrayList<Friend>()
    private val inviteAdapter = InviteMemberAdapter(activity, this)
    private val invitedAdapter = InvitedUserAdapter(activity) { friend ->
        // A friend removed from the strip is unpicked in the list as well.
        inviteAdapter.removeSelectedFriend(friend)
        view?.updateInvitedUserLayout(inviteAdapter.selectedList.size)
        refreshTitle()
    }
    /**
     * The camera file name, kept between takePhoto and the TAKE_PHOTO result that finds the file
     * by it.
     */
    private var cameraPhotoPath: String? = null
    /**
     * The uploaded avatar url; it stays null until an upload succeeds.
     */
    private var roomIcon: String? = null

    fun setup(savedInstanceState: Bundle?) {
        val activity = view ?: return
        val intent = activity.intent
        editMode = intent.getIntExtra("action", 0) == EDIT_ACTION
        roomInfo = intent.getParcelableExtra("roomModel")
        contact = intent.getParcelableExtra("contact")
        if (editMode) {
            val members = intent.getParcelableArrayListExtra<Parcelable>("roomMemberList")
            // Entries that are not ChatRoomMember are skipped; the kept members count toward the
            // title total only, not toward the picks.
            members?.forEach { if (it is ChatRoomMember) inviteAdapter.chatRoomMembers.add(it) }
            activity.hideAvatarNameLayout()
        } else {
            activity.showAvatarNameLayout()
        }
        activity.setupChooseFriendsList(inviteAdapter)
        activity.setInvitedUserRecyclerView(invitedAdapter)
        // Starts at zero picks, before any friend list has loaded.
        activity.updateInvitedUserLayout(0)
        fetchSelfUser { selfUser = it }
        syncFriends()
        refreshTitle()
    }

    /** Saves the server's friend pages after the latest stored sync id, then lists the stored friends. */
    private fun syncFriends() {
        // Without the secondary database there is no sync, and the cached friends are listed as
        // they are.
        val db = CacheDatabase.getLazyInstance().secondaryDb ?: return loadFriends()
        // Each round reads the latest stored sync id, fetches the page after it, and lets
        // FriendSyncMapper store it. While the mapper yields true, another round runs. A false
        // ends the sync and lists the friends, and a failure at any step lists what is cached.
        disposables.add(ContactRepository.loadLatestSyncId(db)
                .flatMap { ApiManager.apiService.getFriends(hashMapOf<String, Any>("next" to it)).compose(SchedulerProvider.ioToMain()) }
                .map(FriendSyncMapper(db))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ if (it) syncFriends() else loadFriends() }, { loadFriends() }))
    }

    private fun loadFriends() {
        disposables.add(ContactRepository.loadFriends()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list ->
                    friends.clear()
                    friends.addAll(list)
                    // The peer must be moved before the adapter gets the list, so it shows as row
                    // 0.
                    if (!editMode) putContactFirst()
                    inviteAdapter.setWholeList(friends)
                    inviteAdapter.notifyDataSetChanged()
                    if (friends.isEmpty()) view?.showEmptyView() else view?.hideEmptyView()
                    if (!editMode) {
                        // The peer is picked from the start and cannot be removed.
                        friends.firstOrNull()?.let { peer ->
                            if (peer.isAdded) {
                                inviteAdapter.selectedList.add(peer)
                                invitedAdapter.addFriend(peer)
                                view?.updateInvitedUserLayout(invitedAdapter.friendList.size)
                            }
                        }
                        // Run after the peer is picked, so the default name starts with the peer's
                        // name.
                        updateDefaultGroupName()
                    }
                    refreshTitle()
                }, {
                    // A load failure shows the empty view whatever was listed before.
                    view?.showEmptyView()
                }))
    }

    /** Moves the one-to-one chat's peer to row 0, picked and fixed. */
    private fun putContactFirst() {
        val peer = contact ?: return
        // Matched by userId. A peer missing from the cached friends gets a row built from the
        // contact's name and avatar.
        val index = friends.indexOfFirst { it.userId == peer.userId }
        val friend = if (index >= 0) friends.removeAt(index) else Friend(userId = peer.userId, name = peer.name, avatar = peer.avatar)
        friend.isAdded = true
        friend.clickable = false
        friends.add(0, friend)
    }

    fun onSearchTextChanged(text: String) {
        val keyword = text.trim()
        // After trim, whitespace-only input counts as empty and brings back the full list.
        if (keyword.isEmpty()) {
            inviteAdapter.clearFindOutList()
            inviteAdapter.notifyDataSetChanged()
            if (friends.isEmpty()) view?.showEmptyView() else view?.hideEmptyView()
            return
        }
        // Names and the keyword are compared in pinyin, so "zhang" finds 张.
        val input = CommonUtils.transformChars(keyword).toLowerCase()
        // Matched against the same formatted name the group name uses, so a search finds what the
        // user sees.
        val found = ArrayList(friends.filter {
            CommonUtils.transformChars(UserSession.formatName(it.userId, it.name ?: "")).toLowerCase().contains(input)
        })
        inviteAdapter.setFindOutList(found)
        inviteAdapter.notifyDataSetChanged()
        if (found.isEmpty()) view?.showEmptyView() else view?.hideEmptyView()
    }

    fun onFriendSelected(friend: Friend) {
        // Only the strip and its count change here; the title and default name follow through
        // refreshTitle and updateDefaultGroupName.
        invitedAdapter.addFriend(friend)
        view?.updateInvitedUserLayout(invitedAdapter.friendList.size)
        // Scrolls to the strip's last position.
        view?.scrollInvitedUserTo(invitedAdapter.friendList.size - 1)
    }

    fun onFriendDeselected(friend: Friend) {
        invitedAdapter.removeFriend(friend)
        view?.updateInvitedUserLayout(invitedAdapter.friendList.size)
    }

    /**
     * The default name is the picked friends' names joined with ","; it fills the name field while
     * the user has not typed a name of their own.
     */
    fun updateDefaultGroupName() {
        // The name field is hidden in edit mode.
        if (editMode) return
        val activity = view ?: return
        val name = inviteAdapter.selectedList.joinToString(",") { UserSession.formatName(it.userId, it.name ?: "") }
        val typed = activity.getGroupNameText()
        // The field is overwritten only while it is empty or still shows the previous default. If
        // the field shows "Ann" and Bo is picked, it becomes "Ann,Bo". If the user typed "Team",
        // it stays "Team".
        if (typed.isEmpty() || typed == activity.getDefaultGroupName()) {
            activity.setGroupNameText(name)
        }
        // Stored after the check, so the next call can tell whether the field still holds an
        // untouched default.
        activity.setDefaultGroupName(name)
    }

    fun refreshTitle() {
        // Passes the picks and the room's total after adding. A room of 5 with 2 picked gives (2,
        // 7); in create mode chatRoomMembers is empty, so both numbers are the pick count.
        view?.updateTitleWithCount(inviteAdapter.selectedList.size, inviteAdapter.chatRoomMembers.size + inviteAdapter.selectedList.size)
    }

    fun takePhoto() {
        val activity = view ?: return
        if (!PermissionUtils.checkPermissions(activity, Manifest.permission.CAMERA)) {
            // onPermissionGranted calls takePhoto again once CAMERA_PERMISSION is granted.
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION)
            return
        }
        // Kept in the field so the TAKE_PHOTO result can find the file.
        cameraPhotoPath = FileNames.buildName(System.currentTimeMillis().toString())
        CommonUtils.openCamera(activity, TAKE_PHOTO, CameraFileUtils.getFile(cameraPhotoPath))
    }

    override fun onPermissionGranted(requestCode: Int) {
        if (requestCode == CAMERA_PERMISSION) takePhoto()
    }

    fun pickGroupAvatar() {
        val intent = Intent(view, AlbumCompatActivity::class.java)
        intent.putExtra("max_select", 1)
        intent.putExtra("from", "group_profile_picture")
        view?.startActivityForResult(intent, PICK_PHOTO)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled or failed album, camera or crop result is ignored.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            PICK_PHOTO -> {
                // Only the first path is used, matching max_select 1.
                val path = data?.getStringArrayListExtra("album_result")?.firstOrNull()
                if (path.isNullOrEmpty()) {
                    showToast("获取图片出错")
                } else {
                    crop(path)
                }
            }
            // The camera result carries no path; the file is found again from cameraPhotoPath.
            TAKE_PHOTO -> crop(CameraFileUtils.getFile(cameraPhotoPath).absolutePath)
            CROP_PHOTO -> {
                val path = data?.let { UCrop.getOutput(it)?.path }
                if (path.isNullOrEmpty()) {
                    showToast("获取图片出错")
                    return
                }
                // The preview shows before the upload ends. roomIcon is set only on upload
                // success, so a confirm during the upload uses the fallback icon.
                view?.loadGroupAvatar(path)
                uploadAvatar(path)
            }
        }
    }

    private fun crop(path: String) {
        // A 1:1 crop; its result comes back as CROP_PHOTO.
        view?.startCrop(Uri.fromFile(File(path)), 1f, 1f, CROP_PHOTO)
    }

    private fun uploadAvatar(path: String) {
        view?.showLoading(false)
        disposables.add(ImageUploader.uploadFile(path, 9)
                .compose(SchedulerProvider.ioToMain())
                .subscribe({
                    view?.dismissLoading()
                    roomIcon = it
                }, {
                    view?.dismissLoading()
                    // After a failed upload roomIcon keeps its earlier value, null or the last
                    // successful url.
                    showToast("头像上传失败")
                }))
    }

    fun showToast(message: String?) {
        view?.showToast(message)
    }

    fun onConfirmClick() {
        if (editMode) inviteMembers() else createRoom()
    }

    /** Adds the newly picked friends to the room; with none picked the screen just closes. */
    private fun inviteMembers() {
        val roomId = roomInfo?.roomId
        val picked = inviteAdapter.selectedList
        // A missing room id or no new picks closes the screen without a result.
        if (roomId.isNullOrEmpty() || picked.isEmpty()) {
            view?.finish()
            return
        }
        val members = JSONArray()
        // Only selectedList is sent; the existing members sit in chatRoomMembers.
        picked.forEach { members.put(it.userId) }
        val body = RequestParams.create().put("members", members).buildBody()
        ApiManager.apiService.postChatRoomMembers(roomId, body)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        view?.showLoading(false)
                    }

                    override fun onSuccess(data: JSONObject) {
                        view?.dismissLoading()
                        // RESULT_OK tells the opener that members were added.
                        view?.setResult(Activity.RESULT_OK)
                        view?.finish()
                    }

                    override fun onError(error: PwError) {
                        // On error the screen stays open, so confirm can be pressed again.
                        view?.dismissLoading()
                    }
                })
    }

    /** Creates the room from the picked friends (at least 2, the creator not counted) and opens it. */
    private fun createRoom() {
        // Copied, so picks changed during the request do not alter the count and names used on
        // success.
        val picked = ArrayList(inviteAdapter.selectedList)
        // In create mode the peer is one of the picks, so the peer plus one friend is enough.
        if (picked.size < 2) {
            view?.showToastRes(R.string.choose_at_least_2_people)
            return
        }
        val activity = view ?: return
        // An empty field falls back to the stored default name.
        val name = activity.getGroupNameText().ifEmpty { activity.getDefaultGroupName() }
        // Without an uploaded icon, the creator's avatar up to the first "/" is used: "abc/d.jpg"
        // gives "abc". With no avatar, "" is sent.
        val icon = roomIcon ?: selfUser?.avatar?.split("/")?.first() ?: ""
        val members = JSONArray()
        picked.forEach { members.put(it.userId) }
        val body = RequestParams.create().apply {
            put("name", name)
            put("icon", icon)
            put("members", members)
        }.buildBody()
        ApiManager.apiService.postChatRoom(body)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        view?.showLoading(false)
                    }

                    override fun onSuccess(data: JSONObject) {
                        view?.dismissLoading()
                        val room = ChatRoomInfo()
                        room.roomId = data.optString("roomId")
                        room.name = name
                        room.icon = icon
                        // Falls back to the session's user id when selfUser has not loaded yet.
                        room.ownerId = selfUser?.userId ?: UserSession.userId
                        room.memberType = MemberType.ADMIN.value
                        // Counts the picked friends only, as the request does.
                        room.memberTotal = picked.size
                        showToast("创建成功")
                        val names = picked.joinToString(",") { UserSession.formatName(it.userId, it.name ?: "") }
                        // Saved locally so the new chat opens with the join notice naming the
                        // picks.
                        RedEnvelopeJson.saveGroupTip(room.roomId ?: "", room.name, room.icon, room.ownerId,
                                "$names 已加入群组，互相打个招呼吧", 0, 0)
                        view?.let {
                            // The picker then finishes, so going back from the chat does not
                            // return to it.
                            ServiceRegistry.imService?.openChatWithTag(it, room, Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            it.finish()
                        }
                    }

                    override fun onError(error: PwError) {
                        view?.dismissLoading()
                    }
                })
    }

    companion object {
        /**
         * Matches the "action" extra. The request codes below are all distinct, so
         * onActivityResult and onPermissionGranted can tell results apart.
         */
        private const val EDIT_ACTION = 2
        private const val PICK_PHOTO = 9001
        private const val TAKE_PHOTO = 9002
        private const val CROP_PHOTO = 9003
        private const val CAMERA_PERMISSION = 2310
    }
}
