/*
 * Drives a group chat screen on the Tencent IM SDK: it reads the room from the launching intent,
 * waits for the signed-in user, then builds the MessageAdapter over messageList and opens the
 * group conversation. messageList is the one list the adapter also renders, kept oldest first;
 * history pages of 20 are inserted at its front, while incoming and outgoing messages are appended
 * at its end, each change followed by an adapter notification. Every outgoing message pairs its
 * content element with a custom element holding sender and room JSON from putSenderInfo, is shown
 * locally first, and then goes out through sendAndPush. Voice notes are recorded through
 * VoiceRecorder into a file made by createRecordFile, and played through the shared AudioPlayer,
 * with playingMessage marking the row being played. Results from the member picker, red envelope
 * screen, album and room settings come back through onActivityResult.
 */
package app.chat.session

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import com.bugtags.library.Bugtags
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMFaceElem
import com.tencent.imsdk.TIMImageElem
import com.tencent.imsdk.TIMImageType
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageStatus
import com.tencent.imsdk.TIMSoundElem
import com.tencent.imsdk.TIMTextElem
import com.tencent.imsdk.TIMValueCallBack
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import app.util.WindowExtensions
import app.util.orDefault
import app.call.common.ChannelUtil.AppConfig
import app.call.common.CallState
import app.im.ImManager
import app.audio.AudioPlayer
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.profile.ProfileAccessTracker
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.cache.user.UserDao
import app.download.FileNames
import app.download.StorageUtils
import app.download.ValidateUtils
import app.upload.speech.VoiceRecorder
import app.im.chat.CustomMessageStatus
import app.im.chat.MemberType
import app.im.chat.StringResources
import app.im.chat.invite.MessageAdapter
import app.im.chat.message.RedEnvelopeJson
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject
import me.zennerel.common.activity.AlbumCompatActivity
import me.zennerel.common.activity.ImagePagerActivity
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.im.activity.ChatRoomActivity
import me.zennerel.im.activity.ChatRoomMemberListActivity
import me.zennerel.im.activity.ChatRoomRedEnvelopeActivity
import me.zennerel.im.activity.ChatRoomSettingActivity
import me.zennerel.im.model.BaseSticker
import me.zennerel.im.model.BigSticker
import me.zennerel.im.model.ChatRoomMessage
import me.zennerel.im.model.EmojiSticker
import me.zennerel.im.model.GifSticker
import me.zennerel.model.data.im.ChatRoomInfo
import me.zennerel.model.data.im.ChatRoomMember
import me.zennerel.model.data.im.RedEnvelope
import me.zennerel.model.data.main.MainBundle
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.enums.ImAdminIdEnum
import me.zennerel.model.event.ChargeEvent
import me.zennerel.model.event.im.GreetingLikeCountEvent
import me.zennerel.model.event.im.GroupEvent
import me.zennerel.model.exception.PwError
import timber.log.Timber

/**
 * activity is used only for ProfileAccessTracker in openShareDialog; every other screen call goes
 * through view with ?., so those calls do nothing while view is null.
 */
class ChatRoomPresenter(private val activity: ChatRoomActivity) : ConversationPresenter<ChatRoomActivity>(activity) {

    /**
     * Set in the fetchSelfUser callback; until then putSenderInfo falls back to gender 1 and has
     * no account name to use.
     */
    private var selfUser: PWUser? = null
    /**
     * Nickname inside this room: first the account name, then the server value from loadMemberInfo
     * (possibly empty), then any value returned by the settings screen. Empty makes putSenderInfo
     * use the account name.
     */
    private var selfNickName: String = ""
    /**
     * Taken from the intent, then replaced wholesale by the server copy in fetchRoomInfo; the
     * settings screen result edits its fields in place.
     */
    private var roomInfo: ChatRoomInfo? = null
    /**
     * Created only once the self user is known; before that every adapter?. call is skipped.
     */
    private var adapter: MessageAdapter? = null
    /**
     * True while a history page is in flight; checkHistoryLoad will not start another, and the
     * loadHistoryMessages callbacks drop their result once it is false.
     */
    private var isLoadingHistory: Boolean = false
    /**
     * The message whose voice is playing; stopPlayingMessage and both player listeners reset its
     * playStatus to 3 and clear it.
     */
    private var playingMessage: ChatRoomMessage? = null
    /**
     * Nickname display switch from loadMemberInfo or the settings screen, passed to the adapter
     * together with selfNickName each time it changes.
     */
    private var showNickname: Boolean = false
    /**
     * Set by send or resend errors 10007 and 10010 and never cleared in this class; it blocks
     * openRedEnvelope and openRoomSetting.
     */
    private var noPermission = false
    /**
     * Target of the next recording, made by createRecordFile; deleted on cancel or when a
     * recording is too short.
     */
    private var recordFile: File? = null
    private var recordSeconds: Int = 0
    private var voiceRecorder: VoiceRecorder? = null
    /**
     * Becomes false once a page returns fewer than 20 messages or the list is empty;
     * checkHistoryLoad then stops asking for more.
     */
    private var hasMoreHistory = true
    /**
     * The same instance is handed to MessageAdapter, so each change here is followed by a matching
     * notify call to keep rows and positions in step.
     */
    private val messageList = ArrayList<ChatRoomMessage>()
    /**
     * Whether appended messages jump the list to the bottom; the view sets it through
     * setAutoScroll and every local send forces it back to true.
     */
    private var autoScroll: Boolean = true
    /**
     * Shared player instance; destroy releases it and playVoice replaces its listeners on each
     * play.
     */
    private val player = AudioPlayer.getInstance()
    /**
     * Gate for sending a finished recording: startRecording sets it and cancelRecording clears it.
     */
    private var isInForeground = true
    /**
     * Request codes told apart in onActivityResult; the album uses the literal 9001 in both
     * openAlbum and onActivityResult, so those two must change together.
     */
    private val requestSetting = 1000
    private val requestMember = 1001
    private val requestEnvelope = 1002

    fun loadRoomFromIntent() {
        val intent = view?.intent
        roomInfo = intent?.getParcelableExtra<ChatRoomInfo>("roomModel")
        // A missing room or an empty room id ends the screen at once, before any subscription or
        // the recorder is set up.
        if (roomInfo == null || roomInfo?.roomId.isNullOrEmpty()) {
            view?.showToast("获取群组信息失败")
            view?.finish()
            return
        }

        // A null or 0 member type is treated as an ordinary member until loadMemberInfo or
        // fetchRoomInfo brings the real value.
        if (roomInfo?.memberType == null || roomInfo?.memberType == 0) {
            roomInfo?.memberType = MemberType.MEMBER.value
        }
        setTitle(roomInfo?.name)

        // Everything that needs the adapter runs inside this callback, so the conversation is
        // opened and both room requests start only after the user is known; the event
        // subscriptions and recorder below are set up right away.
        fetchSelfUser { user ->
            selfUser = user
            selfNickName = user.name.orDefault()
            adapter = MessageAdapter(view!!, messageList, showNickname, this)
            adapter?.setUserInfo(user.avatar, user.name, selfNickName, user.gender)
            view?.setUpRecyclerView(adapter!!)
            startChat(TIMConversationType.Group, roomInfo?.roomId)
            fetchRoomInfo()
            loadMemberInfo()
        }

        disposables.add(RxBus.getDefault().toObservable(GroupEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Action 105 only refreshes the member count in the title; action 107 injects
                    // a message built from the event body; any other action is ignored.
                    if (it.action == 105) {
                        roomInfo?.memberTotal = it.memberSize
                        setTitle(roomInfo?.name)
                    } else if (it.action == 107) {
                        // The 107 message is added to the list only: it carries this user's sender
                        // info but is neither sent nor saved to the conversation.
                        val timMessage = TIMMessage()
                        val timCustomElem = TIMCustomElem()
                        val jsonObject = JSONObject(it.messageBody)
                        putSenderInfo(jsonObject, it.messageType)
                        timCustomElem.data = jsonObject.toString().toByteArray()
                        timMessage.addElement(timCustomElem)
                        val chatRoomMessage = ChatRoomMessage()
                        chatRoomMessage.timMessage = timMessage
                        chatRoomMessage.messageType = it.messageType
                        val prevMessage = messageList.lastOrNull()?.timMessage
                        chatRoomMessage.setHasTime(prevMessage)
                        messageList.add(chatRoomMessage)
                        autoScroll = true
                        notifyAndScrollToBottom()
                    }
                }))

        disposables.add(RxBus.getDefault().toObservable(GreetingLikeCountEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // One is added for any static greetings on top of the audio count: 3 audio and
                    // 2 static give 4, while 3 audio and 0 static give 3. The badge shows that
                    // plus lastSeq from updateUnreadCount.
                    startTime = if (it.staticGreetCount > 0L) {
                        it.audioGreetCount + 1L
                    } else {
                        it.audioGreetCount
                    }
                    view?.updateUnreadBadge(lastSeq + startTime)
                }))

        // recordFile may still be null when the recorder is built; startRecording hands it the
        // current file before each start. Recordings under 1 second are discarded and their file
        // deleted. Longer ones clamp recordSeconds to 60 (75 becomes 60). A voice message is sent
        // only while isInForeground holds, because cancelRecording clears it, cancels the recording
        // and deletes the file.
        voiceRecorder = VoiceRecorder(recordFile) { seconds ->
            if (seconds < 1) {
                view?.showToast("录音时间过短")
                recordSeconds = 0
                if (recordFile?.exists() == true) {
                    recordFile?.delete()
                }

            } else {
                recordSeconds = if (seconds < 60) seconds else 60
                view?.cancelVoiceRecord()
                if (isInForeground) {
                    sendVoice(recordFile?.absolutePath, seconds)
                }
            }
        }
    }

    fun createRecordFile(): Boolean {
        // Any playing voice row is stopped and reset to playStatus 3 before a new recording file
        // is made.
        if (player.isPlaying()) {
            stopPlayingMessage()
        }
        // The name comes from FileNames.create on the current time in milliseconds, inside
        // StorageUtils.voiceDir().
        recordFile = File(StorageUtils.voiceDir(), FileNames.create((System.currentTimeMillis()).toString()))
        try {
            // The result of createNewFile is not checked, so an already existing file still
            // returns true; only an IOException is reported to Bugtags and returns false.
            recordFile?.createNewFile()
            return true
        } catch (e: IOException) {
            Bugtags.sendException(e)
        }
        return false
    }

    override fun destroy() {
        // The shared player is released after the base teardown has run.
        super.destroy()
        player.release()
    }

    fun onInputTrigger(trigger: String) {
        // Only an "@" trigger opens the member picker with action 104; the picked member's
        // nickname comes back under requestMember and is appended to the input.
        if ("@" == trigger) {
            val intent = Intent(view, ChatRoomMemberListActivity::class.java)
            intent.putExtra("roomModel", roomInfo)
            intent.putExtra("action", 104)
            view?.startActivityForResult(intent, requestMember)
        }
    }

    fun stopPlayback() {
        stopPlayingMessage()
    }

    fun stopPlayingMessage() {
        // With nothing playing, playingMessage is null and indexOf finds no row, so only
        // player.stop has an effect.
        playingMessage?.playStatus = 3
        val position = messageList.indexOf(playingMessage)
        if (position != -1) {
            adapter?.notifyItemChanged(position)
        }
        player.stop()
        playingMessage = null
    }

    /**
     * A failed conversation start is handled like a ready one: the latest page is still requested
     * and the badge recounted.
     */
    override fun onChatError() {
        loadLatestMessages()
        updateUnreadCount()
    }

    override fun onChatReady() {
        loadLatestMessages()
        updateUnreadCount()
    }

    override fun onNewMessages(messages: MutableList<TIMMessage>): Boolean {
        var changed = false
        // Only messages whose conversation peer is this room and that are not marked deleted are
        // appended; each gets its time flag from the current last row and is inserted and scrolled
        // one at a time.
        messages.forEach {
            val convPeer = it.conversation.peer
            if (convPeer == roomInfo?.roomId) {
                if (it.status() != TIMMessageStatus.HasDeleted) {
                    val chatRoomMessage = ChatRoomMessage(it)
                    val prevMessage = messageList.lastOrNull()?.timMessage
                    chatRoomMessage.setHasTime(prevMessage)
                    messageList.add(chatRoomMessage)
                    notifyAndScrollToBottom()
                    changed = true
                }
            }
        }
        // When something was appended the conversation is marked read up to the newest row,
        // ignoring the outcome; when nothing was, the badge is recounted because the messages may
        // have changed other conversations' unread counts.
        if (changed) {
            conversation?.setReadMessage(messageList.lastOrNull()?.timMessage, object : TIMCallBack {
                override fun onSuccess() {
                    /*Ignore*/
                }

                override fun onError(errId: Int, errMsg: String?) {
                    /*Ignore*/
                }

            })
        } else {
            updateUnreadCount()
        }
        return changed
    }

    private fun notifyAndScrollToBottom() {
        // Relies on the new message having just been appended at the end; the jump happens only
        // while autoScroll is true.
        adapter?.notifyItemInserted(messageList.size - 1)
        if (autoScroll) {
            view?.jumpToPosition(messageList.size - 1)
        }
    }

    fun updateUnreadCount() {
        // lastSeq is rebuilt from zero as the sum of unread counts over other conversations,
        // skipping invalid and system types, this room, the system live id, and peers starting
        // with "live" or ending with "lk" in any case. Example: peers a (3 unread), this room (5)
        // and LIVE_9 (2) give lastSeq 3, and the badge shows 3 plus startTime.
        val conversationList = TIMManager.getInstance().conversationList
        lastSeq = 0L
        conversationList.forEach {
            if (it.type != TIMConversationType.Invalid && it.type != TIMConversationType.System
                    && it.peer != roomInfo?.roomId
                    && it.peer != ImAdminIdEnum.SYSTEM_LIVE_ID.value
                    && !it.peer.startsWith("live", true)
                    && !it.peer.endsWith("lk", true)) {
                lastSeq = lastSeq + it.unreadMessageNum
            }
        }
        view?.updateUnreadBadge(lastSeq + startTime)
    }

    fun checkHistoryLoad() {
        // An empty list has no anchor message, so history is switched off for good and
        // pull-to-refresh is stopped and disabled.
        if (messageList.isEmpty()) {
            hasMoreHistory = false
            isLoadingHistory = false
            view?.stopRefreshing()
            view?.disableRefresh()
            return
        }
        // The oldest row, messageList[0], anchors the request for older messages; isLoadingHistory
        // blocks overlapping requests.
        if (hasMoreHistory && !isLoadingHistory) {
            isLoadingHistory = true
            loadHistoryMessages(messageList[0].timMessage)
        }
    }

    fun sendText(text: String) {
        // Checked in order: empty text, more than 1000 characters, then text that
        // ValidateUtils.containsArabic flags; the input is cleared only after all three pass.
        if (text.isEmpty()) {
            view?.showToast("不能发送空消息")
            return
        }
        if (text.length > 1000) {
            view?.showToast("消息过长")
            return
        }
        if (ValidateUtils.containsArabic(text)) {
            view?.showToast(StringResources.contains_weiyu_tips)
            return
        }
        view?.clearInput()
        // create text tim message
        val timMessage = TIMMessage()
        // text element
        val timTextElem = TIMTextElem()
        // set text
        timTextElem.text = text
        // add text element
        timMessage.addElement(timTextElem)

        // The custom element carries sender and room info with msgType 1, matching the local
        // messageType.
        val jsonObject = JSONObject()
        putSenderInfo(jsonObject, 1)

        val timCustomElem = TIMCustomElem()
        timCustomElem.data = jsonObject.toString().toByteArray()
        timMessage.addElement(timCustomElem)

        val chatRoomMessage = ChatRoomMessage()
        chatRoomMessage.timMessage = timMessage
        chatRoomMessage.messageType = 1

        // setHasTime compares with the current last row before the append; every send path below
        // repeats this build, append, notify and send order.
        val prevMessage = messageList.lastOrNull()?.timMessage
        chatRoomMessage.setHasTime(prevMessage)
        messageList.add(chatRoomMessage)

        autoScroll = true
        notifyAndScrollToBottom()

        sendAndPush(chatRoomMessage, text)
    }

    fun sendImage(uri: String?) {
        // A null or empty uri is dropped without any message to the user.
        if (uri.isNullOrEmpty()) {
            return
        }
        val timMessage = TIMMessage()
        val timImageElem = TIMImageElem()
        // The local file path is set on the element, and the offline push uses the fixed image
        // label below.
        timImageElem.path = uri
        timMessage.addElement(timImageElem)
        val timCustomElem = TIMCustomElem()
        // set extra info
        val jsonObject = JSONObject()
        putSenderInfo(jsonObject, 2)
        timCustomElem.data = jsonObject.toString().toByteArray()
        timMessage.addElement(timCustomElem)

        val chatRoomMessage = ChatRoomMessage()
        chatRoomMessage.timMessage = timMessage
        chatRoomMessage.messageType = 2

        val prevMessage = messageList.lastOrNull()?.timMessage
        chatRoomMessage.setHasTime(prevMessage)
        messageList.add(chatRoomMessage)

        autoScroll = true
        notifyAndScrollToBottom()

        sendAndPush(chatRoomMessage, "[图片]")
    }

    private fun sendVoice(uri: String?, duration: Int) {
        if (uri.isNullOrEmpty()) {
            return
        }
        val timMessage = TIMMessage()
        val timSoundElem = TIMSoundElem()
        timSoundElem.path = uri
        // The duration is the seconds value given by the recorder callback.
        timSoundElem.setDuration(duration.toLong())
        timMessage.addElement(timSoundElem)

        val timCustomElem = TIMCustomElem()
        // set extra info
        val jsonObject = JSONObject()
        putSenderInfo(jsonObject, 4)
        timCustomElem.data = jsonObject.toString().toByteArray()
        timMessage.addElement(timCustomElem)

        val chatRoomMessage = ChatRoomMessage()
        chatRoomMessage.timMessage = timMessage
        chatRoomMessage.messageType = 4

        val prevMessage = messageList.lastOrNull()?.timMessage
        chatRoomMessage.setHasTime(prevMessage)
        messageList.add(chatRoomMessage)

        autoScroll = true
        notifyAndScrollToBottom()

        sendAndPush(chatRoomMessage, "[语音]")
    }

    fun sendSticker(sticker: BaseSticker) {
        // Emoji stickers are only inserted into the input box; GIF stickers are sent with a
        // localized description (empty if the view is gone), and big stickers with their own
        // regular text.
        if (sticker is EmojiSticker) {
            view?.insertEmoji(sticker)
        } else if (sticker is GifSticker) {
            sendFace(sticker.index, view?.getString(StringResources.single_chat_push_gif)
                    ?: "", true)
        } else if (sticker is BigSticker) {
            sendFace(sticker.index, sticker.regular, false)
        }
    }

    fun sendFace(index: Int, desc: String?, isGIF: Boolean) {
        // Face messages use local type 901 for GIF and 902 otherwise, while the custom element's
        // msgType is 3 for both.
        val messageType = if (isGIF) 901 else 902
        val timMessage = TIMMessage()
        val timFaceElem = TIMFaceElem()
        timFaceElem.index = index
        val jsonObject = JSONObject()
        // The description travels as JSON inside the face element's data.
        jsonObject.put("desc", desc)
        timFaceElem.data = jsonObject.toString().toByteArray()
        timMessage.addElement(timFaceElem)

        val timCustomElem = TIMCustomElem()
        // set extra info
        val extraJson = JSONObject()
        putSenderInfo(extraJson, 3)
        timCustomElem.data = extraJson.toString().toByteArray()
        timMessage.addElement(timCustomElem)

        val chatRoomMessage = ChatRoomMessage()
        chatRoomMessage.timMessage = timMessage
        chatRoomMessage.messageType = messageType

        val prevMessage = messageList.lastOrNull()?.timMessage
        chatRoomMessage.setHasTime(prevMessage)
        messageList.add(chatRoomMessage)

        autoScroll = true
        notifyAndScrollToBottom()

        // The fallback label applies only when desc is null; an empty desc gives the push text
        // "name : ".
        sendAndPush(chatRoomMessage, desc ?: "[动态表情]")
    }

    fun sendRedEnvelope(envelope: RedEnvelope?) {
        val timMessage = TIMMessage()
        val timCustomElem = TIMCustomElem()
        // set extra info
        val jsonObject = RedEnvelopeJson.toJson(envelope)
        putSenderInfo(jsonObject, 5)
        timCustomElem.data = jsonObject.toString().toByteArray()
        timMessage.addElement(timCustomElem)

        val chatRoomMessage = ChatRoomMessage()
        chatRoomMessage.timMessage = timMessage
        chatRoomMessage.messageType = 5

        val prevMessage = messageList.lastOrNull()?.timMessage
        chatRoomMessage.setHasTime(prevMessage)

        messageList.add(chatRoomMessage)

        autoScroll = true
        notifyAndScrollToBottom()

        sendAndPush(chatRoomMessage, "发来一个红包")
    }

    fun sendSystemMessage(text: String?, data: String? = null, memberSize: Int = 0, style: Int = 0, save: Boolean = false) {

        val timMessage = TIMMessage()
        val timCustomElem = TIMCustomElem()
        // set extra info
        val jsonObject = JSONObject()
        // msgType is put here and written again as 7 by putSenderInfo.
        jsonObject.put("msgType", 7)
        jsonObject.put("content", text)

        // Only style 3 carries memberSize and only style 1 carries data as roomName; other styles
        // ignore both. In this class room renames use style 1, notice changes style 0 and red
        // envelope tips style 4.
        if (style == 3) {
            jsonObject.put("memberSize", memberSize)
        } else if (style == 1) {
            jsonObject.put("roomName", data)
        }
        jsonObject.put("style", style)

        putSenderInfo(jsonObject, 7)
        timCustomElem.data = jsonObject.toString().toByteArray()
        timMessage.addElement(timCustomElem)

        val chatRoomMessage = ChatRoomMessage()
        chatRoomMessage.timMessage = timMessage
        chatRoomMessage.messageType = 7

        val prevMessage = messageList.lastOrNull()?.timMessage
        chatRoomMessage.setHasTime(prevMessage)
        messageList.add(chatRoomMessage)

        autoScroll = true
        notifyAndScrollToBottom()
        // With save, the message is stored in the local conversation with this user's id as sender
        // (0 when no user is loaded) and is not sent; otherwise it is sent with text as the push
        // text.
        if (save) {
            conversation?.saveMessage(timMessage, (selfUser?.userId ?: 0).toString(), true)
        } else {
            sendAndPush(chatRoomMessage, text)
        }
    }

    fun setTitle(groupName: String?) {
        // A positive member count is appended: a room named Room with 12 members shows Room(12); a
        // count of 0 or no room shows the bare name.
        if ((roomInfo?.memberTotal ?: 0) > 0) {
            view?.setTitle(groupName + "(${roomInfo?.memberTotal})")
        } else {
            view?.setTitle(groupName)
        }
    }

    fun notifyMessageChangedById(timMessage: TIMMessage?) {
        if (timMessage == null) {
            return
        }
        // Scans from the newest row back and refreshes only the first row whose msgUniqueId
        // matches; no match changes nothing.
        var messagePosition = messageList.size - 1
        while (messagePosition >= 0) {
            if (timMessage.msgUniqueId == messageList[messagePosition].timMessage.msgUniqueId) {
                adapter?.notifyItemChanged(messagePosition)
                break
            }
            messagePosition--
        }
    }

    fun notifyMessageChanged(timMessage: TIMMessage?) {
        if (timMessage == null) {
            return
        }
        // Same newest-first search as notifyMessageChangedById; sends pass in the message returned
        // on success.
        var messagePosition = messageList.size - 1
        while (messagePosition >= 0) {
            if (timMessage.msgUniqueId == messageList[messagePosition].timMessage.msgUniqueId) {
                adapter?.notifyItemChanged(messagePosition)
                break
            }
            messagePosition--
        }
    }

    private fun fetchRoomInfo() {
        // No request is made without a room id.
        val roomId = roomInfo?.roomId
        if (roomId.isNullOrEmpty()) {
            return
        }
        ApiManager.apiService.getChatRoom(roomId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<ChatRoomInfo>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    // The server copy replaces roomInfo entirely, including the member type set
                    // from the intent; loadMemberInfo runs at the same time and writes memberType
                    // onto whichever roomInfo exists when it returns.
                    override fun onSuccess(data: ChatRoomInfo) {
                        roomInfo = data
                        setTitle(roomInfo?.name)
                    }

                    override fun getErrorMessage(): String {
                        return "获取群组信息失败"
                    }
                })
    }

    private fun loadMemberInfo() {
        val roomId = roomInfo?.roomId
        if (roomId.isNullOrEmpty()) {
            return
        }
        ApiManager.apiService.getChatRoomMe(roomId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(json: JSONObject) {
                        // Missing fields fall back to an empty nickname, hidden nicknames and an
                        // ordinary member type.
                        selfNickName = json.optString("nickname", "")
                        showNickname = json.optBoolean("isShowNickname", false)
                        val memberType = json.optInt("memberType", MemberType.MEMBER.value)
                        roomInfo?.memberType = memberType
                        adapter?.setNicknameDisplay(showNickname, selfNickName)
                    }

                    override fun getErrorMessage(): String {
                        return "加载失败"
                    }
                })
    }

    fun saveState(outState: Bundle) {
        // Only the room nickname and room are kept; restoreState leaves roomInfo null if the
        // bundle has no room.
        outState.putString("selfNickName", selfNickName)
        outState.putParcelable("groupInfo", roomInfo)
    }

    fun restoreState(savedInstanceState: Bundle) {
        selfNickName = savedInstanceState.getString("selfNickName") ?: ""
        roomInfo = savedInstanceState.getParcelable("groupInfo")
    }

    fun mentionUser(greeting: String?) {
        view?.appendText("@$greeting ")
    }

    fun openImagePreview(image: String?, position: Int) {
        val urls = ArrayList<String>()
        // Only rows within 48 of the tapped position are scanned: position 10 in a 200-row list
        // scans rows 0 to 58.
        val from = maxOf(position - 48, 0)
        val to = minOf(position + 48, messageList.size - 1)
        var i = from
        while (i <= to) {
            val message = messageList[i].timMessage
            val type = messageList[i].messageType
            if (type == 2) {
                // The image is taken from element 0; rows whose first element is not an image are
                // skipped.
                val elem = message.getElement(0) as? TIMImageElem
                if (elem != null) {
                    // A local file that still exists wins; otherwise the last Original entry's url
                    // is used, or an empty string if there is none.
                    val src = if (!elem.path.isNullOrEmpty() && File(elem.path).exists()) {
                        elem.path
                    } else {
                        var tmp = ""
                        for (img in elem.imageList) {
                            if (img.type == TIMImageType.Original) {
                                tmp = img.url
                            }
                        }
                        tmp
                    }
                    urls.add(src)
                }
            }
            i++
        }
        // The pager opens at the tapped image, or at the first one when it is not among the
        // collected urls.
        var index = urls.indexOfFirst { it == image }
        if (index < 0) {
            index = 0
        }
        val intent = Intent(view, ImagePagerActivity::class.java)
        intent.putStringArrayListExtra("urls", urls)
        intent.putExtra("position", index)
        intent.putExtra("showIndicator", false)
        view?.startActivity(intent)
    }

    fun openWebView(url: String?) {
        val intent = Intent(view, WebViewActivity::class.java)
        // The page title is the app name.
        intent.putExtra("title", view?.getString(StringResources.app_name))
        intent.putExtra("url", url)
        view?.startActivity(intent)
    }

    /**
     * 保存额外的信息，例如性别、昵称和群组信息
     */
    private fun putSenderInfo(json: JSONObject, msgType: Int) {
        val user = JSONObject()
        // Gender defaults to 1 when no user is loaded.
        user.put("gender", selfUser?.gender ?: 1)
        // An empty room nickname falls back to the account name; with no user loaded that is null,
        // and JSONObject.put with null leaves the key out.
        if (selfNickName.isEmpty()) {
            user.put("nickname", selfUser?.name)
        } else {
            user.put("nickname", selfNickName)
        }
        json.put("user", user)

        val room = JSONObject()
        room.put("name", roomInfo?.name)
        room.put("icon", roomInfo?.icon)
        json.put("room", room)
        // msgType is written last, so it overrides any msgType already in json.
        json.put("msgType", msgType)
    }

    fun openRedEnvelope() {
        // Once a send has failed with a permission error this stays blocked for the life of the
        // presenter.
        if (noPermission) {
            view?.showToast("你没有权限发红包")
            return
        }
        val intent = Intent(view, ChatRoomRedEnvelopeActivity::class.java)
        intent.putExtra("roomModel", roomInfo)
        view?.startActivityForResult(intent, requestEnvelope)
    }

    /**
     * The offline push text is "name : text" and is attached before the send. Error codes 10007
     * and 10010 set noPermission both here and in ImManager. Any other error only refreshes the
     * row.
     */
    fun sendAndPush(message: ChatRoomMessage, text: String?) {
        val pushText = "${selfUser?.name} : $text"
        ImManager.setOfflinePush(message.timMessage, roomInfo?.name, pushText, MainBundle.PUSH_TYPE_CHATROOM, roomInfo?.roomId)
        // On success the row is found by the returned message's msgUniqueId and refreshed.
        conversation?.sendMessage(message.timMessage, object : TIMValueCallBack<TIMMessage> {
            override fun onSuccess(timMessage: TIMMessage) {
                Timber.i("tim sendTimMessage onSuccess : $text")
                notifyMessageChanged(timMessage)
            }

            override fun onError(errId: Int, errMsg: String?) {
                Timber.e("tim sendTimMessage onError : $errId, $errMsg")
                if (errId == 10007 || errId == 10010) {
                    noPermission = true
                    ImManager.setNoPermission(roomInfo?.roomId, true)
                    view?.showAlienDialog()
                } else {
                    notifyMessageChangedById(message.timMessage)
                }
            }

        })
    }

    fun openRoomSetting() {
        if (noPermission) {
            view?.showToast("你没有权限查看群主页")
            return
        }
        // The room and current nickname go to the settings screen; its result arrives under
        // requestSetting.
        val intent = Intent(view, ChatRoomSettingActivity::class.java)
        intent.putExtra("roomModel", roomInfo)
        intent.putExtra("nickname", selfNickName)
        view?.startActivityForResult(intent, requestSetting)
    }

    fun resendMessage(message: ChatRoomMessage, position: Int) {
        // Resends the same TIMMessage with the same error handling as sendAndPush, but sets no new
        // offline push text.
        conversation?.sendMessage(message.timMessage, object : TIMValueCallBack<TIMMessage> {
            override fun onSuccess(timMessage: TIMMessage) {
                Timber.i("tim resend message onSuccess : ${message.messageType}")
                notifyMessageChanged(timMessage)
            }

            override fun onError(errId: Int, errMsg: String?) {
                Timber.w("tim resend message onError : $errId, $errMsg")
                if (errId == 10007 || errId == 10010) {
                    noPermission = true
                    ImManager.setNoPermission(roomInfo?.roomId, true)
                    view?.showAlienDialog()
                } else {
                    notifyMessageChangedById(message.timMessage)
                }
            }
        })
        // The row is refreshed right away, before either callback, and again by whichever callback
        // runs.
        adapter?.notifyItemChanged(position)
    }

    fun showTextMenu(text: String, message: ChatRoomMessage, position: Int) {
        val alertDialog = view?.let {
            // Item 0 copies the text, item 1 deletes the message, item 2 only closes the dialog.
            AlertDialog.Builder(it).setTitle("操作").setItems(arrayOf("复制", "删除", "取消"), DialogInterface.OnClickListener { _, which ->
                if (which == 0) {
                    val clip = it.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clip.setPrimaryClip(ClipData.newPlainText(null, text))
                } else if (which == 1) {
                    removeMessageAt(message, position)
                }
            }).create()
        }
        if (alertDialog != null) {
            // Assist and autofill are turned off on the dialog before it is shown.
            WindowExtensions.disableAssistAndAutoFill(alertDialog)
        }
        alertDialog?.show()
    }

    fun showDeleteMenu(message: ChatRoomMessage, position: Int) {
        val alertDialog = view?.let {
            // Item 0 deletes, item 1 only closes the dialog; showDeleteDialog below builds the
            // same dialog.
            AlertDialog.Builder(it).setTitle("操作").setItems(arrayOf("删除", "取消"), DialogInterface.OnClickListener { _, which ->
                if (which == 0) {
                    removeMessageAt(message, position)
                }
            }).create()
        }
        if (alertDialog != null) {
            WindowExtensions.disableAssistAndAutoFill(alertDialog)
        }
        alertDialog?.show()
    }

    fun showDeleteDialog(message: ChatRoomMessage, position: Int) {
        val alertDialog = view?.let {
            AlertDialog.Builder(it).setTitle("操作").setItems(arrayOf("删除", "取消"), DialogInterface.OnClickListener { _, which ->
                if (which == 0) {
                    removeMessageAt(message, position)
                }
            }).create()
        }
        if (alertDialog != null) {
            WindowExtensions.disableAssistAndAutoFill(alertDialog)
        }
        alertDialog?.show()
    }

    private fun removeMessageAt(message: ChatRoomMessage, position: Int) {
        // A position past the end removes nothing and redraws the whole list instead.
        if (position >= messageList.size) {
            adapter?.notifyDataSetChanged()
            return
        }
        // The message is removed from the SDK's local store through its own object, while the row
        // is removed from the list by position.
        message.timMessage?.remove()
        messageList.removeAt(position)
        adapter?.notifyItemRemoved(position)
        // Rows after the removed one are rebound with their new positions: removing row 3 of 10
        // leaves 9 rows and refreshes 6 starting at 3.
        var count = messageList.size - position
        if (count < 0) {
            count = 0
        }
        adapter?.notifyItemRangeChanged(position, count)
    }

    fun setAutoScroll(autoScroll: Boolean) {
        this.autoScroll = autoScroll
    }

    private fun updateHasMoreHistory(size: Int, limit: Int) {
        // A full page means more may exist: 20 of 20 keeps history on, 13 of 20 turns it off and
        // disables refresh. Nothing here turns refresh back on.
        hasMoreHistory = size >= limit
        if (!hasMoreHistory) {
            view?.disableRefresh()
        }
    }

    /**
     * 从远程加载历史数据
     */
    fun loadLatestMessages() {
        // Requests 20 messages with no anchor; the result is reversed and put in front of anything
        // already in the list, then the list is fully redrawn and scrolled to the bottom. An empty
        // result or an error turns history off.
        conversation?.getMessage(20, null, object : TIMValueCallBack<MutableList<TIMMessage>> {
            override fun onSuccess(msgs: MutableList<TIMMessage>?) {
                Timber.i("tim getMessage onSuccess : ${msgs?.size}")
                if (msgs != null && msgs.isNotEmpty()) {
                    updateHasMoreHistory(msgs.size, 20)
                    messageList.addAll(0, convertTimMessages(null, msgs.reversed()))
                    adapter?.notifyDataSetChanged()
                    view?.jumpToPosition(messageList.size - 1)
                } else {
                    updateHasMoreHistory(0, 20)
                }
            }

            override fun onError(errId: Int, errMsg: String?) {
                Timber.e("tim getMessage onError : $errId, $errMsg")
                updateHasMoreHistory(0, 20)
            }

        })
    }

    fun loadHistoryMessages(startMessage: TIMMessage?) {
        Timber.d("tim loadTimHistoryMessage oldestMessageId : $startMessage")
        conversation?.getMessage(20, startMessage, object : TIMValueCallBack<MutableList<TIMMessage>> {
            override fun onSuccess(msgs: MutableList<TIMMessage>?) {
                Timber.i("tim getMessage onSuccess : ${msgs?.size}")
                // A result arriving after isLoadingHistory was cleared is dropped.
                if (!isLoadingHistory) {
                    return
                }
                if (msgs != null) {
                    updateHasMoreHistory(msgs.size, 20)
                    isLoadingHistory = false
                    // messageList[0] is read before the insert, so the old top row has its time
                    // flag recomputed against the last fetched message.
                    messageList.addAll(0, convertTimMessages(messageList[0], msgs.reversed()))
                    adapter?.notifyDataSetChanged()
                    view?.stopRefreshing()
                    // Jumping to msgs.size keeps the previous top row in view: after 20 older
                    // messages are added it sits at position 20.
                    view?.jumpToPosition(msgs.size)
                } else {
                    // A null list counts as no more history.
                    updateHasMoreHistory(0, 20)
                    isLoadingHistory = false
                }
            }

            override fun onError(errId: Int, errMsg: String?) {
                Timber.e("tim getMessage onError : $errId, $errMsg")
                if (!isLoadingHistory) {
                    return
                }
                isLoadingHistory = false
            }

        })
    }

    /**
     * 将群历史消息转换为聊天室消息
     */
    private fun convertTimMessages(lastMessage: ChatRoomMessage?, remoteMessages: List<TIMMessage>): MutableList<ChatRoomMessage> {
        val messages = ArrayList<ChatRoomMessage>()
        var prevMessage: TIMMessage?
        for (i in remoteMessages.indices) {
            if (remoteMessages[i].status() == TIMMessageStatus.HasDeleted) {
                continue
            }
            // The previous message for the time flag is the raw predecessor in remoteMessages,
            // even when that one was skipped as deleted.
            prevMessage = if (i != 0) remoteMessages[i - 1] else null

            // The caller's old top row is compared with the last fetched message only when that
            // message is not deleted, since deleted ones are skipped before this check.
            if (i == remoteMessages.size - 1 && lastMessage != null) {
                lastMessage.setHasTime(remoteMessages[i])
            }
            val msg = ChatRoomMessage(remoteMessages[i])
            msg.setHasTime(prevMessage)
            messages.add(msg)
        }
        return messages
    }

    fun lastIndex(): Int {
        // Returns -1 for an empty list.
        return messageList.size - 1
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when {
            requestCode == requestMember -> {
                data?.getParcelableExtra<ChatRoomMember>("roomMember")?.apply {
                    // The picked member's nickname, or its default, is appended to the input.
                    view?.appendText(nickname.orDefault())
                }
            }
            requestCode == requestEnvelope -> {
                // Scrolling is forced on before the returned envelope is sent.
                autoScroll = true
                data?.getParcelableExtra<RedEnvelope>("redEnvelope")?.apply {
                    sendRedEnvelope(this)
                }
            }
            requestCode == 9001 -> {
                // 上传图片
                val imageList = data?.getStringArrayListExtra("album_result")
                if (imageList == null || imageList.isEmpty()) {
                    return
                }

                // Each chosen image is sent as its own message; openAlbum allows at most 5.
                imageList.forEach {
                    sendImage(it)
                }
            }
            requestCode == requestSetting -> {
                val action = data?.getIntExtra("action", -1) ?: -1
                when (action) {
                    // Action 103 closes the chat, 106 applies changes from the settings screen,
                    // and any other action does nothing.
                    103 -> {
                        view?.finish()
                    }
                    106 -> {
                        data ?: return
                        // Only extras that are present overwrite the room's name, notice and icon;
                        // a name change also refreshes the title.
                        roomInfo?.let { info ->
                            if (data.hasExtra("roomName")) {
                                info.name = data.getStringExtra("roomName")
                                setTitle(info.name)
                            }
                            if (data.hasExtra("roomNotice")) {
                                info.notice = data.getStringExtra("roomNotice")
                            }
                            if (data.hasExtra("roomIcon")) {
                                info.icon = data.getStringExtra("roomIcon")
                            }

                            // Non-empty tips are sent to the room as system messages: the rename
                            // tip with style 1 and the new name, the notice tip with the default
                            // style 0.
                            val modifyRoomNameTips = data.getStringExtra("modifyRoomNameTips")
                            if (!modifyRoomNameTips.isNullOrEmpty()) {
                                sendSystemMessage(modifyRoomNameTips, info.name, 0, 1)
                            }

                            val modifyRoomNoticeTips = data.getStringExtra("modifyRoomNoticeTips")
                            if (!modifyRoomNoticeTips.isNullOrEmpty()) {
                                sendSystemMessage(modifyRoomNoticeTips)
                            }

                            // A null nickname extra keeps the old nickname but still refreshes the
                            // adapter.
                            if (data.hasExtra("nickname")) {
                                val nickname = data.getStringExtra("nickname")
                                if (nickname != null) {
                                    selfNickName = nickname
                                }
                                adapter?.setNicknameDisplay(showNickname, selfNickName)
                            }
                            if (data.hasExtra("showNickname")) {
                                // showNickname keeps its current value when the extra cannot be
                                // read as a boolean.
                                showNickname = data.getBooleanExtra("showNickname", showNickname)
                                adapter?.setNicknameDisplay(showNickname, selfNickName)
                            }
                        }
                    }
                }
            }
        }
    }

    fun openShareDialog(userId: Int) {
        // Opens the profile of the given user through ProfileAccessTracker, tagged with the source
        // values shown.
        val tracker = ProfileAccessTracker.withActivity(activity)
        tracker.setTuid(userId)
        tracker.setFrom("im")
        tracker.setGreetingSource("群组")
        tracker.launch()
    }

    fun onRedEnvelopeClaimed(balance: Int, text: JSONArray?, position: Int) {
        // The new balance is broadcast as a ChargeEvent and written to the user cache; the cache
        // result and any error are ignored.
        RxBus.getDefault().post(ChargeEvent(balance))
        disposables.add(UserDao.updateBalance(balance).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ }, { }))
        // With no tips array the method returns here, so the row is not marked opened either.
        if (text == null) {
            return
        }
        val length = text.length()
        // Each non-empty tip is sent to the room as its own style-4 system message.
        for (i in 0 until length) {
            val data = text.optString(i)
            if (!data.isNullOrEmpty()) {
                sendSystemMessage(data, null, 0, 4)
            }
        }

        // 更新已领取
        if (AppConfig.isEnabled() && position >= 0 && position < messageList.size) {
            // The row is marked opened through customInt only when AppConfig is enabled and
            // position is still inside the list.
            messageList[position].timMessage?.customInt = CustomMessageStatus.OPENED.value
            adapter?.notifyItemChanged(position)
        }
    }

    fun claimRedEnvelope(rpId: Int, position: Int) {
        val roomId = roomInfo?.roomId
        // An rpId of 0 (none) is rejected up front; position is the envelope's row.
        if (rpId == 0 || roomId.isNullOrEmpty()) {
            view?.showToast("红包领取失败")
            return
        }
        ApiManager.apiService.putChatRoomRedEnvelopeReceive(roomId, rpId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        // The loading indicator shows once the request is subscribed and is
                        // dismissed on success or error.
                        view?.showLoading(false)
                    }

                    override fun onSuccess(json: JSONObject) {
                        view?.dismissLoading()
                        // A missing balance is taken as 0 and passed on as the new balance.
                        val balance = json.optInt("balance", 0)
                        json.optInt("money", 0)
                        val tips = json.optJSONArray("tips")
                        onRedEnvelopeClaimed(balance, tips, position)
                    }

                    override fun getErrorMessage(): String {
                        return "网络连接错误"
                    }

                    override fun onError(error: PwError) {
                        view?.dismissLoading()
                    }

                    override fun onComplete() {
                        /*Ignore*/
                    }
                })
    }

    fun requestPermission(code: Int) {
        // Only 2307 (record audio) and 2305 (write storage) are requested, each using the same
        // number as its request code; other codes do nothing.
        view?.also {
            if (code == 2307) {
                ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.RECORD_AUDIO), 2307)
            } else if (code == 2305) {
                ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 2305)
            }
        }
    }

    fun startRecording() {
        // Setting isInForeground lets the recorder callback send the result; the recorder gets the
        // current recordFile, so createRecordFile must run before each recording.
        isInForeground = true
        voiceRecorder?.setRecordFile(recordFile)
        voiceRecorder?.start()
    }

    fun stopRecording() {
        voiceRecorder?.stop()
    }

    fun cancelRecording() {
        // The flag is cleared before cancelling, so a callback that still reports a long enough
        // recording does not send it; the file is then deleted.
        isInForeground = false
        voiceRecorder?.cancel()
        if (recordFile?.exists() == true) {
            recordFile?.delete()
        }
    }

    fun openAlbum() {
        val intent = Intent(view, AlbumCompatActivity::class.java)
        intent.putExtra("choose", 1)
        intent.putExtra("max_select", 5)
        intent.putExtra("from", "im")
        // Up to 5 images; the result comes back under request code 9001.
        view?.startActivityForResult(intent, 9001)
    }

    fun sendVoiceMessage(elem: TIMSoundElem, message: ChatRoomMessage, position: Int) {
        // Tapping a row with playStatus 1 stops it; otherwise any other playback is stopped first,
        // and nothing plays while CallState.canPlayAudio() is false.
        val status = message.playStatus
        if (status == 1) {
            stopPlayingMessage()
            return
        }
        if (player.isPlaying()) {
            stopPlayingMessage()
        }

        if (!CallState.canPlayAudio()) {
            return
        }

        val file: File
        // The local copy is named after the last segment of elem.path, so /a/b/c.amr gives
        // voiceDir/c.amr; with no path the msgUniqueId is the name.
        if (!elem.path.isNullOrEmpty()) {
            val filepath = elem.path
            val filename = if (filepath.contains("/")) {
                filepath.split("/").last()
            } else {
                ""
            }
            file = File(StorageUtils.voiceDir(), filename)
        } else {
            file = File(StorageUtils.voiceDir(), message.timMessage.msgUniqueId.toString())
        }

        // A missing or empty file is first downloaded through the sound element and played on
        // success; a failed download shows a toast.
        if (!file.exists() || file.length() <= 0) {
            elem.getSoundToFile(file.absolutePath, object : TIMCallBack {
                override fun onSuccess() {
                    playVoice(file.absolutePath, message, position)
                }

                override fun onError(errId: Int, errMsg: String?) {
                    view?.showToast("播放失败")
                }

            })
        } else {
            playVoice(file.absolutePath, message, position)
        }
    }

    fun playVoice(filepath: String, message: ChatRoomMessage, position: Int) {
        // Both listeners are replaced on every play because the player is shared; each resets the
        // current row to playStatus 3 and clears playingMessage.
        player.setOnCompletionListener(MediaPlayer.OnCompletionListener {
            playingMessage?.playStatus = 3
            val index = messageList.indexOf(playingMessage)
            if (index != -1) {
                adapter?.notifyItemChanged(index)
            }
            playingMessage = null
        })
        player.setOnErrorListener(MediaPlayer.OnErrorListener { _, _, _ ->
            playingMessage?.playStatus = 3
            val index = messageList.indexOf(playingMessage)
            if (index != -1) {
                adapter?.notifyItemChanged(index)
            }
            playingMessage = null
            false
        })
        // playingMessage is set before play starts so the listeners find this row; the row is then
        // marked playing with status 1 and redrawn.
        playingMessage = message
        player.play(filepath, false)
        message.playStatus = 1
        adapter?.notifyItemChanged(position)
    }

}
