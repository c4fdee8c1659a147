/*
 * Runs the live voice room behind its activity. It builds the chat, guest, seat and gift adapters,
 * joins the server room, the IM group "live<liveId>" and the Agora channel named by liveId, and
 * keeps the views in step. Incoming group text goes through onRoomMessage, which parses JSON and
 * dispatches on msgType. Outgoing text goes through post, which can show it locally first and then
 * sends it to the group. reload refetches room info and the first guest page; a refresh or
 * airborne message triggers it, and owner actions on guests end by posting a refresh so every
 * client reloads. The leaving flag makes leaveRoom run only once.
 */
package app.live.presenter

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.agora.AgoraEngineHolder
import app.agora.AgoraEventListener
import app.call.common.CallBusiness
import app.call.common.CallState
import app.call.common.UserSession
import app.chat.session.ChatRoomSettingPresenter
import app.imageurl.BasePresenter
import app.live.core.LiveCache
import app.live.index.ChatMessageAdapter
import app.live.index.GiftGuestAdapter
import app.live.index.GiftPagerAdapter
import app.live.index.GuestAdapter
import app.live.room.LiveRoomManager
import app.net.api.ApiManager
import app.net.api.WebUrlConfig
import app.net.observer.ResultObserver
import app.net.sign.RequestParams
import app.profile.ProfileAccessTracker
import app.rx.SchedulerProvider
import app.service.ServiceRegistry
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMGroupManager
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageListener
import com.tencent.imsdk.TIMTextElem
import com.tencent.imsdk.TIMValueCallBack
import io.agora.rtc.IRtcEngineEventHandler
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.common.activity.WalletActivity
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.live.activity.LiveActivity
import me.zennerel.live.activity.LiveSettingBackgroundActivity
import app.live.index.LiveGuestAdapter
import me.zennerel.live.model.GiftParams
import me.zennerel.live.model.LiveAirBorne
import me.zennerel.live.model.LiveGiftBroadcast
import me.zennerel.live.model.LiveMessage
import me.zennerel.model.data.gift.GiftCombo
import me.zennerel.model.data.gift.GiftList
import me.zennerel.model.data.gift.GiftMaterial
import me.zennerel.model.data.live.LiveChatUser
import me.zennerel.model.data.live.LiveGuest
import me.zennerel.model.data.live.LiveGuestList
import me.zennerel.model.data.live.LiveInfo
import me.zennerel.model.data.live.LiveRedEnvelope
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.data.user.RelationshipResult
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * The live room's logic behind LiveActivity. The room comes from the intent (liveInfo, put there
 * by LiveRoomManager). It joins the room on the server (as a guest; the owner is the room), its
 * IM group (the chat, gifts, airborne tips and games travel there as JSON messages with a msgType)
 * and its Agora channel (the voices). Back minimises the room: the activity stays alive and the
 * voice goes on, until exitLive leaves for real.
 */
class LiveRoomPresenter(activity: LiveActivity, startFresh: Boolean) : BasePresenter<LiveActivity>(activity) {

    /**
     * REQUEST_ codes tag the background picker's result and the record-audio permission request.
     * The MSG_ values are the msgType numbers carried in the room's JSON messages.
     */
    companion object {
        private const val REQUEST_BACKGROUND = 2310
        private const val REQUEST_RECORD_AUDIO = 2311
        private const val MSG_TEXT = 1
        private const val MSG_BARRAGE = 2
        private const val MSG_GIFT = 11
        private const val MSG_TIPS = 12
        private const val MSG_AIRBORNE = 14
        private const val MSG_BROADCAST = 15
        private const val MSG_REFRESH = 16
        private const val MSG_DICE = 30
        private const val MSG_THREE_DICE = 31
        private const val MSG_LANTERN = 32
        private const val MSG_FINGER = 33
    }

    /**
     * Read once at construction; every later ownership check, gift sender and chat user uses this
     * value.
     */
    private val selfId = UserSession.userId
    private val gson = Gson()
    /**
     * If the extra is missing, an empty LiveInfo is used; when its liveId is null or empty,
     * enterRoom finishes the activity.
     */
    private var liveInfo: LiveInfo = activity.intent.getParcelableExtra("liveInfo") ?: LiveInfo()
    private val liveId: String get() = liveInfo.liveId ?: ""
    /**
     * A selfId of 0 never counts as owner, so an unset session cannot match a room whose owner id
     * is also 0.
     */
    val isOwner: Boolean get() = liveInfo.owner?.userId == selfId && selfId != 0

    private var selfGuest: LiveGuest? = null
    private var selfUser: PWUser? = null
    /**
     * The sender's name and avatar start null here and are filled in by the observeUser callback
     * in init.
     */
    private val giftParams = GiftParams(selfId, null, null, liveInfo.owner?.userId ?: 0, liveId)
    private val giftPager = GiftPagerAdapter(0, activity.supportFragmentManager, giftParams)
    private var giftsLoaded = false
    private val messages = ArrayList<LiveMessage>()
    /**
     * Taps on a user open their profile card. The second callback mentions the message's sender,
     * the third opens a profile too, and the last opens the timed red envelope.
     */
    private val chatAdapter = ChatMessageAdapter(messages, activity,
            { userId -> showUserProfile(userId.toString()) },
            { message -> message.user?.let { atUser(it.userId.toString()) } },
            { userId -> showUserProfile(userId.toString()) },
            { activity.openTimeRedEnvelope() })
    private val guestAdapter = GuestAdapter(ArrayList(), activity) { userId -> showUserProfile(userId.toString()) }
    private val linkGuestAdapter = LiveGuestAdapter(ArrayList(), activity) { userId -> showUserProfile(userId.toString()) }
    /**
     * The receiver list reports its guest count, which the activity uses to show or hide the
     * select-all microphone control.
     */
    private val giftGuestAdapter = GiftGuestAdapter(activity, selfId) { guestCount, _ ->
        activity.updateAllMicrophoneVisibility(guestCount)
    }
    /**
     * Offset of the next guest page; 0 means the next answer is a first page that replaces the
     * rows.
     */
    private var guestStart = 0
    private var conversation: TIMConversation? = null
    private var micMuted = false
    /**
     * Set by onSendAirborne. Once it is true, the entry lookup no longer posts the arrival tip.
     */
    private var airborneSent = false
    /**
     * Set when the timed envelope is tapped; onResume then refreshes the envelope once and clears
     * it.
     */
    private var redEnvelopeOpened = false
    /**
     * Remembers that applyMic stopped only for the record-audio permission, so a grant resumes it.
     */
    private var pendingMicApply = false
    private var leaving = false

    /**
     * Drops messages of other conversations and feeds every text element of this group's messages
     * to onRoomMessage. The value returned to the IM SDK is true only when at least one message in
     * the batch belonged to this room.
     */
    private val messageListener = TIMMessageListener { list ->
        var handled = false
        for (message in list) {
            if (message.conversation?.peer != groupId()) continue
            handled = true
            for (i in 0 until message.elementCount) {
                (message.getElement(i) as? TIMTextElem)?.text?.let { onRoomMessage(it) }
            }
        }
        handled
    }

    /**
     * Every view update is posted with runOnUiThread, and each callback stops quietly when the
     * activity is gone.
     */
    private val agoraListener = object : AgoraEventListener() {
        override fun onAudioVolumeIndication(speakers: Array<IRtcEngineEventHandler.AudioVolumeInfo>?, totalVolume: Int) {
            val room = view ?: return
            room.runOnUiThread {
                speakers?.forEach {
                    // Only speakers with a volume above 0 are highlighted, and selfId is passed
                    // along with each one.
                    if (it.volume > 0) room.highlightSpeaker(it, selfId)
                }
            }
        }

        override fun onConnectionLost() {
            view?.runOnUiThread { view?.showNetworkErrorNotice() }
        }

        override fun onRejoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
            view?.runOnUiThread { view?.clearPauseNotice() }
        }
    }

    init {
        // Views are set up before entering, because reload callbacks and incoming messages draw
        // into the adapters and the activity.
        observeUser {
            selfUser = it
            giftParams.name = it.name
            giftParams.avatar = it.avatar
        }
        setupViews(activity)
        enterRoom(startFresh)
    }

    private fun setupViews(activity: LiveActivity) {
        // The chat adapter is told the own and owner ids before it is attached.
        chatAdapter.setUserIds(selfId, liveInfo.owner?.userId)
        activity.setupTableViewChat(chatAdapter)
        activity.setupGuestAvatarListView(guestAdapter)
        activity.setupLinkGuestAvatarListView(linkGuestAdapter)
        activity.setReceiveGiftAvatarAdapter(giftGuestAdapter)
        activity.setupGiftPager(giftPager)
        activity.initPublicTips()
        activity.alignQuitButton()
        // The owner gets the owner controls and cover and never the follow button; a guest gets
        // the guest set.
        if (isOwner) {
            activity.setupOwnerControl()
            activity.setupOwnerCover()
            activity.hideLikeOwner()
        } else {
            activity.setupGuestControl()
            activity.setupGuestCover()
            activity.showLikeOwner()
        }
        showRoomInfo()
    }

    /**
     * Redraws the header from liveInfo; it runs at setup and after each successful reload. A
     * relationship other than 0 hides the follow button, state 1 shows the pause notice, and an
     * owner whose label is null sees the comment label.
     */
    private fun showRoomInfo() {
        val activity = view ?: return
        val owner = liveInfo.owner
        activity.setOwnerName(owner?.name)
        activity.setOwnerAvatar(owner?.avatar)
        activity.setOwnerGender(owner?.gender)
        activity.setLiveScore(liveInfo.giftValue)
        // The room's info may come after the guest list: the count keeps the guests listed
        activity.setGuestNumber(maxOf(liveInfo.guestNumber, guestAdapter.guests.size).toString())
        if (liveInfo.background.isNullOrEmpty()) {
            activity.setBlurBackground(owner?.avatar)
        } else {
            activity.setLiveBackground(liveInfo.background)
            activity.setBackgroundTag(liveInfo.background)
        }
        if (liveInfo.relationship != 0 || isOwner) activity.hideLikeOwner()
        if (liveInfo.state == 1) activity.showPauseNotice() else activity.clearPauseNotice()
        if (isOwner && liveInfo.label == null) activity.showCommentLabel() else activity.hideCommentLabel()
    }

    /**
     * Joins the room: on the server, in the IM group and on the voice channel. A room that was
     * only minimised (not fresh) is already joined, so it just refreshes.
     */
    private fun enterRoom(startFresh: Boolean) {
        // Without a room id there is nothing to join, so the screen closes and no call state is
        // set.
        if (liveId.isEmpty()) {
            view?.finish()
            return
        }
        // Records the live as the current call state, with the owner or guest business; leaveRoom
        // sets it back to idle.
        CallState.setCallState(true, if (isOwner) CallBusiness.LIVE_OWNER else CallBusiness.LIVE_GUEST, liveId)
        // Only an owner entering fresh sees the countdown, not one returning to a minimised room.
        if (startFresh && isOwner) view?.startCountdown(true)
        reload()
        if (!isOwner) {
            // A guest's own guest record supplies the name, level and badges for selfChatUser.
            // Unless an airborne tip was already sent, its name is used for the arrival tip.
            ApiManager.apiService.getLiveGuests(liveId)
                    .compose(SchedulerProvider.ioToMain())
                    .subscribe(object : ResultObserver<LiveGuest>() {
                        override fun onSubscribe(d: Disposable) {
                            disposables.add(d)
                        }

                        override fun onSuccess(result: LiveGuest) {
                            selfGuest = result
                            if (!airborneSent) {
                                view?.sendAirborne("${result.name ?: ""} 来了", false)
                            }
                        }
                    })
        }
        joinGroup()
        joinVoice()
    }

    /**
     * For example, liveId "123" gives the group "live123".
     */
    private fun groupId(): String = "live$liveId"

    private fun joinGroup() {
        // The join result is ignored; the conversation handle is taken either way.
        TIMGroupManager.getInstance().applyJoinGroup(groupId(), "", ChatRoomSettingPresenter.NoOpCallBack())
        conversation = TIMManager.getInstance().getConversation(TIMConversationType.Group, groupId())
        // Removing before adding lets reconnect call this again without registering the listener
        // twice.
        TIMManager.getInstance().removeMessageListener(messageListener)
        TIMManager.getInstance().addMessageListener(messageListener)
    }

    private fun joinVoice() {
        AgoraEngineHolder.agoraEventListener = agoraListener
        AgoraEngineHolder.engine?.let {
            // Asks the engine for volume reports every 500 ms with smoothing 3, which feed
            // onAudioVolumeIndication.
            it.enableAudioVolumeIndication(500, 3)
            it.joinChannel(null, liveId, "", selfId)
            // Only the owner starts unmuted, unless they muted earlier. A guest stays muted until
            // updateMics finds them on the mic.
            it.muteLocalAudioStream(!isOwner || micMuted)
        }
    }

    /** Everything that arrives in the room's IM group. */
    private fun onRoomMessage(text: String) {
        val activity = view ?: return
        val json = try {
            // Text that is not JSON is dropped silently.
            JSONObject(text)
        } catch (e: JSONException) {
            return
        }
        try {
            // A missing msgType reads as 0 and falls to the else branch, which treats the message
            // as a chat row.
            when (json.optInt("msgType")) {
                MSG_GIFT -> {
                    val combo = gson.fromJson(text, GiftCombo::class.java)
                    // Marks whether the receiver is the owner. A comboTotal above 1 updates a
                    // running combo, while 1 or less starts a new one.
                    combo.receiver?.owner = combo.receiver?.userId == liveInfo.owner?.userId
                    if (combo.comboTotal > 1) activity.updateGiftCombo(combo) else activity.addGiftCombo(combo)
                }
                MSG_AIRBORNE -> {
                    activity.showAirborne(gson.fromJson(text, LiveAirBorne::class.java))
                    // The tip joins the chat list only when its showInChat flag is true.
                    if (json.optBoolean("showInChat")) addMessage(gson.fromJson(text, LiveMessage::class.java))
                    // Someone came in: the guest list and count are read again
                    reload()
                }
                MSG_BROADCAST -> activity.addGiftBroadcast(gson.fromJson(text, LiveGiftBroadcast::class.java))
                MSG_REFRESH -> reload()
                else -> {
                    // Text, barrage, tips, games and unknown types all become chat rows. A text
                    // message with a sender also floats a heart sized by the higher of its two
                    // levels; for example, krypton 3 and voice 5 give 5, and missing levels give
                    // 0.
                    val message = gson.fromJson(text, LiveMessage::class.java)
                    addMessage(message)
                    val user = message.user
                    if (message.msgType == MSG_TEXT && user != null) {
                        activity.addHeart(maxOf(user.level?.krypton?.level ?: 0, user.level?.voice?.level ?: 0), null)
                    }
                }
            }
        } catch (e: JsonParseException) {
            // A message of an unknown shape is not shown.
        }
    }

    private fun addMessage(message: LiveMessage) {
        // Appends and notifies a single insert. The list scrolls to the bottom only while the
        // adapter's enabled flag is set.
        messages.add(message)
        chatAdapter.notifyItemInserted(messages.size - 1)
        if (chatAdapter.enabled) view?.scrollChatTo(lastMessagePosition())
    }

    /**
     * Uses selfGuest once it is known. Before that, the name comes from UserSession.formatName and
     * gender, levels and badges fall back to 0, null and false.
     */
    private fun selfChatUser(): LiveChatUser {
        val guest = selfGuest
        return LiveChatUser(selfId, guest?.name ?: UserSession.formatName(selfId, selfUser?.name), guest?.gender ?: 0,
                guest?.level, guest?.cpLevel ?: 0, guest?.isManager ?: false, guest?.isGuard ?: false,
                guest?.isFresh ?: false)
    }

    /**
     * With showLocally, the message is shown at once through the same path as incoming messages,
     * then sent. If there is no conversation yet, nothing is sent. A send error only toasts, and
     * success does nothing more.
     */
    private fun post(json: String, showLocally: Boolean) {
        if (showLocally) onRoomMessage(json)
        val message = TIMMessage()
        message.addElement(TIMTextElem().apply { text = json })
        conversation?.sendMessage(message, object : TIMValueCallBack<TIMMessage> {
            override fun onSuccess(t: TIMMessage?) {}

            override fun onError(code: Int, desc: String?) {
                view?.runOnUiThread { view?.showToast("消息发送失败") }
            }
        })
    }

    // ---- messages ----

    /**
     * A room message of [type] with the current user as sender. A tip (12) with [showInChat] is
     * shown to the sender only; type 1 is the airborne tip (its entry shown to everyone, in the
     * chat too when [showInChat]).
     */
    fun sendMessage(content: String, type: Int, level: Int, showInChat: Boolean) {
        val message = LiveMessage(msgType = type, style = level, content = content, user = selfChatUser())
        when (type) {
            // A tip with showInChat is added locally and never posted; without it, the tip is
            // posted to the room and shown locally.
            MSG_TIPS -> if (showInChat) addMessage(message) else post(gson.toJson(message), true)
            // Type 1 is rewritten before posting. For example, {"msgType":1,...} becomes
            // {"msgType":14,"showInChat":true,...}, so every client takes the airborne branch.
            MSG_TEXT -> post(JSONObject(gson.toJson(message)).put("msgType", MSG_AIRBORNE)
                    .put("showInChat", showInChat).toString(), true)
            else -> post(gson.toJson(message), true)
        }
    }

    /** A payload built elsewhere (the gift panel's JSON) goes to the room as it is. */
    fun sendText(content: String) {
        post(content, true)
    }

    /** Chat text from the input; text with a banned word is shown only to its sender. */
    fun sendChat(content: String, containWord: Boolean) {
        val message = LiveMessage(msgType = MSG_TEXT, content = content, user = selfChatUser())
        if (containWord) addMessage(message) else post(gson.toJson(message), true)
        // The input is cleared whether the text was posted or kept local.
        view?.updateInputText("")
    }

    fun sendBarrage(content: String) {
        post(gson.toJson(LiveMessage(msgType = MSG_BARRAGE, style = 1, content = content, user = selfChatUser())), true)
    }

    fun sendNotice(content: String) {
        // Sent without a user, so onRoomMessage adds no heart for it and the chat row has no
        // sender.
        post(gson.toJson(LiveMessage(msgType = MSG_TIPS, style = 1, content = content)), true)
    }

    fun onSendAirborne() {
        airborneSent = true
    }

    /**
     * Gives -1 while there are no messages.
     */
    fun lastMessagePosition(): Int = messages.size - 1

    fun atUser(userId: String?) {
        val id = userId?.toIntOrNull() ?: return
        if (id == selfId) return
        val name = messages.lastOrNull { it.user?.userId == id }?.user?.name
                ?: guestAdapter.guests.firstOrNull { it.userId == id }?.name ?: return
        view?.updateInputText("@$name ")
        view?.showChatInput()
    }

    // ---- games ----

    private fun playGame(type: Int, range: Int) {
        // Results are rolled on the sender's device and travel in the message; nextInt(range)
        // gives 0 through range - 1, so the dice give 0 to 5. The three-dice game fills
        // countArray, and the other games fill count.
        val message = LiveMessage(msgType = type, user = selfChatUser())
        if (type == MSG_THREE_DICE) {
            message.countArray = IntArray(3) { kotlin.random.Random.nextInt(range) }
        } else {
            message.count = kotlin.random.Random.nextInt(range)
        }
        post(gson.toJson(message), true)
    }

    fun playDice() = playGame(MSG_DICE, 6)

    fun playSpin() = playGame(MSG_THREE_DICE, 6)

    fun playDraw() = playGame(MSG_LANTERN, 2)

    fun playGuess() = playGame(MSG_FINGER, 3)

    // ---- guests and mics ----

    fun reload() {
        // Fetches room info and restarts guest paging in parallel. When the server reports state 2
        // to a guest, this room is left and the live service opens a room from the returned
        // owner's id, name, avatar and background.
        ApiManager.apiService.getLiveInfo(liveId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<LiveInfo>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(result: LiveInfo) {
                        if (result.state == 2 && !isOwner) {
                            exitLive(false)
                            ServiceRegistry.liveService?.openLiveRoom(view ?: return, Bundle().apply {
                                putInt("ownerId", result.owner?.userId ?: 0)
                                putString("ownerName", result.owner?.name)
                                putString("ownerAvatar", result.owner?.avatar)
                                putString("backgroundUrl", result.background)
                            })
                            return
                        }
                        // Replaces liveInfo wholesale, so local edits such as relationship or
                        // banWords are overwritten by the server's values.
                        liveInfo = result
                        showRoomInfo()
                    }
                })
        // Resetting the offset makes the next answer a first page, which replaces the guest rows.
        guestStart = 0
        loadMoreGuests()
    }

    fun loadMoreGuests() {
        // A first page replaces the rows, also those of a first page asked for before it.
        val firstPage = guestStart == 0
        ApiManager.apiService.getLiveGuestsPaged(liveId, guestStart)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<LiveGuestList>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(result: LiveGuestList) {
                        val list = result.guests.orEmpty()
                        // The server's end becomes the next page's start.
                        guestStart = result.end
                        if (firstPage) guestAdapter.clearGuests()
                        guestAdapter.appendGuests(list, result.hasMore)
                        view?.resetGuestLoading()
                        updateMics()
                        // The first guard in this page, if any, is shown on the screen.
                        list.firstOrNull { it.isGuard }?.let { view?.showGuard(it) }
                    }

                    // The loading state is reset on failure as well, so the list can ask again.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        view?.resetGuestLoading()
                    }
                })
    }

    /** The guests on the mic fill the seats; the owner and they can receive gifts. */
    private fun updateMics() {
        // Seats are rebuilt from guests with isLink. Gift receivers are the owner first, then the
        // linked guests other than the owner. For example, owner 10 with linked guests 10 and 22
        // gives [10, 22].
        val linked = guestAdapter.guests.filter { it.isLink }
        linkGuestAdapter.clear2()
        linkGuestAdapter.addGuests(linked)
        val receivers = ArrayList<LiveGuest>()
        liveInfo.owner?.let { receivers.add(it) }
        receivers.addAll(linked.filter { it.userId != liveInfo.owner?.userId })
        giftGuestAdapter.addUserInfos(receivers)
        // A guest row for oneself in the current list replaces selfGuest, so isLink and the chat
        // badges stay current.
        val self = guestAdapter.guests.firstOrNull { it.userId == selfId }
        if (self != null) selfGuest = self
        // A guest is heard only while on the mic
        if (!isOwner) AgoraEngineHolder.engine?.muteLocalAudioStream(selfGuest?.isLink != true || micMuted)
        val activity = view ?: return
        // The owner or a linked guest gets the mute control; everyone else gets the upper-mic
        // button.
        if (isOwner || self?.isLink == true) {
            activity.hideUpperWheat()
            activity.showMuteControl()
        } else {
            activity.showUpperWheat()
            activity.hideMuteControl()
        }
        activity.setGuestNumber(maxOf(liveInfo.guestNumber, guestAdapter.guests.size).toString())
    }

    /** The gift receivers the panel has selected. */
    fun guests(): ArrayList<LiveGuest> = ArrayList(giftGuestAdapter.selectedUserInfoList)

    fun selectGuest(position: Int) {
        // A position outside the guest list opens nothing.
        guestAdapter.guests.getOrNull(position)?.let { showUserProfile(it.userId.toString()) }
    }

    fun applyMic() {
        val activity = view ?: return
        // Without the record-audio permission, the request is remembered and applyMic runs again
        // from onRequestPermissionsResult when it is granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            pendingMicApply = true
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO)
            return
        }
        ApiManager.apiService.postLiveGuestLink(liveId, selfId, RequestParams.reset().buildBody(true))
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(result: JSONObject) {
                        view?.showToast("已申请上麦，等待主播同意")
                        // The tip's showInChat is false, so it is posted to the whole room, not
                        // kept local.
                        sendMessage("${selfChatUser().name} 申请上麦", MSG_TIPS, 1, false)
                    }
                })
    }

    /** The owner puts a guest on the mic at a seat. */
    fun linkGuest(userId: Int, position: Int, guestName: String) {
        // position is the seat index sent to the server. On success a tip and a refresh go to the
        // room, and the refresh is also run locally.
        ApiManager.apiService.postLiveGuestMic(liveId, userId, RequestParams.reset().put("position", position).buildBody(true))
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(result: JSONObject) {
                        sendMessage("$guestName 上麦了", MSG_TIPS, 0, false)
                        post(JSONObject().put("msgType", MSG_REFRESH).toString(), true)
                    }
                })
    }

    fun ownerName(): String? = liveInfo.owner?.name

    fun selfName(): String? = selfChatUser().name

    /** Kicks a guest out of the room for 5 minutes (1), 30 minutes (2) or for good (3). */
    fun kickGuest(type: Int, guestId: Int, guestName: String) {
        ApiManager.apiService.postLiveGuestKick(liveId, guestId, RequestParams.reset().put("type", type).buildBody(true))
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(result: JSONObject) {
                        // A tip naming the kicked guest, then a refresh, so every client reloads
                        // its guest list.
                        sendMessage("$guestName 被踢出了电台", MSG_TIPS, 0, false)
                        post(JSONObject().put("msgType", MSG_REFRESH).toString(), true)
                    }
                })
    }

    /** Takes a guest off the mic. */
    fun removeGuest(userId: Int) {
        ApiManager.apiService.deleteLiveGuestLink(liveId, userId, HashMap<String, Any>())
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(result: JSONObject) {
                        // Only a refresh is posted here, with no tip.
                        post(JSONObject().put("msgType", MSG_REFRESH).toString(), true)
                    }
                })
    }

    fun toggleMute() {
        setMicState(!micMuted)
    }

    /** Mutes or unmutes the own microphone (also when a call comes in). */
    fun setMicState(mute: Boolean) {
        // Mutes or unmutes the engine directly, without checking the mic seat; a later updateMics
        // still keeps a guest who is off the mic muted.
        micMuted = mute
        AgoraEngineHolder.engine?.muteLocalAudioStream(mute)
        if (mute) view?.selectMuteControl() else view?.unselectMuteControl()
    }

    private var allMicrophoneSelected = false

    fun toggleAllMicrophone() {
        // Asks the view to select the opposite of the stored flag; the flag itself changes only in
        // setAllMicrophoneSelected.
        view?.setAllMicrophoneSelected(!allMicrophoneSelected)
    }

    fun setAllMicrophoneSelected(selected: Boolean) {
        allMicrophoneSelected = selected
        if (selected) {
            // Selects a copy of every current receiver.
            giftGuestAdapter.setSelectedGuests(ArrayList(giftGuestAdapter.userInfoList))
        } else {
            giftGuestAdapter.clearSelectedGuests()
        }
    }

    // ---- gifts and money ----

    fun showGiftPanel() {
        // Receivers are rebuilt first, so the panel lists the current seats.
        updateMics()
        view?.showGiftPanel()
    }

    fun onGiftPanelShown() {
        // With no receiver selected, the owner is preselected. giftsLoaded turns true only on a
        // successful load, so a failed load is retried the next time the panel opens.
        if (giftGuestAdapter.selectedUserInfoList.isEmpty()) {
            liveInfo.owner?.let { giftGuestAdapter.selectGuest(it) }
        }
        if (!giftsLoaded) loadGifts()
    }

    /** The gift tabs are filled once their lists show (the panel is open). */
    private fun loadGifts() {
        ApiManager.apiService.getGiftList(hashMapOf("source" to 0))
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<GiftList>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(result: GiftList) {
                        giftsLoaded = true
                        giftPager.updateTabs(result, liveId)
                    }
                })
    }

    fun sendGift(giftId: Int, target: String?) {
        // A numeric target that is among the receivers is selected before the panel opens.
        target?.toIntOrNull()?.let { id ->
            giftGuestAdapter.userInfoList.firstOrNull { it.userId == id }?.let { giftGuestAdapter.selectGuest(it) }
        }
        showGiftPanel()
    }

    /**
     * Null for a gift id that is not in the cache.
     */
    fun giftMaterial(giftId: Int): GiftMaterial? = LiveCache.giftMaterials[giftId]

    fun onGiftSenderClick(userId: Int) {
        showUserProfile(userId.toString())
    }

    fun recharge() {
        val activity = view ?: return
        activity.hideGiftPanel()
        activity.startActivity(Intent(activity, WalletActivity::class.java))
    }

    /** Buying food (口粮) with tickets (粮票) happens on the grain page. */
    fun buyWithTickets() {
        openUrl(WebUrlConfig.grainUrl, false)
    }

    fun onTimeRedEnvelopeClick() {
        redEnvelopeOpened = true
    }

    private fun refreshRedEnvelope() {
        ApiManager.apiService.getLiveRedPacket(liveId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<LiveRedEnvelope>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(result: LiveRedEnvelope) {
                        // With no packet the timed envelope is hidden; otherwise its state is
                        // shown.
                        if (result.packet == null) view?.hideTimeRedEnvelope() else view?.showRedEnvelope(result)
                    }
                })
    }

    // ---- people ----

    fun likeOwner() {
        followUser(liveInfo.owner?.userId?.toString())
    }

    fun followUser(userId: String?) {
        val id = userId?.toIntOrNull() ?: return
        ApiManager.apiService.followUser(id, RequestParams.reset().put("source", "live").buildBody(true))
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<RelationshipResult>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(result: RelationshipResult) {
                        // Only following the owner updates the relationship, hides the follow
                        // button and posts a tip to the room. A later reload replaces relationship
                        // with the server's value.
                        if (id == liveInfo.owner?.userId) {
                            liveInfo.relationship = 1
                            view?.hideLikeOwner()
                            sendMessage("${selfChatUser().name} 关注了主播", MSG_TIPS, 0, false)
                        }
                    }
                })
    }

    fun showUserProfile(userId: String?) {
        val id = userId?.toIntOrNull() ?: return
        // The name comes from the guest list first, then from the newest chat message by that
        // user. The dialog gets 1 when the viewer owns the room and 0 otherwise.
        val name = guestAdapter.guests.firstOrNull { it.userId == id }?.name
                ?: messages.lastOrNull { it.user?.userId == id }?.user?.name
        view?.showGuestDialog(userId, if (isOwner) 1 else 0, name, liveInfo.owner?.userId ?: 0, selfId, liveId)
    }

    fun showOwnerCard() {
        showUserProfile(liveInfo.owner?.userId?.toString())
    }

    fun showGuard() {
        guestAdapter.guests.firstOrNull { it.isGuard }?.let { showUserProfile(it.userId.toString()) }
    }

    fun openHomePage(userId: Int, from: String, greetingSource: String) {
        val activity = view ?: return
        activity.dismissGuestDialog()
        ProfileAccessTracker.withActivity(activity).setTuid(userId).setFrom(from)
                .setGreetingSource(greetingSource).launch()
    }

    // ---- room menus ----

    fun share() {
        view?.showShareDialog(liveId, isOwner, liveInfo.owner?.name, liveInfo.owner?.avatar)
    }

    fun showBillboard() {
        // For example, liveId 42 gives liveRankUrl + "?liveId=42".
        view?.showBillboardDialog("${WebUrlConfig.liveRankUrl}?liveId=$liveId", liveId)
    }

    fun showRankingList() {
        // The text "1&liveId=42" is appended straight to the configured URL.
        view?.showBillboardDialog("${WebUrlConfig.liveRankListUrl}1&liveId=$liveId", liveId)
    }

    fun onCommentLabelClick() {
        view?.showLabelDialog(liveId, liveInfo.owner?.gender ?: 0)
    }

    fun onCoverClick() {
        view?.resetMovableView()
    }

    fun changeBackground() {
        val activity = view ?: return
        activity.startActivityForResult(Intent(activity, LiveSettingBackgroundActivity::class.java)
                .putExtra("liveId", liveId), REQUEST_BACKGROUND)
    }

    fun banWords(): ArrayList<String> =
            ArrayList(liveInfo.banWords.orEmpty().split(",").filter { it.isNotBlank() })

    /** [input] opens the box for a new word; otherwise the list of blocked words shows. */
    fun showBlockedKeywords(input: Boolean) {
        if (input) view?.showBanwordInputDialog() else view?.showBanWordsDialog(liveId, banWords())
    }

    fun addBanWord(word: String) {
        ApiManager.apiService.postLiveBanWords(liveId, RequestParams.reset().put("banWords", word).buildBody(true))
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    // The local list changes only after the server accepts the word, and a word
                    // that is already listed is not added twice.
                    override fun onSuccess(result: JSONObject) {
                        val words = banWords()
                        if (!words.contains(word)) words.add(word)
                        liveInfo.banWords = words.joinToString(",")
                        view?.showToast("已屏蔽 $word")
                    }
                })
    }

    /** A word the list removed on the server. */
    fun removeBanWord(word: String) {
        // Only the local copy changes; the server call is made by whoever offered the removal.
        liveInfo.banWords = banWords().filter { it != word }.joinToString(",")
    }

    fun openUrl(url: String?, inBrowser: Boolean) {
        if (url.isNullOrEmpty()) return
        val activity = view ?: return
        if (inBrowser) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } else {
            activity.startActivity(Intent(activity, WebViewActivity::class.java).putExtra("url", url))
        }
    }

    /** Another room (from the billboard): this one is left and the other entered. */
    fun enterLive(liveId: String?, imId: String? = null, roomType: Int = 0) {
        // Empty ids and the current room are ignored. The other room's info is fetched first, so
        // this room is left only once that succeeds.
        if (liveId.isNullOrEmpty() || liveId == this.liveId) return
        ApiManager.apiService.getLiveInfo(liveId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<LiveInfo>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(result: LiveInfo) {
                        val activity = view ?: return
                        exitLive(false)
                        LiveRoomManager.withLiveInfo(result).withLivePosition("billboard").enterRoom(activity)
                    }
                })
    }

    // ---- leaving ----

    fun minimizeLive() {
        view?.moveTaskToBack(true)
    }

    /**
     * Leaves the room. The owner's leaving ends the live and shows its statistics when [showResult]
     * is set.
     */
    fun exitLive(showResult: Boolean) {
        val activity = view ?: return
        // For the owner, the live is deleted on the server, and its statistics open only when
        // showResult is set.
        if (isOwner) {
            ApiManager.apiService.deleteLive(liveId)
                    .compose(SchedulerProvider.ioToMain())
                    // The owner leaves the group once the guests are told, not before.
                    .doFinally { TIMGroupManager.getInstance().quitGroup(groupId(), ChatRoomSettingPresenter.NoOpCallBack()) }
                    .subscribe(object : ResultObserver<JSONObject>() {
                        // Not added to the disposables: the request outlives the finished room.
                        override fun onSubscribe(d: Disposable) {
                            Timber.d("ending live %s", liveId)
                        }

                        // The guests reload and find the live ended.
                        override fun onSuccess(result: JSONObject) {
                            // showLocally is false because the owner's screen is closing.
                            post(JSONObject().put("msgType", MSG_REFRESH).toString(), false)
                        }
                    })
            if (showResult) {
                ServiceRegistry.liveService?.openLiveReplay(activity, Bundle().apply {
                    putString("liveId", liveId)
                    putString("ownerName", liveInfo.owner?.name)
                    putString("backgroundUrl", liveInfo.background)
                })
            }
        }
        // The owner does not quit the group here; the doFinally step quits it after the refresh
        // has gone out.
        leaveRoom(!isOwner)
        activity.finish()
    }

    private fun leaveRoom(quitGroup: Boolean = true) {
        // exitLive and onDestroy both call this, so the flag makes the teardown run once.
        if (leaving) return
        leaving = true
        TIMManager.getInstance().removeMessageListener(messageListener)
        if (quitGroup) TIMGroupManager.getInstance().quitGroup(groupId(), ChatRoomSettingPresenter.NoOpCallBack())
        // The Agora listener is cleared only if it is still this room's, so a room entered
        // afterwards keeps its own listener.
        if (AgoraEngineHolder.agoraEventListener === agoraListener) AgoraEngineHolder.clearAgoraEventListener()
        AgoraEngineHolder.engine?.leaveChannel()
        CallState.setCallState(false, CallBusiness.IDLE, null)
    }

    /**
     * After a lost connection, rejoin also joins the group and channel again before refreshing;
     * otherwise it only refreshes.
     */
    fun reconnect(rejoin: Boolean) {
        if (rejoin) {
            joinGroup()
            joinVoice()
        }
        reload()
    }

    fun onResume() {
        if (redEnvelopeOpened) {
            redEnvelopeOpened = false
            refreshRedEnvelope()
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_BACKGROUND && resultCode == Activity.RESULT_OK) {
            val uri = data?.data
            // The picked picture is shown at once, and reload then fetches the server's
            // background.
            if (uri != null) view?.setLiveBackground(uri)
            reload()
        }
    }

    override fun onRequestPermissionsResult(activity: Activity, source: String, requestCode: Int, permissions: Array<String>,
                                   grantResults: IntArray) {
        if (requestCode != REQUEST_RECORD_AUDIO) return
        // An empty result or a denial drops the pending apply and shows a toast. A grant retries
        // only an apply that is still pending.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (pendingMicApply) {
                pendingMicApply = false
                applyMic()
            }
        } else {
            pendingMicApply = false
            view?.showToast("上麦需要录音权限")
        }
    }

    override fun onDestroy() {
        // After exitLive, leaving is already set, so for an owner this does not quit the group
        // ahead of the deferred quit.
        leaveRoom()
        super.onDestroy()
    }
}
