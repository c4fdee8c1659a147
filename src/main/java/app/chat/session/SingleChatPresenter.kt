/*
 * Runs a one-to-one chat screen over the IM SDK. initFromIntent reads the contact, waits for the
 * signed-in user, builds a ChatAdapter over the shared messages list and starts a C2C
 * conversation, whose ready or error callback loads history in pages of 20. Most outgoing messages
 * follow one path: build a TIMMessage, set offline push, wrap it in a ChatMessage, append it,
 * notify the adapter, then call sendChatMessage, which sends only when the relationship allows and
 * otherwise saves locally with a notice. Incoming messages, RxBus events and activity results
 * change the same list and remoteUser's relationship. Voice playback is tracked in playingMessage
 * and playDisposables.
 */
package app.chat.session

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import app.util.WindowExtensions
import app.util.orDefault
import app.service.ServiceRegistry
import app.call.common.CallState
import app.call.common.ChannelUtil
import app.call.common.UserSession
import app.cache.user.ContactRepository
import app.cache.user.UserDao
import app.audio.AudioPlayer
import app.net.api.ApiManager
import app.net.sign.RequestParams
import app.net.callback.ApiCallback
import app.rx.SchedulerProvider
import app.rx.RxBus
import app.im.ImManager
import app.profile.ProfileAccessTracker
import app.download.StorageUtils
import app.download.FileDownloader
import app.download.FileNames
import app.download.PermissionUtils
import app.download.ValidateUtils
import app.download.TimeFormatter
import android.graphics.Bitmap
import java.io.FileOutputStream
import app.upload.speech.VoiceRecorder
import app.im.chat.R
import app.im.chat.CustomMessageStatus
import app.im.chat.invite.ChatAdapter
import app.im.chat.message.RedEnvelopeJson
import com.bugtags.library.Bugtags
import com.bumptech.glide.Glide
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
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import me.zennerel.common.activity.AlbumCompatActivity
import me.zennerel.common.activity.ImagePagerActivity
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.im.activity.ChatActivity
import me.zennerel.im.activity.ChatRedEnvelopeActivity
import me.zennerel.im.activity.ChatSettingActivity
import me.zennerel.im.model.BaseSticker
import me.zennerel.im.model.BigSticker
import me.zennerel.im.model.ChatMessage
import me.zennerel.im.model.EmojiSticker
import me.zennerel.im.model.GifSticker
import me.zennerel.model.data.im.RedEnvelope
import me.zennerel.model.data.main.MainBundle
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.data.user.UserRelationship
import me.zennerel.model.enums.ImAdminIdEnum
import me.zennerel.model.event.ChargeEvent
import me.zennerel.model.event.RelationshipEvent
import me.zennerel.model.event.call.CallHistoryNotify
import me.zennerel.model.event.im.GreetingLikeCountEvent
import me.zennerel.model.event.im.TimProfileUpdateEvent
import me.zennerel.model.exception.PwError
import org.json.JSONObject
import timber.log.Timber

class SingleChatPresenter(
        private val chatActivity: ChatActivity
) : ConversationPresenter<ChatActivity>(chatActivity) {
    /**
     * Contact this screen talks to, set from the intent or from restored state. Its relationship
     * field is updated in place by server refreshes, contact checks, RxBus events and settings
     * results, so every block and friend check reads the latest value.
     */
    private var remoteUser: PWUser? = null
    /**
     * Built only after fetchSelfUser answers in initFromIntent. Until then every adapter?.notify
     * call is skipped, even though the list may already be changing.
     */
    private var adapter: ChatAdapter? = null
    /**
     * True while an older page is being fetched. loadMoreHistory refuses a second fetch while it
     * is set, and the fetch callback drops its result once it is false.
     */
    private var loadingHistory = false
    private var title: String? = null
    /**
     * The voice message whose playback is running, or null. stopPlaybackState and the player
     * listeners set its playStatus to 3 and clear this field.
     */
    private var playingMessage: ChatMessage? = null
    /**
     * True when the contact is neither a friend nor in a friend-blocked state. It is set by
     * checkFriendship and onRelationshipChanged and read through isNotFriend.
     */
    private var notFriend = false
    /**
     * Target file for the next voice recording. prepareRecordFile creates it, and it is deleted
     * when a recording is too short or is cancelled.
     */
    private var recordFile: File? = null
    private var recordDuration = 0
    private var recorder: VoiceRecorder? = null
    private var myName = ""
    /**
     * Backing list the adapter renders, with the oldest message at index 0 and the newest last.
     * ChatAdapter receives this same instance, so each change here must be followed by the
     * matching adapter notify call.
     */
    private val messages = ArrayList<ChatMessage>()
    /**
     * Cleared once a history page returns fewer than 20 messages, which also turns off
     * pull-to-refresh.
     */
    private var hasMoreHistory = true
    /**
     * Only saved and restored with instance state in this code; it stays -1 until restoreState
     * sets it.
     */
    private var imPermission = -1
    var permissionFrom = ""
    var autoScroll = true
    private val audioPlayer = AudioPlayer.getInstance()
    /**
     * Kept apart from compositeDisposable so stopPlaybackState can cancel pending voice downloads
     * without disposing the screen's other subscriptions.
     */
    private val playDisposables = CompositeDisposable()
    /**
     * Gate read by the recorder callback: startRecording sets it and cancelRecording clears it.
     */
    private var resumed = true
    /**
     * Request codes for the settings and red envelope screens, matched in onActivityResult.
     */
    private val requestChatSetting = 1000
    private val requestRedEnvelope = 1001
    private val readDestroyTag = "readDestroy"
    /**
     * Stays 0 until fetchSelfUser answers or restoreState runs. It is the sender id for offline
     * push and local saves, and it is matched against RelationshipEvent.
     */
    private var selfUid = 0
    /**
     * unreadCount covers other conversations and greetingCount comes from GreetingLikeCountEvent;
     * the badge always shows their sum.
     */
    private var unreadCount = 0L
    private var greetingCount = 0L

    fun stopRecording() {
        recorder?.stop()
    }

    /**
     * recordFile must already exist from prepareRecordFile; the recorder built in initFromIntent
     * only receives the file here.
     */
    fun startRecording() {
        resumed = true
        recorder?.setRecordFile(recordFile)
        recorder?.start()
    }

    fun isNotFriend(): Boolean {
        return notFriend
    }

    /**
     * Asks for the 20 newest messages (a null anchor starts from the latest), prepends them in
     * reversed order so the list stays oldest-first, and scrolls to the bottom. Pending share or
     * image requests from the launch intent are sent afterwards on both success and error, so they
     * land after the history.
     */
    fun loadInitialHistory() {
        Timber.d("tim initTimHistoryMessages")
        val count = 20
        conversation?.getMessage(count, null, object : TIMValueCallBack<List<TIMMessage>> {
            override fun onSuccess(msgs: List<TIMMessage>?) {
                Timber.i("tim getMessage onSuccess : " + msgs?.size)
                if (msgs != null && !msgs.isEmpty()) {
                    // A full page of 20 means more history may exist; for example, 12 results
                    // marks history as exhausted.
                    updateHasMoreHistory(msgs.size, count)
                    // lastMsg is null because nothing is loaded before the first page.
                    messages.addAll(0, convertTimMessages(null, msgs.asReversed()))
                    adapter?.notifyDataSetChanged()
                    scrollToLatest()
                } else {
                    updateHasMoreHistory(0, count)
                }
                handleLaunchIntent()
            }

            override fun onError(code: Int, desc: String?) {
                Timber.e("tim getMessage onError : $code, $desc")
                updateHasMoreHistory(0, count)
                handleLaunchIntent()
            }
        })
    }

    fun isRelationBlocked(): Boolean {
        // A missing contact counts as relationship 0, which is compared against the six block
        // values like any other.
        val relationship = remoteUser?.relationship ?: 0
        return relationship == UserRelationship.FRIEND_BE_BLOCKED.value
                || relationship == UserRelationship.FRIEND_BLOCK.value
                || relationship == UserRelationship.FRIEND_BLOCK_INTER.value
                || relationship == UserRelationship.STRANGE_BLOCK_INTER.value
                || relationship == UserRelationship.STRANGE_BE_BLOCKED.value
                || relationship == UserRelationship.STRANGE_BLOCK.value
    }

    /**
     * With no contact loaded this returns true, so sendChatMessage does not stop at the friend
     * check in that case.
     */
    private fun isFriend(): Boolean {
        if (remoteUser == null) {
            return true
        } else {
            return remoteUser?.relationship == UserRelationship.FRIEND.value
        }
    }

    private fun isFriendBlocked(): Boolean {
        val type = remoteUser?.relationship ?: 0
        return type == UserRelationship.FRIEND_BE_BLOCKED.value
                || type == UserRelationship.FRIEND_BLOCK.value
                || type == UserRelationship.FRIEND_BLOCK_INTER.value
    }

    fun onNewItemInserted() {
        // Must run after the item is appended, since it notifies the last index. Scrolling follows
        // only while autoScroll is set.
        adapter?.notifyItemInserted(messages.size - 1)
        if (autoScroll) {
            scrollToLatest()
        }
    }

    /**
     * Stops any voice playback first, then creates an empty file in the voice directory named by
     * the md5 of the current time in milliseconds. Returns false only when creation throws; a file
     * that already exists still yields true.
     */
    fun prepareRecordFile(): Boolean {
        if (audioPlayer.isPlaying()) {
            stopPlaybackState()
        }
        recordFile = File(StorageUtils.voiceDir(),
                FileNames.md5(System.currentTimeMillis().toString()))
        try {
            recordFile?.createNewFile()
            return true
        } catch (e: IOException) {
            Bugtags.sendException(e)
        }

        return false
    }

    fun stopPlayback() {
        stopPlaybackState()
    }

    fun fetchConversation() {
        // conversation is filled only through the success callback; on failure it keeps its
        // previous value.
        remoteUser?.let { user ->
            ImManager.getConversation(user.userId.toString(), selfUid, {
                conversation = it
            }, {})
        }
    }

    /**
     * indexOf on a null playingMessage gives -1, so no row is refreshed when nothing was playing.
     * Clearing playDisposables also cancels a voice download that has not finished.
     */
    fun stopPlaybackState() {
        // 3 marks the message as stopped
        playingMessage?.playStatus = 3
        val index = messages.indexOf(playingMessage)
        if (index != -1) {
            adapter?.notifyItemChanged(index)
        }
        audioPlayer.stop()
        playDisposables.clear()
        playingMessage = null
    }

    /**
     * Sums unread counts over every SDK conversation except invalid and system ones, this
     * contact's own peer, the system live id, and peers that start with "live" or end with "lk"
     * (ignoring case). For example, two other chats with 3 and 4 unread plus a greetingCount of 1
     * shows 8.
     */
    fun updateUnreadCount() {
        unreadCount = 0L
        TIMManager.getInstance().conversationList.forEach { conversation ->
            if (conversation.type != TIMConversationType.Invalid
                    && conversation.type != TIMConversationType.System
                    && conversation.peer != remoteUser?.userId.toString()
                    && conversation.peer != ImAdminIdEnum.SYSTEM_LIVE_ID.value
                    && !conversation.peer.startsWith("live", true)
                    && !conversation.peer.endsWith("lk", true)) {
                unreadCount += conversation.unreadMessageNum
            }
        }
        view?.updateUnreadCount(unreadCount + greetingCount)
    }

    fun scrollToLatest() {
        // An empty list passes -1.
        view?.scrollToMessage(messages.size - 1)
    }

    /**
     * Must run first: it sets remoteUser and closes the screen when the intent lacks a contact or
     * carries user id 0. It then refreshes the relationship and picks the title from the stored
     * remark or the name. It waits for the signed-in user before building the adapter and starting
     * the C2C chat, whose ready or error callback loads history. All RxBus subscriptions are held
     * in compositeDisposable.
     */
    fun initFromIntent() {
        val intent = view?.intent
        remoteUser = intent?.getParcelableExtra<PWUser>("contact")
        val recipientUser = remoteUser
        if (recipientUser == null || recipientUser.userId == 0) {
            view?.showToast("获取联系人信息失败")
            view?.finish()
            return
        }
        checkContact()
        checkFriendship()

        if (TextUtils.isEmpty(remoteUser?.avatar)) {
            remoteUser?.avatar = ""
        }
        title = UserSession.getRemark(remoteUser?.userId ?: 0)
        if (TextUtils.isEmpty(title)) {
            title = remoteUser?.name
        }
        view?.setTitle(title)

        fetchSelfUser { model ->
            selfUid = model.userId
            myName = model.name ?: ""
            // view!! requires the activity to still be attached when the self user arrives.
            adapter = ChatAdapter(view!!, messages, model.avatar, this)
            view?.setupRecyclerView(adapter)
            startChat(TIMConversationType.C2C, remoteUser?.userId.toString())
        }
        // Call history notices posted elsewhere are appended here as rows by sendCallHistory.
        compositeDisposable.add(RxBus.getDefault().toObservable(CallHistoryNotify::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { notify -> sendCallHistory(notify) })
        compositeDisposable.add(RxBus.getDefault().toObservable(RelationshipEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event -> onRelationshipChanged(event) })
        compositeDisposable.add(RxBus.getDefault().toObservable(GreetingLikeCountEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event ->
                    greetingCount = if (event.staticGreetCount > 0L)
                        event.audioGreetCount + 1L else event.audioGreetCount
                    view?.updateUnreadCount(unreadCount + greetingCount)
                })
        compositeDisposable.add(RxBus.getDefault().toObservable(GreetingLikeCountEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event ->
                    greetingCount = if (event.staticGreetCount > 0L)
                        event.audioGreetCount + 1L else event.audioGreetCount
                    view?.updateUnreadCount(unreadCount + greetingCount)
                })
        // Built with recordFile as it is at this point, before any prepareRecordFile call;
        // startRecording passes the real file later.
        recorder = VoiceRecorder(recordFile) { duration ->
            if (duration < 1) {
                view?.showToast("录音时间过短")
                recordDuration = 0
                if (recordFile != null && recordFile!!.exists()) {
                    recordFile?.delete()
                }
            } else {
                // The stored duration is capped at 60; for example, 75 becomes 60.
                recordDuration = if (duration < 60) duration else 60
                view?.cancelAudioRecord()
                // resumed is cleared by cancelRecording, so a recording that was cancelled there
                // is not sent when this callback fires.
                if (resumed) {
                    sendSound(recordFile?.absolutePath, duration)
                }
            }
        }
    }

    fun openChatSetting() {
        val intent = Intent(view, ChatSettingActivity::class.java)
        // Nothing is opened when no contact is loaded.
        val contact = remoteUser as? Parcelable
        if (contact != null) {
            intent.putExtra("contact", contact)
            view?.startActivityForResult(intent, requestChatSetting)
        }
    }

    fun openRedEnvelope() {
        val intent = Intent(view, ChatRedEnvelopeActivity::class.java)
        val user = remoteUser
        if (user != null) {
            intent.putExtra("contactId", user.userId)
            view?.startActivityForResult(intent, requestRedEnvelope)
        }
    }

    fun onTrackRoute() {
        // Opens the profile access tracker for the contact with source "im"; does nothing without
        // a contact.
        val ga = ProfileAccessTracker.withActivity(chatActivity)
        remoteUser?.let {
            ga.setTuid(it.userId)
            ga.setFrom("im")
            ga.launch()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is a shared instance from getInstance and is released when this screen is
        // destroyed.
        audioPlayer.release()
    }

    /**
     * Keeps only messages from this contact's peer that are not deleted, appending each with a
     * time flag measured against the current last item. Incoming type 38 messages get customInt 1,
     * the value updateReadStatus gives an unread one. When any message matched, the newest is
     * marked read; otherwise the batch belongs to other chats and only the unread badge is
     * refreshed. Returns whether any message was taken.
     */
    override fun onNewMessages(timMessages: List<TIMMessage>): Boolean {
        var received = false
        timMessages.forEach { timMessage ->
            if (timMessage.conversation.peer == remoteUser?.userId.toString()
                    && timMessage.status() != TIMMessageStatus.HasDeleted) {
                val chatMessage = ChatMessage(timMessage)
                if (chatMessage.messageType == 38) {
                    chatMessage.timMessage.setCustomInt(1)
                }
                chatMessage.setHasTime(messages.lastOrNull()?.timMessage)
                messages.add(chatMessage)
                onNewItemInserted()
                received = true
            }
        }
        if (received) {
            conversation?.setReadMessage(messages.lastOrNull()?.timMessage, EmptyCallBack())
        } else {
            updateUnreadCount()
        }
        return received
    }

    /**
     * Both outcomes load the first history page and refresh the badge, so the screen fills even
     * when chat start-up failed.
     */
    override fun onChatReady() {
        loadInitialHistory()
        updateUnreadCount()
    }

    override fun onChatError() {
        loadInitialHistory()
        updateUnreadCount()
    }

    /**
     * Fetches the contact from the server with source 2 and copies relationship, avatar and name
     * into remoteUser. An avatar change is broadcast as TimProfileUpdateEvent, compared against
     * the old value before it is overwritten.
     */
    fun checkFriendship() {
        remoteUser?.apply {
            ApiManager.apiService.getUserWithSource(userId, 2)
                    .compose(SchedulerProvider.ioToMain())
                    .subscribe(object : ApiCallback<PWUser>() {
                        override fun onSubscribe(d: Disposable) {
                            compositeDisposable.add(d)
                        }

                        override fun onNext(value: PWUser) {
                            if (value.avatar != remoteUser?.avatar) {
                                val updateEvent = TimProfileUpdateEvent(
                                        value.userId, value.avatar)
                                RxBus.getDefault().post(updateEvent)
                            }
                            remoteUser?.relationship = value.relationship
                            remoteUser?.avatar = value.avatar
                            remoteUser?.name = value.name
                            // Friend-blocked states do not count as not-friend; for example,
                            // FRIEND_BLOCK gives false and a stranger relationship gives true.
                            notFriend = !(isFriendBlocked() || isFriend())
                            // A loginTime that is null or not numeric passes null to the
                            // formatter.
                            view?.setSignTime(TimeFormatter.formatLoginTime(value.loginTime?.toLongOrNull()))
                            view?.updateSettingsVisibility()
                            adapter?.notifyDataSetChanged()
                        }
                    })
        }
    }

    /**
     * Skips the lookup when the contact is already a friend. Otherwise the local contact store may
     * upgrade the relationship through FriendCheckConsumer, which writes into the same PWUser
     * object held in remoteUser.
     */
    fun checkContact() {
        if (remoteUser?.relationship == UserRelationship.FRIEND.value) {
            return
        }
        remoteUser?.let {
            compositeDisposable.add(ContactRepository.isFriend(it.userId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(FriendCheckConsumer(it)))
        }
    }

    fun getRemoteAvatar(): String {
        return remoteUser?.avatar ?: ""
    }

    /**
     * With RECORD_AUDIO granted, this places a call to the contact through callService using the
     * remark-aware display name. Otherwise it records "call" in permissionFrom and asks for the
     * permission. A missing user id or name falls back through orDefault.
     */
    fun startVoiceInput() {
        if (PermissionUtils.checkPermissions(view, Manifest.permission.RECORD_AUDIO)) {
            view?.apply {
                ServiceRegistry.callService?.callUserNamed(this, remoteUser?.userId.orDefault(), UserSession
                        .formatName(remoteUser?.userId.orDefault(), remoteUser?.name.orDefault()))
            }
        } else {
            permissionFrom = "call"
            ActivityCompat.requestPermissions(view!!,
                    arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO)
        }
    }

    /**
     * The launch extra "from" selects the action: 1 sends the share fields, 2 sends the image
     * path, and any other value does nothing.
     */
    private fun handleLaunchIntent() {
        val intent = view?.intent
        val launchFrom = intent?.getIntExtra("from", 0)
        if (launchFrom == 1) {
            sendShareMessage(intent?.getStringExtra("shareUrl"),
                    intent?.getStringExtra("shareTitle"), intent?.getStringExtra("shareContent"),
                    intent?.getStringExtra("shareIcon"))
        } else if (launchFrom == 2) {
            sendImageMessage(intent?.getStringExtra("imagePath"))
        }
    }

    /**
     * Uses the oldest loaded message as the anchor for the next page. With an empty list there is
     * no anchor, so paging is switched off and the refresh spinner is stopped.
     */
    fun loadMoreHistory() {
        if (messages.isEmpty()) {
            hasMoreHistory = false
            loadingHistory = false
            view?.stopRefresh()
            view?.disableSwipeRefresh()
            return
        }
        if (hasMoreHistory && !loadingHistory) {
            loadingHistory = true
            loadOlderMessages(messages[0].timMessage)
        }
    }

    fun cancelRecording() {
        resumed = false
        recorder?.cancel()
        if (recordFile != null && recordFile!!.exists()) {
            recordFile!!.delete()
        }
    }

    /**
     * Same path as most senders here: the TIMMessage gets offline push text "<name> : <label>", is
     * wrapped as type 2, and is appended with a time flag against the previous last item. It is
     * then scrolled to and handed to sendChatMessage. Null or empty paths are ignored.
     */
    fun sendImageMessage(imagePath: String?) {
        if (imagePath == null || imagePath.isEmpty()) return
        val timMessage = TIMMessage()
        val elem = TIMImageElem()
        elem.path = imagePath
        timMessage.addElement(elem)
        val title = "$myName : " + view?.getString(R.string.single_chat_push_image)
        ImManager.setOfflinePush(timMessage, myName, title, MainBundle.PUSH_TYPE_CHAT,
            selfUid.toString()
        )
        val chatMessage = ChatMessage()
        chatMessage.timMessage = timMessage
        chatMessage.messageType = 2
        chatMessage.setHasTime(messages.lastOrNull()?.timMessage)
        messages.add(chatMessage)
        autoScroll = true
        onNewItemInserted()
        sendChatMessage(chatMessage)
    }

    /**
     * The custom element goes first and the image second. sendChatMessage relies on this order,
     * reading element 1 as the image when it finds the readDestroy tag and exactly two elements.
     * customInt starts at 1, the unread state used by updateReadStatus.
     */
    fun sendReadDestroyImage(path: String?) {
        if (path == null || path.isEmpty()) return
        val timMessage = TIMMessage()
        val customElem = TIMCustomElem()
        val data = RedEnvelopeJson.buildReadDestroyMessageData().toString()
        customElem.setData(data.toByteArray(Charset.forName("UTF-8")))
        val elem = TIMImageElem()
        elem.path = path
        timMessage.addElement(customElem)
        timMessage.addElement(elem)
        timMessage.setCustomInt(1)
        timMessage.setCustomStr(readDestroyTag)
        val title = "$myName : " + view?.getString(R.string.single_chat_push_image)
        ImManager.setOfflinePush(timMessage, myName, title, MainBundle.PUSH_TYPE_CHAT,
            selfUid.toString()
        )
        val chatMessage = ChatMessage()
        chatMessage.timMessage = timMessage
        chatMessage.messageType = 38
        chatMessage.setHasTime(messages.lastOrNull()?.timMessage)
        messages.add(chatMessage)
        autoScroll = true
        onNewItemInserted()
        sendChatMessage(chatMessage)
    }

    /**
     * Reports a burn-after-reading thumbnail URL together with the user's own id; the outcome is
     * ignored either way.
     */
    private fun uploadImageUrl(imageUrl: String) {
        val map = RequestParams.create()
        map.put("userId", UserSession.getUserId())
        map.put("imageUrl", imageUrl)
        val requestBody = map.buildBody()
        ApiManager.apiService.reportImageUrl(requestBody).compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onError(error: PwError) {
                    }

                    override fun onSuccess(jsonObject: JSONObject) {
                    }
                })
    }

    fun sendTextMessage(content: String) {
        val timMessage = TIMMessage()
        val elem = TIMTextElem()
        elem.text = content
        timMessage.addElement(elem)
        // The push title repeats the full text after the sender's name.
        val title = "$myName : $content"
        ImManager.setOfflinePush(timMessage, myName, title,
                MainBundle.PUSH_TYPE_CHAT, selfUid.toString())
        val textMessage = ChatMessage()
        textMessage.timMessage = timMessage
        textMessage.messageType = 1
        textMessage.setHasTime(messages.lastOrNull()?.timMessage)
        messages.add(textMessage)
        autoScroll = true
        onNewItemInserted()
        sendChatMessage(textMessage)
    }

    /**
     * An id of 0 fails locally with a toast and sends no request. Fields missing from the response
     * read as 0 through optInt.
     */
    fun receiveRedEnvelope(redEnvelopeId: Int, position: Int) {
        if (redEnvelopeId == 0) {
            view?.showToast("红包领取失败")
            return
        }
        ApiManager.apiService.putChatRedEnvelopeReceive(redEnvelopeId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onNext(value: JSONObject) {
                        val balance = value.optInt("balance")
                        val money = value.optInt("money")
                        onRedEnvelopeGrabbed(money, balance, position)
                    }

                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onComplete() {}

                    override fun onError(error: PwError) {
                    }

                    override fun errorMessage(): String = "红包领取失败"
                })
    }

    /**
     * Blocked relationships and non-friends do not send: the message is saved locally in the
     * conversation and a local notice row follows it. The block check runs first, so
     * friend-blocked states get the block notice. Otherwise the message is sent, and its row is
     * refreshed on success or failure.
     */
    fun sendChatMessage(msg: ChatMessage) {
        if (isRelationBlocked()) {
            conversation?.saveMessage(msg.timMessage, selfUid.toString(), true)
            val systemMessage = view?.getString(R.string.single_chat_friendship_block)
            if (systemMessage != null) {
                addLocalTextMessage(systemMessage)
            }
            return
        }
        if (!isFriend()) {
            conversation?.saveMessage(msg.timMessage, selfUid.toString(), true)
            val systemMessage = view?.getString(R.string.single_chat_friendship_unfriend)
            if (systemMessage != null) {
                addLocalTextMessage(systemMessage)
            }
            return
        }
        conversation?.sendMessage(msg.timMessage, object : TIMValueCallBack<TIMMessage> {
            override fun onSuccess(timMessage: TIMMessage) {
                Timber.i("tim sendTimMessage onSuccess : " + timMessage.msgUniqueId)
                refreshMessage(timMessage)

                // Two elements plus the readDestroy tag identify a sendReadDestroyImage message,
                // whose second element is the image. The last thumbnail URL found is reported.
                if (timMessage.customStr == readDestroyTag && timMessage.elementCount == 2L) {
                    val elem = timMessage.getElement(1) as? TIMImageElem
                    elem?.let {
                        var url = ""
                        elem.imageList.forEach {
                            if (it.type == TIMImageType.Thumb) {
                                url = it.url
                            }
                        }
                        if (url.isNotEmpty()) {
                            uploadImageUrl(url)
                        }
                    }
                }
            }

            override fun onError(code: Int, desc: String?) {
                Timber.e("tim sendTimMessage onError : $code, $desc")
                // Burn-after-reading messages keep customInt for their read state (1, 2 or 3), so
                // the error code is stored only on other messages.
                if (msg.timMessage.customStr != readDestroyTag) {
                    msg.timMessage.setCustomInt(code)
                }
                refreshMessageItem(msg.timMessage)
            }
        })
    }

    /**
     * Keys must match restoreState. The message list itself is not part of this state.
     */
    fun saveState(outState: Bundle) {
        outState.putInt("selfUid", selfUid)
        outState.putString("selfName", myName)
        outState.putParcelable("remoteUser", remoteUser)
        outState.putString("title", title)
        outState.putInt("imPermission", imPermission)
    }

    fun openUrl(url: String?) {
        val intent = Intent(view, WebViewActivity::class.java)
        intent.putExtra("title", view?.getString(R.string.app_name))
        intent.putExtra("url", url)
        view?.startActivity(intent)
    }

    /**
     * Searches from the newest row, where freshly sent messages sit, and refreshes only the first
     * row with the same msgUniqueId. refreshMessage below does the same.
     */
    fun refreshMessageItem(timMessage: TIMMessage) {
        for (i in messages.indices.reversed()) {
            val item = messages[i]
            if (item.timMessage.msgUniqueId == timMessage.msgUniqueId) {
                adapter?.notifyItemChanged(i)
                break
            }
        }
    }

    fun refreshMessage(timMessage: TIMMessage) {
        for (i in messages.indices.reversed()) {
            val item = messages[i]
            if (item.timMessage.msgUniqueId == timMessage.msgUniqueId) {
                adapter?.notifyItemChanged(i)
                break
            }
        }
    }

    /**
     * Missing int keys read as 0, and a missing name becomes an empty string.
     */
    fun restoreState(savedInstanceState: Bundle) {
        selfUid = savedInstanceState.getInt("selfUid")
        myName = savedInstanceState.getString("selfName") ?: ""
        remoteUser = savedInstanceState.getParcelable("remoteUser")
        title = savedInstanceState.getString("title")
        imPermission = savedInstanceState.getInt("imPermission")
    }

    /**
     * msgType goes into the custom payload while the row is always type 7; onRedEnvelopeGrabbed
     * passes msgType 4.
     */
    fun sendCustomTextMessage(content: String, msgType: Int) {
        val timMessage = TIMMessage()
        val elem = TIMCustomElem()
        val data = RedEnvelopeJson.buildCustomMessageData(content, msgType)
        elem.setData(data.toByteArray(Charset.forName("UTF-8")))
        timMessage.addElement(elem)
        val title = "$myName : $content"
        ImManager.setOfflinePush(timMessage, myName, title, MainBundle.PUSH_TYPE_CHAT,
            selfUid.toString()
        )
        val chatMessage = ChatMessage()
        chatMessage.timMessage = timMessage
        chatMessage.messageType = 7
        chatMessage.setHasTime(messages.lastOrNull()?.timMessage)
        messages.add(chatMessage)
        autoScroll = true
        onNewItemInserted()
        sendChatMessage(chatMessage)
    }

    /**
     * Builds the same type 7 row with msgType 0 but only saves it locally: no offline push and no
     * send. This is why sendChatMessage can use it for its notices without calling itself again.
     */
    fun addLocalTextMessage(content: String) {
        val timMessage = TIMMessage()
        val elem = TIMCustomElem()
        val data = RedEnvelopeJson.buildCustomMessageData(content, 0)
        elem.setData(data.toByteArray(Charset.forName("UTF-8")))
        timMessage.addElement(elem)
        val chatMessage = ChatMessage()
        chatMessage.timMessage = timMessage
        chatMessage.messageType = 7
        chatMessage.setHasTime(messages.lastOrNull()?.timMessage)
        messages.add(chatMessage)
        autoScroll = true
        onNewItemInserted()
        conversation?.saveMessage(timMessage, selfUid.toString(), true)
    }

    /**
     * The listeners are set again on every play, so they reset whichever message is playing at
     * that moment. playingMessage is set before playback starts so stopPlaybackState can find it.
     */
    fun playSound(path: String, item: ChatMessage, position: Int) {
        audioPlayer.setOnCompletionListener(MediaPlayer.OnCompletionListener {
            playingMessage?.playStatus = 3
            val index = messages.indexOf(playingMessage)
            if (index != -1) {
                adapter?.notifyItemChanged(index)
            }
            playingMessage = null
        })
        // Returns false, so the error is not marked as handled by this listener.
        audioPlayer.setOnErrorListener(MediaPlayer.OnErrorListener { _, _, _ ->
            playingMessage?.playStatus = 3
            val index = messages.indexOf(playingMessage)
            if (index != -1) {
                adapter?.notifyItemChanged(index)
            }
            playingMessage = null
            false
        })
        playingMessage = item
        audioPlayer.play(path, false)
        // 1 marks the message as playing
        item.playStatus = 1
        adapter?.notifyItemChanged(position)
    }

    /**
     * Appended to the list but delivered through RedEnvelopeJson.pushCallHistory, so the block and friend
     * checks in sendChatMessage do not apply.
     */
    private fun sendCallHistory(notify: CallHistoryNotify) {
        val data = RedEnvelopeJson.buildCallHistoryData(notify)
        val timMessage = TIMMessage()
        val elem = TIMCustomElem()
        elem.setData(data.toByteArray(Charset.forName("UTF-8")))
        timMessage.addElement(elem)
        val chatMessage = ChatMessage()
        chatMessage.timMessage = timMessage
        chatMessage.messageType = 6
        chatMessage.setHasTime(messages.lastOrNull()?.timMessage)
        messages.add(chatMessage)
        autoScroll = true
        onNewItemInserted()
        val title = "$myName : [通话]${notify.content}"
        RedEnvelopeJson.pushCallHistory(notify, myName, title, selfUid)
    }

    /**
     * Collects image URLs from type 2 rows within 48 positions either side of position, clamped to
     * the list; for example, position 10 in 200 rows scans 0..58. Each entry is the local path
     * when that file still exists, otherwise the last Original URL. The pager opens at thumbPath's
     * index in that list, or at 0 when it is absent.
     */
    fun openImagePager(thumbPath: String?, position: Int) {
        val urls = ArrayList<String>()
        val end = Math.max(0, position - 48)
        // With an empty list the upper bound is -1, so the range is empty.
        val start = Math.min(position + 48, messages.size - 1)
        (end..start).forEach { index ->
            val message = messages[index]
            if (message.messageType == 2) {
                val elem = message.timMessage.getElement(0) as? TIMImageElem
                if (elem != null) {
                    urls.add(if (elem.path.isNullOrEmpty() || !File(elem.path).exists()) {
                        var url = ""
                        elem.imageList.forEach {
                            if (it.type == TIMImageType.Original) {
                                url = it.url
                            }
                        }
                        url
                    } else {
                        elem.path
                    })
                }
            }
        }

        var newPosition = urls.indexOf(thumbPath)
        if (newPosition < 0) {
            newPosition = 0
        }
        val intent = Intent(view, ImagePagerActivity::class.java)
        intent.putStringArrayListExtra("urls", urls)
        intent.putExtra("position", newPosition)
        intent.putExtra("showIndicator", false)
        view?.startActivity(intent)
    }

    /**
     * A burn-after-reading picture opens alone in the pager, blurred until held; the pager answers
     * REQUEST_RECORD_READ_DESTROY_IMAGE_DETAILS with the message's id once it was revealed.
     */
    fun openReadDestroyImage(url: String, message: ChatMessage) {
        // onActivityResult later finds this row by id with indexOfLast, so the id must be set
        // before the pager opens.
        message.id = message.timMessage.msgUniqueId.toString()
        val intent = Intent(view, ImagePagerActivity::class.java)
        intent.putStringArrayListExtra("urls", arrayListOf(url))
        intent.putExtra("showIndicator", false)
        intent.putExtra("readDestroy", true)
        intent.putExtra("readDestroyMessageID", message.id)
        view?.startActivityForResult(intent, REQUEST_RECORD_READ_DESTROY_IMAGE_DETAILS)
    }

    /**
     * Runs the block and friend checks again with the same ChatMessage and TIMMessage.
     */
    fun resendMessage(message: ChatMessage) {
        sendChatMessage(message)
    }

    /**
     * A burn-after-reading pick allows one image and a normal pick up to five. The request code
     * decides which sender handles the result.
     */
    fun openAlbum(readDestroy: Boolean = false) {
        val intent = Intent(view, AlbumCompatActivity::class.java)
        intent.putExtra("choose", 1)
        intent.putExtra("max_select", if (!readDestroy) 5 else 1)
        intent.putExtra("from", "im")
        view?.startActivityForResult(intent,
                if (readDestroy) REQUEST_RECORD_READ_DESTROY_IMAGE else REQUEST_PICK_IMAGE)
    }

    /**
     * Only events about this user and this contact apply. notFriend follows the same rule as
     * checkFriendship: FRIEND and the three friend-blocked states count as friends.
     */
    private fun onRelationshipChanged(event: RelationshipEvent) {
        if (event.userId == selfUid && event.friendId == remoteUser?.userId) {
            val relationship = event.relationship
            remoteUser?.relationship = relationship
            notFriend = !(relationship == UserRelationship.FRIEND.value
                    || relationship == UserRelationship.FRIEND_BE_BLOCKED.value
                    || relationship == UserRelationship.FRIEND_BLOCK.value
                    || relationship == UserRelationship.FRIEND_BLOCK_INTER.value)
            view?.updateSettingsVisibility()
        }
    }

    /**
     * Tapping the playing message stops it; tapping another one stops the current playback first.
     * Voice files are cached in the voice directory under the md5 of the URL and reused when
     * non-empty. Otherwise they are downloaded first, with the download tied to playDisposables so
     * stopping playback cancels it. Nothing plays while CallState refuses audio.
     */
    fun playSoundUrl(url: String?, message: ChatMessage, position: Int) {
        if (message.playStatus == 1) {
            stopPlaybackState()
            return
        }
        if (audioPlayer.isPlaying()) {
            stopPlaybackState()
        }
        if (url == null || url.isEmpty()) {
            view?.showToast("播放失败")
            return
        }
        if (!CallState.canPlayAudio()) return

        val file = File(StorageUtils.voiceDir(), FileNames.md5(url))
        if (file.exists() && file.length() > 0) {
            playSound(file.absolutePath, message, position)
        } else {
            FileDownloader.downloadToFile(url, file).subscribe(object : Observer<String> {
                override fun onSubscribe(d: Disposable) {
                    playDisposables.add(d)
                }

                override fun onNext(path: String) {
                    playSound(path, message, position)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("播放失败")
                }

                override fun onComplete() {}
            })
        }
    }

    /**
     * Fetches 20 messages older than noMore. Results are dropped when loadingHistory was cleared
     * meanwhile. Otherwise they are prepended and the view scrolls to index msgs.size, near where
     * the earlier top row now sits.
     */
    fun loadOlderMessages(noMore: TIMMessage?) {
        Timber.d("tim loadTimHistoryMessage oldestMessage : " + noMore)
        val count = 20
        conversation?.getMessage(count, noMore, object : TIMValueCallBack<List<TIMMessage>> {
            override fun onSuccess(msgs: List<TIMMessage>?) {
                Timber.i("tim getMessage onSuccess : " + msgs?.size)
                if (loadingHistory) {
                    if (msgs == null || msgs.isEmpty()) {
                        updateHasMoreHistory(0, count)
                        loadingHistory = false
                        return
                    }
                    updateHasMoreHistory(msgs.size, count)
                    loadingHistory = false
                    val newMessages = msgs.asReversed()
                    // messages[0] is still the previous oldest row here; convertTimMessages
                    // recomputes its time flag against the newest fetched message.
                    messages.addAll(0, convertTimMessages(messages[0], newMessages))
                    adapter?.notifyDataSetChanged()
                    view?.stopRefresh()
                    view?.scrollToMessage(msgs.size)
                }
            }

            override fun onError(code: Int, desc: String?) {
                Timber.e("tim getMessage onError : $code, $desc")
                if (loadingHistory) {
                    loadingHistory = false
                }
            }
        })
    }

    /**
     * Expects messages oldest-first and turns each non-deleted one into a ChatMessage, fixing its
     * read state and setting a time flag against the message before it in the input. That
     * neighbour is used even if it was deleted. lastMsg is re-flagged only when the final input
     * message is not deleted.
     */
    private fun convertTimMessages(lastMsg: ChatMessage?,
                                   timMessages: List<TIMMessage>): List<ChatMessage> {
        val tempMsgs = ArrayList<ChatMessage>()
        var prev: TIMMessage?

        for (i in 0 until timMessages.size) {
            if (timMessages[i].status() == TIMMessageStatus.HasDeleted) {
                continue
            }
            prev = null
            if (i != 0) {
                prev = timMessages[i - 1]
            }
            if (i == timMessages.size - 1 && lastMsg != null) {
                lastMsg.setHasTime(timMessages[i])
            }
            val item = ChatMessage(timMessages[i])
            updateReadStatus(item)
            item.setHasTime(prev)
            tempMsgs.add(item)
        }
        return tempMsgs
    }

    /**
     * Runs on the IO scheduler: Glide loads the bitmap with a blocking get, and it is written as
     * JPEG at quality 100 to the image directory under the md5 of the URL. A media scan broadcast
     * then announces the file. A failed compress ends in the failure toast.
     */
    private fun saveImage(url: String?) {
        if (TextUtils.isEmpty(url)) {
            view?.showToastRes(R.string.single_chat_image_save_failed)
            return
        }

        Observable.create(ObservableOnSubscribe<String> { emitter ->
            val bitmap = Glide.with(view!!)
                    .asBitmap()
                    .load(url)
                    .submit()
                    .get()
            val fileName = String.format("%s.jpg", FileNames.md5(url.orEmpty()))
            val filePath = File(StorageUtils.imageDir(), fileName).absolutePath
            val result = FileOutputStream(filePath).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }

            if (result) {
                emitter.onNext(filePath)
            } else {
                emitter.onError(IOException())
            }
        }).compose(SchedulerProvider.ioToMain())
                .subscribe(object : Observer<String> {
                    override fun onNext(path: String) {
                        val mediaUpdateIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                        val imageFile = File(path)
                        val uri = Uri.fromFile(imageFile)
                        mediaUpdateIntent.data = uri
                        view?.sendBroadcast(mediaUpdateIntent)
                        view?.showToastRes(R.string.single_chat_image_save_success)
                    }

                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                        view?.showToastRes(R.string.single_chat_image_saving)
                    }

                    override fun onError(e: Throwable) {
                        view?.showToastRes(R.string.single_chat_image_save_failed)
                    }

                    override fun onComplete() {}
                })
    }

    /**
     * Item 0 copies the text, 1 removes the message, and 2 only closes the dialog.
     */
    fun showTextMenu(text: String, message: ChatMessage, position: Int) {
        val activity = view
        if (activity != null) {
            val dialog = AlertDialog.Builder(activity).setTitle("操作")
                    .setItems(arrayOf("复制", "删除", "取消")) { _, which ->
                        if (which == 0)
                            view?.copyToClipboard(text)
                        else if (which == 1)
                            removeMessage(message, position)
                    }.create()
            WindowExtensions.disableAssistAndAutoFill(dialog)
            dialog.show()
        }
    }

    /**
     * If this message is the one playing, playback is stopped first so its state is reset before
     * the message might be removed.
     */
    fun showDeleteMenu(message: ChatMessage, position: Int) {
        if (message.playStatus == 1) {
            stopPlaybackState()
        }
        val activity = view
        if (activity != null) {
            val dialog = AlertDialog.Builder(activity)
                    .setTitle("操作")
                    .setItems(arrayOf("删除", "取消")) { _, which ->
                        if (which == 0) removeMessage(message, position)
                    }.create()
            WindowExtensions.disableAssistAndAutoFill(dialog)
            dialog.show()
        }
    }

    fun showRemoveMenu(message: ChatMessage, position: Int) {
        val activity = view
        if (activity != null) {
            val dialog = AlertDialog.Builder(activity)
                    .setTitle("操作")
                    .setItems(arrayOf("删除", "取消")) { _, which ->
                        if (which == 0) removeMessage(message, position)
                    }.create()
            WindowExtensions.disableAssistAndAutoFill(dialog)
            dialog.show()
        }
    }

    /**
     * Only type 38 rows are touched. customInt values 1, 2 and 3 are kept; any other value becomes
     * 3 when the SDK reports the message read and 1 otherwise. Value 2 comes from onActivityResult
     * after the pager reveals the image.
     */
    fun updateReadStatus(item: ChatMessage) {
        if (item.messageType == 38) {
            val customInt = item.timMessage.customInt
            if (customInt != 1 && customInt != 2 && customInt != 3) {
                if (item.timMessage.isRead) {
                    item.timMessage.setCustomInt(3)
                } else {
                    item.timMessage.setCustomInt(1)
                }
            }
        }
    }

    /**
     * Called only from the recorder callback; duration goes into the element in the unit the
     * recorder reports.
     */
    private fun sendSound(path: String?, duration: Int) {
        if (TextUtils.isEmpty(path)) return
        val timMessage = TIMMessage()
        val elem = TIMSoundElem()
        elem.path = path
        elem.duration = duration.toLong()
        timMessage.addElement(elem)
        val title = "$myName : " + view?.getString(R.string.single_chat_push_sound)
        ImManager.setOfflinePush(timMessage, myName, title, MainBundle.PUSH_TYPE_CHAT,
            selfUid.toString()
        )
        val chatMessage = ChatMessage()
        chatMessage.timMessage = timMessage
        chatMessage.messageType = 4
        chatMessage.setHasTime(messages.lastOrNull()?.timMessage)
        messages.add(chatMessage)
        autoScroll = true
        onNewItemInserted()
        sendChatMessage(chatMessage)
    }

    /**
     * The element carries the sticker index plus JSON {"desc": message}. GIF stickers become type
     * 901 and all others 902.
     */
    fun sendFaceMessage(index: Int, message: String, gifFlag: Boolean) {
        val timMessage = TIMMessage()
        val elem = TIMFaceElem()
        elem.index = index
        val data = JSONObject()
        data.put("desc", message)
        elem.setData(data.toString().toByteArray(Charset.forName("UTF-8")))
        timMessage.addElement(elem)
        val title = "$myName : $message"
        ImManager.setOfflinePush(timMessage, myName, title, MainBundle.PUSH_TYPE_CHAT,
            selfUid.toString()
        )
        val faceMessage = ChatMessage()
        faceMessage.timMessage = timMessage
        faceMessage.messageType = if (gifFlag)
            901
        else
            902
        faceMessage.setHasTime(messages.lastOrNull()?.timMessage)
        messages.add(faceMessage)
        autoScroll = true
        onNewItemInserted()
        sendChatMessage(faceMessage)
    }

    /**
     * The payload comes from RedEnvelopeJson.toJson, and the row is type 5.
     */
    fun sendRedEnvelope(envelope: RedEnvelope) {
        val timMessage = TIMMessage()
        val elem = TIMCustomElem()
        val data = RedEnvelopeJson.toJson(envelope).toString()
        elem.setData(data.toByteArray(Charset.forName("UTF-8")))
        timMessage.addElement(elem)
        val title = "$myName : " + view?.getString(R.string.single_chat_push_redbag)
        ImManager.setOfflinePush(timMessage, myName, title, MainBundle.PUSH_TYPE_CHAT,
            selfUid.toString()
        )
        val chatMessage = ChatMessage()
        chatMessage.timMessage = timMessage
        chatMessage.messageType = 5
        chatMessage.setHasTime(messages.lastOrNull()?.timMessage)
        messages.add(chatMessage)
        autoScroll = true
        onNewItemInserted()
        sendChatMessage(chatMessage)
    }

    /**
     * A null or empty URL is ignored; shareContent alone forms the push text.
     */
    fun sendShareMessage(url: String?, shareTitle: String?,
                         shareContent: String?, shareIcon: String?) {
        if (TextUtils.isEmpty(url)) return
        val timMessage = TIMMessage()
        val elem = TIMCustomElem()
        val data = RedEnvelopeJson.buildShareMessageData(
            url,
            shareTitle, shareContent, shareIcon
        )
        elem.setData(data.toByteArray(Charset.forName("UTF-8")))
        timMessage.addElement(elem)
        val title = "$myName : $shareContent"
        ImManager.setOfflinePush(timMessage, myName, title, MainBundle.PUSH_TYPE_CHAT,
                selfUid.toString())
        val chatMessage = ChatMessage()
        chatMessage.timMessage = timMessage
        chatMessage.messageType = 8
        chatMessage.setHasTime(messages.lastOrNull()?.timMessage)
        messages.add(chatMessage)
        autoScroll = true
        onNewItemInserted()
        sendChatMessage(chatMessage)
    }

    /**
     * The check is size >= count, so 20 of 20 keeps paging on and anything fewer turns it off.
     */
    private fun updateHasMoreHistory(size: Int, count: Int) {
        hasMoreHistory = size >= count
        if (!hasMoreHistory) {
            view?.disableSwipeRefresh()
        }
    }

    /**
     * Empty text is ignored, and text over 1000 characters is refused while it is still in the
     * input. The input is cleared before the Arabic-script check, so text refused at that check is
     * already gone from the field.
     */
    fun sendInputText(text: String?) {
        if (text == null || text.isEmpty()) return
        if (text.length > 1000) {
            view?.showToastRes(R.string.single_chat_input_outside_max)
            return
        }
        view?.clearInput()
        if (ValidateUtils.containsArabic(text)) {
            view?.showToastRes(R.string.contains_weiyu_tips)
            return
        }
        sendTextMessage(text)
    }

    /**
     * Emoji stickers are inserted into the input rather than sent. GIF stickers send a fixed label
     * as their description, and big stickers send their regular text.
     */
    fun sendSticker(sticker: BaseSticker) {
        if (sticker is EmojiSticker) {
            view?.insertEmotion(sticker)
        } else if (sticker is GifSticker) {
            sendFaceMessage(sticker.index, view?.getString(R.string.single_chat_push_gif) ?: "", true)
        } else if (sticker is BigSticker) {
            sendFaceMessage(
                sticker.index, sticker.regular,
                false
            )
        }
    }

    /**
     * A position past the end only redraws the list. Otherwise the message is removed from the SDK
     * store and the list, and the rows after it are rebound so their positions match; for example,
     * removing index 3 of 10 rebinds 6 rows.
     */
    private fun removeMessage(msg: ChatMessage, position: Int) {
        if (position >= messages.size) {
            adapter?.notifyDataSetChanged()
        } else {
            msg.timMessage.remove()
            messages.removeAt(position)
            adapter?.notifyItemRemoved(position)
            var numRemaining = messages.size - position
            if (numRemaining < 0) {
                numRemaining = 0
            }
            adapter?.notifyItemRangeChanged(position, numRemaining)
        }
    }

    /**
     * Posts the new balance and stores it through UserDao, ignoring that result. A nonzero amount
     * sends a custom text with msgType 4; if the view is gone the method returns there, before the
     * envelope is marked. The row is marked OPENED only when the feature flag is on and position
     * is in range.
     */
    fun onRedEnvelopeGrabbed(
        money: Int,
        balance: Int,
        position: Int
    ) {
        RxBus.getDefault().post(ChargeEvent(balance))
        compositeDisposable.add(UserDao.updateBalance(balance)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Boolean> { }, Consumer<Throwable> { }))
        if (money != 0) {
            val content = view?.getString(R.string.single_chat_grab_redbag, myName, money) ?: return
            sendCustomTextMessage(content, 4)
        }
        if (ChannelUtil.AppConfig.isFeatureEnabled() && position in 0 until messages.size) {
            messages[position].timMessage?.setCustomInt(CustomMessageStatus.OPENED.value)
            adapter?.notifyItemChanged(position)
        }
    }

    /**
     * Dispatches on the request code, and each branch ignores results other than RESULT_OK. From
     * settings, clearHistory empties the list; action 101 reloads the title, 102 stores the new
     * relationship (default FRIEND_BLOCK), and 103 stores it (default STRANGE) and closes the
     * screen.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == requestRedEnvelope) {
            if (resultCode != Activity.RESULT_OK) {
                return
            }
            val redEnvelope = data?.getParcelableExtra<RedEnvelope>("redEnvelope")
            if (redEnvelope == null) {
                view?.showToastRes(R.string.single_chat_redbag_error)
            } else {
                sendRedEnvelope(redEnvelope)
            }
        } else if (requestCode == requestChatSetting) {
            if (resultCode == Activity.RESULT_OK) {
                if (data?.getBooleanExtra("clearHistory", false) == true) {
                    messages.clear()
                    adapter?.notifyDataSetChanged()
                }

                val action = data?.getIntExtra("action", -1) ?: -1
                when (action) {
                    101 -> {
                        val user = remoteUser ?: return
                        val friendlyName = UserSession.getRemark(user.userId)
                        title = if (TextUtils.isEmpty(friendlyName)) remoteUser?.name else friendlyName
                        view?.setTitle(title)
                    }
                    102 -> {
                        remoteUser?.relationship = data?.getIntExtra("relationship",
                                UserRelationship.FRIEND_BLOCK.value).orDefault()
                    }
                    103 -> {
                        remoteUser?.relationship = data?.getIntExtra("relationship",
                                UserRelationship.STRANGE.value).orDefault()
                        view?.finish()
                    }
                }
            }
        } else if (requestCode == REQUEST_PICK_IMAGE) {
            if (resultCode != Activity.RESULT_OK) {
                return
            }
            val paths = data?.getStringArrayListExtra("album_result")
            if (paths == null || paths.isEmpty()) return
            for (path in paths) {
                sendImageMessage(path)
            }
        } else if (requestCode == REQUEST_RECORD_READ_DESTROY_IMAGE) {
            if (resultCode != Activity.RESULT_OK) {
                return
            }
            val paths = data?.getStringArrayListExtra("album_result")
            if (paths == null || paths.isEmpty()) return
            for (path in paths) {
                sendReadDestroyImage(path)
            }
        } else if (requestCode == REQUEST_RECORD_READ_DESTROY_IMAGE_DETAILS) {
            if (resultCode != Activity.RESULT_OK) {
                return
            }
            // Marks the newest row with this id as state 2, a value updateReadStatus leaves in
            // place.
            val messageID = data?.getStringExtra("readDestroyMessageID")
            messageID?.let {
                if (it.isNotEmpty()) {
                    val index = messages.indexOfLast {
                        it.id == messageID
                    }
                    if (index != -1) {
                        messages[index].timMessage?.setCustomInt(2)
                        adapter?.notifyItemChanged(index)
                    }
                }
            }
        }
    }

    /**
     * Tapping the playing message stops it. The cached file name is the last segment of elem.path,
     * so "/x/voice/a.amr" gives "a.amr", or the msgUniqueId when there is no path. A missing or
     * empty file is fetched from the SDK with getSoundToFile before playing.
     */
    fun playSoundElem(elem: TIMSoundElem, item: ChatMessage, position: Int) {
        val filePath: String
        val file: File
        if (item.playStatus == 1) {
            stopPlaybackState()
            return
        }
        if (audioPlayer.isPlaying()) {
            stopPlaybackState()
        }
        if (!CallState.canPlayAudio()) return

        if (!elem.path.isNullOrEmpty()) {
            filePath = elem.path
            val fileName = if (filePath.contains("/"))
                filePath.split("/").last() else ""
            file = File(StorageUtils.voiceDir(), fileName)
        } else {
            filePath = item.timMessage.msgUniqueId.toString()
            file = File(StorageUtils.voiceDir(), filePath)
        }
        if (file.exists() && file.length() > 0) {
            playSound(file.absolutePath, item, position)
        } else {
            elem.getSoundToFile(file.absolutePath, object : TIMCallBack {
                override fun onSuccess() {
                    playSound(file.absolutePath, item, position)
                }

                override fun onError(code: Int, desc: String) {
                    view?.showToast("播放失败")
                }
            })
        }
    }

    /**
     * Item 0 saves the image, 1 removes the message, and 2 only closes the dialog.
     */
    fun showImageMenu(url: String?, message: ChatMessage, position: Int) {
        val activity = view
        if (activity != null) {
            val dialog = AlertDialog.Builder(activity).setTitle("操作")
                    .setItems(arrayOf("保存图片", "删除", "取消")) { _, which ->
                        if (which == 0)
                            saveImage(url)
                        else if (which == 1)
                            removeMessage(message, position)
                    }.create()
            WindowExtensions.disableAssistAndAutoFill(dialog)
            dialog.show()
        }
    }

    /**
     * Stores where the request came from and asks for the permission matching the code. Other
     * codes and a detached view do nothing.
     */
    fun requestPermission(requestCode: Int, permissionFrom: String) {
        this.permissionFrom = permissionFrom
        val activity = view
        if (activity != null) {
            if (requestCode == REQUEST_RECORD_AUDIO) {
                ActivityCompat.requestPermissions(activity,
                        arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO)
            } else if (requestCode == REQUEST_WRITE_STORAGE) {
                ActivityCompat.requestPermissions(activity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_WRITE_STORAGE)
            }
        }
    }

    /**
     * Only upgrades the relationship to FRIEND; a false answer leaves it unchanged.
     */
    class FriendCheckConsumer(val user: PWUser) : Consumer<Boolean> {
        override fun accept(hasContact: Boolean) {
            if (hasContact) user.relationship = UserRelationship.FRIEND.value
        }
    }

    /**
     * Used where the outcome of marking messages read is not needed.
     */
    class EmptyCallBack : TIMCallBack {
        override fun onError(code: Int, desc: String) {}
        override fun onSuccess() {}
    }

    /**
     * Request codes for permissions and for album and pager results. They must differ from each
     * other and from 1000 and 1001 so onActivityResult can tell results apart.
     */
    companion object {
        private const val REQUEST_RECORD_AUDIO = 2307
        private const val REQUEST_WRITE_STORAGE = 2305
        private const val REQUEST_PICK_IMAGE = 9001
        private const val REQUEST_RECORD_READ_DESTROY_IMAGE = 9008
        private const val REQUEST_RECORD_READ_DESTROY_IMAGE_DETAILS = 9009
    }
}
