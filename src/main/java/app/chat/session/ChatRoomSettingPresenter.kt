/*
 * Runs a group-chat settings screen: it reads the room from the launching intent, shows the cached
 * values, then fetches the server copy of the room, the member list, the caller's own member
 * record and the IM receive option. Edits made in child screens only change the pending fields
 * (roomName, roomNotice, roomIcon, currentNickname), and handleActivityResult routes each child
 * result by request code. saveSettings compares those pending fields against the server baseline
 * (roomInfo, nickname, showNickname, muted) and sends only what differs. closeOrConfirm uses the
 * same comparison to decide between finishing and asking to save. Every Rx subscription is added
 * to the shared disposables, and every view call is null-safe.
 */
package app.chat.session

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.core.app.ActivityCompat
import app.imageurl.BasePresenter
import app.util.startCrop
import app.net.api.ApiManager
import app.net.sign.RequestParams
import app.net.callback.ApiCallback
import app.net.observer.ResultObserver
import app.rx.SchedulerProvider
import app.profile.ProfileAccessTracker
import app.download.CommonUtils
import app.download.FileNames
import app.download.ImageUploader
import app.download.PermissionUtils
import app.download.CameraFileUtils
import app.im.chat.MemberType
import app.im.chat.StringResources
import app.im.chat.invite.ChatRoomSettingMemberAdapter
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMGroupManager
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMValueCallBack
import com.tencent.imsdk.ext.group.TIMGroupReceiveMessageOpt
import com.tencent.imsdk.ext.group.TIMGroupSelfInfo
import com.yalantis.ucrop.UCrop
import me.zennerel.common.activity.AlbumCompatActivity
import me.zennerel.common.activity.SpamActivity
import me.zennerel.im.activity.ChatRoomCreateActivity
import me.zennerel.im.activity.ChatRoomMemberListActivity
import me.zennerel.im.activity.ChatRoomSettingActivity
import me.zennerel.im.activity.ChatSettingModifyActivity
import me.zennerel.model.data.im.ChatRoomInfo
import me.zennerel.model.data.im.ChatRoomMember
import me.zennerel.model.data.im.ChatRoomMemberList
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.exception.PwError
import org.json.JSONObject
import java.io.File
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.BiFunction

class ChatRoomSettingPresenter(private val activity: ChatRoomSettingActivity) : BasePresenter<ChatRoomSettingActivity>(activity) {

    /**
     * Server baseline that the pending fields are compared against; loadRoomInfo replaces it, and
     * its memberType decides whether the notice can be edited and saved.
     */
    var roomInfo: ChatRoomInfo? = null
    /**
     * Stays empty when the intent carries no room, and each load method then returns without a
     * request.
     */
    var roomId: String = ""
    var roomIcon: String? = null
    var roomName: String? = null
    /**
     * roomIcon, roomName and roomNotice start equal to roomInfo's values and diverge only through
     * edits, so an untouched screen compares as unchanged.
     */
    var roomNotice: String? = null
    var currentNickname: String? = null
    /**
     * nickname is the last value known from the server and currentNickname is the pending edit;
     * for example, server "Tom" and edit "Tim" makes saveSettings send nickname "Tim".
     */
    var nickname: String? = null
    /**
     * Server value of the show-nickname flag, compared with the show argument of saveSettings and
     * closeOrConfirm.
     */
    var showNickname: Boolean = false
    var selfUser: PWUser? = null
    /**
     * Set by loadReceiveOption; saveSettings changes the IM option only when its mute argument
     * differs from this.
     */
    var muted = true //是否消息免打扰，默认开启
    /**
     * Holds the full member list, handed to the room editor.
     */
    private val members = ArrayList<ChatRoomMember>()
    /**
     * Holds at most the first four members; the adapter keeps this same list object, so
     * loadMemberList refills it in place and then notifies.
     */
    private val previewMembers = ArrayList<ChatRoomMember>()
    private var memberAdapter: ChatRoomSettingMemberAdapter? = null
    /**
     * These request codes and the literals 9001, 9002 and 9003 are all dispatched in
     * handleActivityResult.
     */
    private val createRoomRequestCode = 1000
    private val memberListRequestCode = 1001
    private val nameRequestCode = 1002
    private val noticeRequestCode = 1003
    private val nicknameRequestCode = 1004
    /**
     * Set just before the camera launches and read back when request 9002 returns, so it must
     * survive until then.
     */
    private var cameraPhotoPath: String? = null

    init {
        // view may be null here, so every field stays at its default when no activity or extra is
        // present.
        val extra = view?.intent
        roomInfo = extra?.getParcelableExtra("roomModel")
        roomId = roomInfo?.roomId ?: ""
        roomIcon = roomInfo?.icon
        roomName = roomInfo?.name
        roomNotice = roomInfo?.notice

        nickname = view?.intent?.getStringExtra("nickname")
        currentNickname = nickname
    }

    /**
     * Requests the camera permission with code 2310 when it is missing; onPermissionResult calls
     * back in here, and the capture then writes to a file named from the current time.
     */
    fun openCamera() {
        view?.let {
            if (PermissionUtils.checkPermissions(it, Manifest.permission.CAMERA).not()) {
                ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.CAMERA), 2310)
            } else {
                cameraPhotoPath = FileNames.buildName(System.currentTimeMillis().toString())
                CommonUtils.openCamera(it, 9002, CameraFileUtils.getFile(cameraPhotoPath))
            }
        }
    }

    fun editNickname() {
        val intent = Intent(view, ChatSettingModifyActivity::class.java)
        intent.putExtra("title", "")
        // Passes the pending nickname, so reopening the editor shows the last unsaved edit.
        intent.putExtra("content", currentNickname)
        view?.startActivityForResult(intent, nicknameRequestCode)
    }

    fun editNotice() {
        val intent = Intent(view, ChatSettingModifyActivity::class.java)
        intent.putExtra("title", "")
        intent.putExtra("content", roomNotice)
        intent.putExtra("editable", false)
        intent.putExtra("isEditArea", true)
        // The edit menu is offered only when the stored memberType equals the admin value, which
        // matches the admin check that saveSettings applies to the notice.
        intent.putExtra("showEditMenu", MemberType.ADMIN.value == roomInfo?.memberType)
        // Lets the editor return an empty notice, which handleActivityResult stores as "" so that
        // clearing can be saved.
        intent.putExtra("contentNullable", true)
        view?.startActivityForResult(intent, noticeRequestCode)
    }

    fun editName() {
        val intent = Intent(view, ChatSettingModifyActivity::class.java)
        intent.putExtra("title", "")
        intent.putExtra("content", roomName)
        view?.startActivityForResult(intent, nameRequestCode)
    }

    fun openRoomEditor() {
        val intent = Intent(view, ChatRoomCreateActivity::class.java)
        intent.putParcelableArrayListExtra("roomMemberList", members)
        intent.putExtra("roomModel", roomInfo)
        // Action 2 is passed to the create screen together with the full member list; on return,
        // the member list is reloaded.
        intent.putExtra("action", 2)
        view?.startActivityForResult(intent, createRoomRequestCode)
    }

    fun openMemberList() {
        val intent = Intent(view, ChatRoomMemberListActivity::class.java)
        intent.putExtra("roomModel", roomInfo)
        view?.startActivityForResult(intent, memberListRequestCode)
    }

    fun reportRoom() {
        val intent = Intent(view, SpamActivity::class.java)
        intent.putExtra("from", 3)
        intent.putExtra("spamId", roomId)
        // Started without a result, so nothing comes back through handleActivityResult.
        view?.startActivity(intent)
    }

    override fun onPermissionResult(requestCode: Int) {
        if (requestCode == 2310) {
            openCamera()
        }
    }

    /**
     * Invoked by the member adapter's item callback with the tapped member's tuid.
     */
    fun logGroupEvent(tuid: Int) {
        ProfileAccessTracker.withActivity(activity).apply {
            setTuid(tuid)
            setGreetingSource("")
            setFrom("group")
        }.launch()
    }

    /**
     * Removes the local group conversation, then returns action 103 to the caller and closes the
     * screen.
     */
    fun deleteConversationAndExit() {
        //删除会话和本地消息
        TIMManager.getInstance().deleteConversationAndLocalMsgs(TIMConversationType.Group, roomId)
        val intent = Intent()
        intent.putExtra("action", 103)
        view?.setResult(Activity.RESULT_OK, intent)
        view?.showToast(view?.getString(StringResources.delete_success))
        view?.finish()
    }

    //======================请求结果======================
    fun loadRoomInfo() {
        if (roomId.isEmpty()) {
            return
        }
        // Replaces the baseline with the server copy, which also resets any pending name, notice
        // or icon edit that was made before the response arrived.
        ApiManager.apiService.getChatRoom(roomId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<ChatRoomInfo>() {
                    override fun onSuccess(resp: ChatRoomInfo) {
                        // Keeps the memberType already known locally, falling back to member.
                        // loadSelfMemberInfo writes memberType into whichever roomInfo is current,
                        // so either arrival order keeps it.
                        resp.memberType = roomInfo?.memberType ?: MemberType.MEMBER.value
                        roomInfo = resp
                        roomIcon = resp.icon
                        roomName = resp.name
                        roomNotice = resp.notice
                        view?.loadAvatar(resp.icon, false)
                        view?.setChatRoomName(resp.name)

                        // An empty or null notice shows the "no announcement" placeholder instead
                        // of a blank.
                        if (resp.notice.isNullOrEmpty()) {
                            view?.setChatRoomNotice(view?.getString(StringResources.group_announcement_none))
                        } else {
                            view?.setChatRoomNotice(resp.notice)
                        }

                        view?.setMemberCountText(view?.getString(StringResources.show_all_group_members, resp.memberTotal))
                    }

                    override fun onSubscribe(disposable: Disposable) {
                        disposables.add(disposable)
                    }
                })
    }

    fun loadSelfMemberInfo() {
        if (roomId.isEmpty()) {
            return
        }
        ApiManager.apiService.getChatRoomMe(roomId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<org.json.JSONObject>() {
                    override fun onSuccess(resp: org.json.JSONObject) {
                        // Sets both the baseline and the pending nickname, so an edit made before
                        // this response is discarded.
                        nickname = resp.optString("nickname", "")
                        showNickname = resp.optBoolean("isShowNickname", false)
                        // Missing memberType falls back to member, which hides notice editing and
                        // keeps the notice out of saveSettings.
                        roomInfo?.memberType = resp.optInt("memberType", MemberType.MEMBER.value)
                        currentNickname = nickname
                        view?.setChatRoomNickname(nickname)
                        view?.setShowNicknameEnabled(showNickname)
                    }

                    override fun onSubscribe(disposable: Disposable) {
                        disposables.add(disposable)
                    }
                })
    }


    fun loadMemberList() {
        if (roomId.isEmpty()) {
            return
        }
        ApiManager.apiService.getChatRoomMembers(roomId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<ChatRoomMemberList>() {
                    override fun onSuccess(resp: ChatRoomMemberList) {
                        // A response without members leaves the current lists and count untouched.
                        val memberList = resp.members ?: return
                        // The count becomes the list size; for example, 10 members gives members
                        // 10 entries, previewMembers 4, and shows 10.
                        roomInfo?.memberTotal = memberList.size
                        members.clear()
                        previewMembers.clear()
                        memberList.forEachIndexed { index, chatRoomMember ->
                            members.add(chatRoomMember)
                            if (index < 4) {
                                previewMembers.add(chatRoomMember)
                            }
                        }
                        memberAdapter?.notifyDataSetChanged()
                        view?.setMemberCountText(view?.getString(StringResources.show_all_group_members, members.size))
                    }

                    override fun onSubscribe(disposable: Disposable) {
                        disposables.add(disposable)
                    }
                })
    }

    /**
     * 是否开启消息免打扰
     */
    fun loadReceiveOption() {
        if (roomId.isEmpty()) {
            return
        }
        TIMGroupManager.getInstance().getSelfInfo(roomId, object : TIMValueCallBack<TIMGroupSelfInfo> {
            override fun onSuccess(info: TIMGroupSelfInfo) {
                // Only ReceiveAndNotify counts as not muted; any other option is treated as muted,
                // and the view's switch shows the muted state.
                if (info.recvOpt == TIMGroupReceiveMessageOpt.ReceiveAndNotify) {
                    muted = false
                    view?.setNotifyEnabled(false)
                } else {
                    muted = true
                    view?.setNotifyEnabled(true)
                }
            }

            // If the IM lookup fails, the setting is treated as not muted.
            override fun onError(code: Int, desc: String?) {
                muted = false
                view?.setNotifyEnabled(false)
            }
        })
    }

    fun quitGroup() {
        ApiManager.apiService.deleteChatRoomMembers(roomId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<org.json.JSONObject>() {
                    override fun onSuccess(resp: org.json.JSONObject) {
                        // The error path also exits, so the local conversation is removed and the
                        // screen closes whether or not the server call succeeded.
                        deleteConversationAndExit()
                    }

                    override fun onError(error: PwError) {
                        deleteConversationAndExit()
                    }

                    override fun onSubscribe(disposable: Disposable) {
                        disposables.add(disposable)
                    }
                })
    }

    //======================页面交互======================
    fun bindRoomInfo() {
        val room = roomInfo
        // Without a room from the intent there is nothing to show, so the screen closes.
        if (room == null) {
            view?.finish()
            return
        }
        view?.setChatRoomName(room.name)
        view?.loadAvatar(room.icon, false)

        if (room.notice.isNullOrEmpty()) {
            view?.setChatRoomNotice(view?.getString(StringResources.group_announcement_none))
        } else {
            view?.setChatRoomNotice(room.notice)
        }

        view?.setMemberCountText(view?.getString(StringResources.show_all_group_members, room.memberTotal))

        //数据状态
        if (room.isAuditing) {
            view?.onLoadComplete()
        }

        // The adapter is built over previewMembers, so later in-place refills show up once it is
        // notified.
        memberAdapter = ChatRoomSettingMemberAdapter(view!!, previewMembers) {
            logGroupEvent(it)
        }

        // The network loads and the adapter attachment wait for the self user, which saveSettings
        // later uses for the IM member update.
        fetchSelfUser {
            selfUser = it
            loadRoomInfo()
            loadMemberList()
            loadSelfMemberInfo()
            loadReceiveOption()
            view?.setMemberAvatarAdapter(memberAdapter)
        }
    }

    fun pickPhoto() {
        val intent = Intent(view, AlbumCompatActivity::class.java)
        // One picture only; handleActivityResult crops the first returned path.
        intent.putExtra("max_select", 1)
        intent.putExtra("from", "group_profile_picture")
        view?.startActivityForResult(intent, 9001)
    }

    fun saveSettings(show: Boolean, mute: Boolean) {
        view?.showLoading(false)

        val requestParams = RequestParams.create()
        // A name is sent only if it is non-empty and differs, so clearing the name is never sent.
        if (roomName.isNullOrEmpty().not() && roomName != roomInfo?.name) {
            requestParams.put("name", roomName)
        }
        // The notice may be sent empty to clear it, but only when the stored memberType is admin.
        if (roomNotice != roomInfo?.notice && MemberType.ADMIN.value == roomInfo?.memberType) {
            requestParams.put("notice", roomNotice)
        }
        if (roomIcon.isNullOrEmpty().not() && roomIcon != roomInfo?.icon) {
            requestParams.put("icon", roomIcon)
        }

        val nicknameParams = RequestParams.create()
        // An empty currentNickname differs from a set nickname and is sent, clearing it on the
        // server.
        if (currentNickname != nickname) {
            //nickname改变
            nicknameParams.put("nickname", currentNickname)
        }
        if (showNickname != show) {
            //showNickname改变
            nicknameParams.put("isShowNickname", show)
        }

        // Each side is either a real PUT or an empty JSONObject, so zip always gets one item from
        // each side. The room update's response is the one kept, so a nickname-only save yields an
        // empty object with no tips and no audit toast.
        Observable.zip(
                if (requestParams.size() > 0) ApiManager.apiService.putChatRoom(roomId, requestParams.buildBody()).compose(SchedulerProvider.ioOnly()) else Observable.just(JSONObject()),
                if (nicknameParams.size() > 0) ApiManager.apiService.putChatRoomMe(roomId, nicknameParams.buildBody()).compose(SchedulerProvider.ioOnly()) else Observable.just(JSONObject()),
                //取第一个
                BiFunction<JSONObject, JSONObject, JSONObject> { first, _ -> first }
        )
                .observeOn(SchedulerProvider.mainThread())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSuccess(resp: JSONObject) {
                        view?.dismissLoading()

                        if (resp.optBoolean("isAuditing")) {
                            view?.showToast(StringResources.chatroom_settings_auditing)
                        }

                        val intent = Intent()

                        // The first tip is passed on as the name tip and the second as the notice
                        // tip; missing entries add no extra.
                        val tips = resp.optJSONArray("tips")
                        if (tips != null && tips.length() > 0) {
                            intent.putExtra("modifyRoomNameTips", tips.optString(0))
                            if (tips.length() > 1) {
                                intent.putExtra("modifyRoomNoticeTips", tips.optString(1))
                            }
                        }

                        // Result extras are added only for fields that were actually sent, so the
                        // caller can tell what changed.
                        if (requestParams.containsKey("name")) {
                            intent.putExtra("roomName", roomName)
                        }

                        if (requestParams.containsKey("notice")) {
                            intent.putExtra("roomNotice", roomNotice)
                        }

                        if (requestParams.containsKey("icon")) {
                            intent.putExtra("roomIcon", roomIcon)
                        }

                        if (nicknameParams.containsKey("nickname")) {
                            intent.putExtra("nickname", currentNickname)
                        }

                        if (nicknameParams.containsKey("isShowNickname")) {
                            intent.putExtra("showNickname", show)
                        }

                        // Action 106 marks the result as a settings save for the caller.
                        intent.putExtra("action", 106)
                        view?.setResult(Activity.RESULT_OK, intent)
                        view?.finish()
                    }

                    // On failure the screen stays open with the edits kept; errorMessage returns
                    // an empty message.
                    override fun onError(error: PwError) {
                        view?.dismissLoading()
                    }

                    override fun onSubscribe(disposable: Disposable) {
                        disposables.add(disposable)
                    }

                    override fun errorMessage(): String {
                        return ""
                    }
                })

        // The mute change does not wait for the zipped PUTs; it runs right after they are
        // subscribed, and its outcome is ignored through NoOpCallBack.
        if (mute == muted) {
            //消息接收状态没有改变
            return
        }

        // Muting maps to ReceiveNotNotify and unmuting maps to ReceiveAndNotify, the one option
        // loadReceiveOption reads as not muted.
        val option = if (mute) {
            com.tencent.imsdk.TIMGroupReceiveMessageOpt.ReceiveNotNotify
        } else {
            com.tencent.imsdk.TIMGroupReceiveMessageOpt.ReceiveAndNotify
        }
        val param = TIMGroupManager.ModifyMemberInfoParam(roomId, selfUser?.userId.toString())
        param.receiveMessageOpt = option
        TIMGroupManager.getInstance().modifyMemberInfo(param, NoOpCallBack())
    }

    fun closeOrConfirm(show: Boolean, mute: Boolean) {
        // Any pending difference opens the save dialog; for example, a name edited from "A" to "B"
        // and back to "A" compares equal and just closes.
        if (show == showNickname && mute == muted && currentNickname == nickname && roomName == roomInfo?.name && roomNotice == roomInfo?.notice && roomIcon == roomInfo?.icon) {
            view?.finish()
            return
        }
        view?.showSaveChangesDialog()
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed child screens change nothing.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (requestCode == nameRequestCode) {
            val name = data?.getStringExtra("content")
            // A null name is ignored; an empty one is kept locally, but saveSettings does not send
            // it.
            if (name != null) {
                roomName = name
                view?.setChatRoomName(name)
            }
        } else if (requestCode == noticeRequestCode) {
            val notice = data?.getStringExtra("content")
            // Null and empty both become "", so the baseline comparison and the save treat them as
            // a clear.
            if (notice.isNullOrEmpty()) {
                roomNotice = ""
                view?.setChatRoomNotice(view?.getString(StringResources.group_announcement_none))
            } else {
                roomNotice = notice
                view?.setChatRoomNotice(notice)
            }
        } else if (requestCode == 9001) {//选择图片
            val paths = data?.getStringArrayListExtra("album_result")
            // Stops with an error toast unless there is a non-empty first path.
            if (paths.isNullOrEmpty() || android.text.TextUtils.isEmpty(paths[0])) {
                view?.showToast("获取图片出错")
                return
            }
            startCrop(paths[0])
        } else if (requestCode == 9002) { //拍照
            // Rebuilds the capture file from the path saved in openCamera.
            val file = CameraFileUtils.getFile(cameraPhotoPath)
            if (android.text.TextUtils.isEmpty(file.absolutePath)) {
                view?.showToast("获取图片出错")
                return
            }
            startCrop(file.absolutePath)
        } else if (requestCode == 9003) {
            if (data == null) {
                view?.showToast("获取图片出错")
                return
            }
            // Takes the crop output, shows it as a local preview at once, then uploads it.
            val resultUri = UCrop.getOutput(data)
            val resultPath: String = resultUri?.path ?: ""
            if (resultPath.isEmpty()) {
                view?.showToast("获取图片出错")
                return
            }
            view?.loadAvatar(resultPath, true)
            compressAvatar(resultPath)
        } else if (requestCode == nicknameRequestCode) {
            val nickname = data?.getStringExtra("content")
            // An empty edit clears the pending nickname and falls back to showing the user's own
            // name.
            if (nickname.isNullOrEmpty()) {
                currentNickname = ""
                view?.setChatRoomNickname(selfUser?.name)
            } else {
                currentNickname = nickname
                view?.setChatRoomNickname(nickname)
            }
        } else if (requestCode == createRoomRequestCode || requestCode == memberListRequestCode) {
            // Membership may have changed in either screen, so the lists and count are reloaded.
            loadMemberList()
        }
    }

    /**
     * Uploads the cropped file; only a successful upload sets roomIcon to the returned value,
     * which saveSettings then sends as the icon, while a failure leaves the earlier icon pending.
     */
    private fun compressAvatar(filePath: String) {
        view?.showLoading(false)

        val disposable = ImageUploader.uploadFile(filePath, 9)
                .compose(SchedulerProvider.ioToMain())
                .subscribe({
                    view?.dismissLoading()
                    roomIcon = it
                }, {
                    view?.dismissLoading()
                    view?.showToast("")
                })
        disposables.add(disposable)
    }

    /**
     * Crops with a 1:1 aspect ratio, and the result comes back as request 9003.
     */
    private fun startCrop(imagePath: String) {
        view?.let {
            val uri = Uri.fromFile(File(imagePath))
            it.startCrop(uri, 1f, 1f, 9003)
        }
    }

    /**
     * Ignores both outcomes of the IM member update, so muted is not updated after a save.
     */
    class NoOpCallBack : TIMCallBack {
        override fun onError(error: Int, message: String?) {

        }

        override fun onSuccess() {

        }
    }
}
