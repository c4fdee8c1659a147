/*
 * Holds the chat conversation list that a RecyclerView adapter shows. The list is built from the
 * Tencent IM SDK's conversations and new messages, plus one local greeting entry fed by RxBus
 * events. loadConversations and onNewMessages turn each SDK conversation and its latest message
 * into a Conversation through buildConversation. refreshList then sorts with
 * ConversationComparator, recounts unread messages, notifies the adapter and calls notifyUpdated.
 * conversations and conversationIds are parallel lists whose entries at one index must describe
 * the same conversation, so every add, replace and remove touches both. Pin priorities are saved
 * per user as JSON in PreferenceStore, and profiles missing from the cache are fetched in one
 * batch and patched into matching entries.
 */
package app.chat.session

import android.content.Intent
import android.text.TextUtils
import android.util.SparseArray
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.BasePresenter
import app.service.ServiceRegistry
import app.im.chat.message.RedEnvelopeJson
import app.im.greeting.BaseCacheFragment
import app.call.common.AppState
import app.call.common.UserSession
import app.rx.RxBus
import app.download.PreferenceStore
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMElemType
import com.tencent.imsdk.TIMFaceElem
import com.tencent.imsdk.TIMFriendshipManager
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageListener
import com.tencent.imsdk.TIMMessageStatus
import com.tencent.imsdk.TIMTextElem
import com.tencent.imsdk.TIMUserProfile
import com.tencent.imsdk.TIMValueCallBack
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Consumer
import me.zennerel.im.activity.GreetListActivity
import me.zennerel.im.model.Conversation
import me.zennerel.model.data.im.ChatRoomInfo
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.enums.ImAdminIdEnum
import me.zennerel.model.event.im.GreetingLikeCountEvent
import me.zennerel.model.event.im.TimLogonEvent
import me.zennerel.model.event.im.TimProfileUpdateEvent
import org.json.JSONObject
import timber.log.Timber

@Suppress("UNUSED_PARAMETER")
open class ConversationListPresenter<T : BaseCacheFragment>(fragment: T) : BasePresenter<T>(fragment), TIMMessageListener {
    /**
     * Read once at construction; loading and saving priorities use this id even if
     * UserSession.userId changes later.
     */
    private val userId = UserSession.userId

    /**
     * Cache of fetched user profiles keyed by numeric user id; buildConversation reads it for
     * names and avatars, and fetchUserProfiles fills it.
     */
    val profiles = SparseArray<TIMUserProfile>()
    /**
     * Displayed entries. Only sortAndCountUnread sorts them, so between an add and the next
     * refreshList the order can be stale.
     */
    val conversations = ArrayList<Conversation>()
    /**
     * Ids in the same order as conversations, used for indexOf lookups whose result indexes
     * conversations; sortAndCountUnread rebuilds it after each sort.
     */
    private val conversationIds = ArrayList<String>()
    /**
     * Set from outside; every notify call here tolerates null.
     */
    var adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null
    /**
     * One reused instance for the local greeting entry. The greeting event handler edits its
     * fields in place, so an entry already in the list updates without being replaced.
     */
    private val greetConversation = Conversation()
    /**
     * Latest staticGreetCount from the greeting event, passed on to the greeting list screen.
     */
    private var likeCount = 0L
    /**
     * Sum of unreadCount over all entries. sortAndCountUnread recomputes it, and refreshList
     * resets it to 0 when the list is empty.
     */
    var unreadTotal = 0L
        private set
    /**
     * Maps conversation id to pin priority. It is null until loadPriorities runs, and a missing
     * key counts as priority 0 when an entry is added.
     */
    private var priorityMap: HashMap<String, Int>? = null

    /**
     * Greeting setup runs before subscribeEvents, so the cached greeting event is posted before
     * this presenter subscribes to the sticky greeting stream.
     */
    init {
        initGreetConversation()
        subscribeEvents()
        loadPriorities()
    }

    /**
     * Calls openAccount with the fragment's activity; nothing happens when no activity is attached
     * or the service is absent. The conversation argument is not read.
     */
    private fun openModule(conversation: Conversation) {
        fragment?.activity?.let {
            ServiceRegistry.continueIn3GService?.openAccount(it)
        }
    }

    /**
     * Opens moments when an activity is attached, then records the click event, which runs even
     * without an activity.
     */
    private fun openMessageBox(conversation: Conversation) {
        fragment?.activity?.let {
            ServiceRegistry.momentService?.openMoments(it)
        }
        trackClickMessageBox(conversation)
    }

    /**
     * Resets the shared unread count to 0 before opening the greeting list, passing the entry's
     * unread count, preview text and likeCount as extras.
     */
    private fun openGreetList(conversation: Conversation) {
        RedEnvelopeJson.setUnreadCount(0L)
        fragment?.run {
            val intent = Intent(context, GreetListActivity::class.java)
            intent.putExtra("unread_count", conversation.unreadCount)
            intent.putExtra("greeting_text", conversation.content)
            intent.putExtra("like_count", likeCount)
            startActivity(intent)
        }
    }

    private fun trackClickMessageBox(conversation: Conversation) {
        val properties = JSONObject()
        properties.put("msg_num", conversation.unreadCount)
        properties.put("box_text", conversation.content)
        SensorsDataAPI.sharedInstance(AppState.context).track("clickFeedMessageBox", properties)
    }

    private fun trackDeleteMessageBox(conversation: Conversation) {
        val properties = JSONObject()
        properties.put("msg_num", conversation.unreadCount)
        properties.put("box_text", conversation.content)
        SensorsDataAPI.sharedInstance(AppState.context).track("deleteFeedMessageBox", properties)
    }

    /**
     * Clears the pin: priority becomes 0 and the saved key is removed before saving. After the
     * sort, the entry falls back among unpinned ones, ordered by subPriority and then timestamp.
     */
    fun pinConversation(model: Conversation) {
        model.priority = 0

        priorityMap?.remove(model.id)

        savePriorities()
        sortAndCountUnread()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Lets the fragment pick its view: onReadArguments for a non-empty list, onSetupViews for an
     * empty one. The empty branch zeroes unreadTotal itself because sortAndCountUnread skips empty
     * lists and would keep the old total.
     */
    fun refreshList() {
        sortAndCountUnread()
        adapter?.notifyDataSetChanged()
        if (conversations.size > 0) {
            fragment?.onReadArguments()
        } else {
            fragment?.onSetupViews()
            unreadTotal = 0
        }
        notifyUpdated()
    }

    /**
     * Gives the greeting entry the local greeting id and type 5; removeConversation and
     * onConversationClick route type 5 to greeting handling.
     */
    private fun initGreetConversation() {
        greetConversation.id = ImAdminIdEnum.LOCAL_GREETING_ID.value
        greetConversation.uid = ImAdminIdEnum.LOCAL_GREETING_ID.value
        greetConversation.type = 5
        // 这里把打招呼会话的 subPriority 默认为 1
        greetConversation.subPriority = 1

        // A greeting event cached for this user is decoded and republished on RxBus. An empty
        // cache or malformed JSON posts nothing.
        val cache = PreferenceStore.store.getString(AppState.context, UserSession.userId, "greetMessage", "")
        if (cache.isNotEmpty()) {
            try {
                val greetingLikeCountEvent = Gson().fromJson(cache, GreetingLikeCountEvent::class.java)

                RxBus.getDefault().post(greetingLikeCountEvent)
            } catch (e: JsonParseException) {

            }
        }

    }

    /**
     * On the first call, a missing value, a parse failure or JSON that decodes to null all leave
     * an empty map, so priorityMap is non-null afterwards. Later calls replace the map only when
     * parsing gives a non-null result.
     */
    fun loadPriorities() {
        val json = PreferenceStore.store.getString(AppState.context, userId, "conversation_priority", "")
        if (json.isNotEmpty()) {
            val gson = Gson()
            try {
                priorityMap = gson.fromJson(json, PriorityMapTypeToken().type)
            } catch (e: Exception) {

            }

        }

        if (priorityMap == null) {
            priorityMap = HashMap()
        }
    }

    /**
     * A message in an invalid, System, empty, "live"-prefixed or "lk"-suffixed conversation is
     * skipped. The other messages in the batch, the profile fetch and the refresh still run.
     */
    override fun onNewMessages(messageList: List<TIMMessage>): Boolean {
        // Peers without a cached profile are collected across the whole batch so that one profile
        // request covers them all.
        val queryProfileList = ArrayList<String>()
        messageList.run {
            forEach {
                val convType = it.conversation.type
                val convId = it.conversation.peer
                if (convType == TIMConversationType.Invalid || convType == TIMConversationType.System || TextUtils.isEmpty(convId)) {
                    return@forEach
                }

                if (convId.startsWith("live") || convId.endsWith("lk", true)) {
                    return@forEach
                }

                val conversation = buildConversation(it.conversation, it, queryProfileList)
                // Entries that buildConversation left at type 0 are not listed.
                if (conversation != null && conversation.type != 0) {
                    val index = conversationIds.indexOf(conversation.id)
                    if (index < 0) {
                        // A new conversation takes its saved pin, or 0, and is appended to both
                        // lists; its place is fixed by the sort in refreshList.
                        val priority = priorityMap?.get(conversation.id) ?: 0
                        conversation.priority = priority
                        conversationIds.add(conversation.id)
                        conversations.add(conversation)
                    } else {
                        // A known conversation is replaced at the same index, which keeps
                        // conversationIds aligned. It keeps its current priority instead of the
                        // saved one.
                        conversation.priority = conversations[index].priority
                        conversations[index] = conversation
                    }
                }
            }
        }
        fetchUserProfiles(queryProfileList)
        refreshList()
        return false
    }

    open fun unregister() {
        TIMManager.getInstance().removeMessageListener(this)
    }

    /**
     * Adds the listener before loading, so messages that arrive after this point come through
     * onNewMessages.
     */
    open fun register() {
        TIMManager.getInstance().addMessageListener(this)
        loadConversations()
        refreshList()
    }

    /**
     * Rebuilds both lists from scratch: the greeting entry comes first when isShow is set, then
     * each SDK conversation that has a last message. Nothing is sorted or notified here, so
     * callers follow with refreshList.
     */
    fun loadConversations() {
        val queryProfileList = ArrayList<String>()
        conversations.clear()
        conversationIds.clear()
        if (greetConversation.isShow) {
            conversations.add(greetConversation)
            conversationIds.add(greetConversation.id)
        }
        TIMManager.getInstance().conversationList.forEach {
            val lastMessage = it.lastMsg
            if (lastMessage != null) {
                val conversation = buildConversation(it, lastMessage, queryProfileList)
                if (conversation != null && conversation.type != 0) {
                    val priority = priorityMap?.get(conversation.id) ?: 0
                    conversation.priority = priority
                    conversationIds.add(conversation.id)
                    conversations.add(conversation)
                }
            }
        }
        // Profiles are requested after the lists are filled, so the callback can find the entries
        // to patch.
        fetchUserProfiles(queryProfileList)
    }

    /**
     * Each handler is moved to the main thread before it changes the lists or the adapter.
     */
    private fun subscribeEvents() {
        // After an IM login, the whole list is rebuilt from the SDK.
        disposables.add(RxBus.getDefault().toObservable(TimLogonEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<TimLogonEvent> {
                    loadConversations()
                    refreshList()
                }))
        // A profile change refetches that one user; updateProfile then patches the matching entry.
        disposables.add(RxBus.getDefault().toObservable(TimProfileUpdateEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<TimProfileUpdateEvent> {
                    val queryList = arrayListOf(it.uid.toString())
                    fetchUserProfiles(queryList)
                }))
        disposables.add(RxBus.getDefault().toStickyObservable(GreetingLikeCountEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<GreetingLikeCountEvent> { it ->
                    val index = conversationIds.indexOf(greetConversation.id)
                    // An event without a greeting hides the entry and removes it from both lists
                    // at the index found above, but only when that index is in range.
                    if (it.greet == null) {
                        greetConversation.isShow = false
                        if (index > -1 && index < conversations.size) {
                            conversations.removeAt(index)
                            conversationIds.removeAt(index)
                        }
                    } else {
                        greetConversation.isShow = true
                        // An audio greeting previews its content behind a voice label and shows
                        // the sender name. Otherwise the preview is a sentence built from
                        // staticGreetCount.
                        if (it.greet!!.latestIsAudio) {
                            greetConversation.content = "[语音]${it.greet!!.content}"
                            greetConversation.uname = it.greet!!.senderName
                        } else {
                            greetConversation.content = "有${it.staticGreetCount}${" "}个人悄悄喜欢了你。"
                        }
                        // createdTime is in seconds and the list uses milliseconds, e.g. 12
                        // becomes 12000.
                        greetConversation.timestamp = it.greet!!.createdTime * 1000
                        likeCount = it.staticGreetCount
                        // The static likes count as one unread item: audioGreetCount 2 with
                        // staticGreetCount 5 gives 3, and with staticGreetCount 0 gives 2.
                        if (it.staticGreetCount > 0) {
                            greetConversation.unreadCount = it.audioGreetCount + 1
                        } else {
                            greetConversation.unreadCount = it.audioGreetCount
                        }
                        RedEnvelopeJson.setUnreadCount(greetConversation.unreadCount)

                        // The entry is added only when absent; if it is already listed, it is the
                        // same object and has just been updated.
                        if (index == -1) {
                            conversationIds.add(greetConversation.id)
                            conversations.add(greetConversation)
                        }
                    }

                    refreshList()
                }))
    }

    /**
     * refreshList calls this last. The base body throws NullPointerException, so a subclass that
     * refreshes the list must override it.
     */
    open fun notifyUpdated() {
        throw NullPointerException()
    }

    /**
     * Writes the whole map as JSON under the key that loadPriorities reads. Nothing is written
     * while priorityMap is null.
     */
    private fun savePriorities() {
        val gson = Gson()
        if (priorityMap != null) {
            val json = gson.toJson(priorityMap)
            PreferenceStore.store.putString(AppState.context, userId, "conversation_priority", json)
        }
    }

    /**
     * After sorting, conversationIds is rebuilt in the new order so indexOf results match
     * positions in conversations again, and unreadCount is summed on the way. An empty list is
     * left as it is, including unreadTotal.
     */
    private fun sortAndCountUnread() {
        if (conversations.size > 0) {
            conversations.sortWith(ConversationComparator)
            unreadTotal = 0L
            conversationIds.clear()
            conversations.forEach {
                unreadTotal += it.unreadCount
                conversationIds.add(it.id)
            }
        }
    }

    /**
     * Records removal of the greeting entry with its current unread count and preview text.
     */
    fun trackDeleteHelloBox() {
        val properties = JSONObject()
        properties.put("msg_num", greetConversation.unreadCount)
        properties.put("greeting_text", greetConversation.content)
        SensorsDataAPI.sharedInstance(AppState.context).track("deleteHelloBox", properties)
    }

    /**
     * The first entry holds the highest priority after a sort, so one more places this one above
     * all others. For example, a top priority of 2 gives 3, and 1 is given when nothing is pinned.
     * The list must be non-empty, or conversations[0] throws. Pinning the top entry again raises
     * its own value.
     */
    fun pinToTop(model: Conversation) {
        // 将此会话置顶
        model.priority = conversations[0].priority + 1
        priorityMap?.put(model.id, model.priority)
        savePriorities()
        sortAndCountUnread()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Returns null when either argument is null, when the peer is filtered out, or for the dropped
     * cases below. Otherwise the result has type 1, 3 or 6 for one-to-one peers and 2 for groups;
     * other SDK types leave the type unset. The preview text comes from the message elements. For
     * one-to-one peers, name and avatar come from profiles, and uncached numeric peers are added
     * to queryProfileList.
     */
    private fun buildConversation(conversation: TIMConversation?, message: TIMMessage?, queryProfileList: ArrayList<String>): Conversation? {
        conversation?.let { conv ->
            message?.let { msg ->
                val type = conv.type
                val peer = conv.peer
                // This is the same filter as in onNewMessages, repeated because loadConversations
                // calls here without it.
                if (type == TIMConversationType.Invalid ||
                        type == TIMConversationType.System ||
                        peer.isNullOrEmpty() ||
                        peer.startsWith("live") ||
                        peer.endsWith("lk", true)) {
                    return null
                }
                val resultConversation = Conversation()
                resultConversation.id = peer
                resultConversation.uid = peer
                // SDK timestamps are in seconds, e.g. 5 becomes 5000 ms.
                resultConversation.timestamp = msg.timestamp() * 1000
                resultConversation.unreadCount = conv.unreadMessageNum
                resultConversation.isFail = msg.status() == TIMMessageStatus.SendFail
                // One-to-one peers start as type 1. The two system ids switch the type to 3 or 6,
                // and the live system id drops the conversation.
                if (type == TIMConversationType.C2C) {
                    resultConversation.type = 1
                    if (peer == ImAdminIdEnum.SYSTEM_NORMAL_ID.value) {
                        resultConversation.type = 3
                    } else if (peer == ImAdminIdEnum.SYSTEM_EMOTION_ID.value) {
                        resultConversation.type = 6
                    } else if (peer == ImAdminIdEnum.SYSTEM_LIVE_ID.value) {
                        return null
                    }
                    // Text, image, sound and face elements end the scan at the first one found.
                    // Custom elements do not break, so a later element can still overwrite their
                    // preview.
                    for (j in 0 until msg.elementCount) {
                        val element = msg.getElement(j.toInt())
                        val elemType = element.type
                        // A cast or JSON error is logged, and the scan moves on to the next
                        // element.
                        try {
                            if (elemType === TIMElemType.Text) {
                                resultConversation.content = (element as TIMTextElem).text
                                break
                            }
                            if (elemType === TIMElemType.Image) {
                                resultConversation.content = "[图片]"
                                break
                            }
                            if (elemType === TIMElemType.Sound) {
                                resultConversation.content = "[语音]"
                                break
                            }
                            if (elemType === TIMElemType.Face) {
                                // Face data is JSON, and its desc field is the preview, with a
                                // face label as the default.
                                val faceData = (element as TIMFaceElem).data
                                val json = String(faceData)
                                val data = JSONObject(json)
                                resultConversation.content = data.optString("desc", "[表情]")
                                break
                            }
                            if (elemType === TIMElemType.Custom) {
                                val customData = (element as TIMCustomElem).data
                                val json = String(customData)
                                val data = JSONObject(json)
                                // Custom payloads with dialog_type follow one code table, and
                                // those without it follow msgType; codes not listed leave content
                                // unchanged.
                                if (data.has("dialog_type")) {
                                    val dialogType = data.optInt("dialog_type")
                                    if (dialogType == 13) {
                                        val packet = data.optJSONObject("packet")
                                        // A missing packet or msg falls back to a fixed red
                                        // envelope text.
                                        val content = packet?.optString("msg", "我是红包快抢我") ?: "我是红包快抢我"
                                        resultConversation.content = "[红包]$content"
                                    } else if (dialogType == 18) {
                                        resultConversation.content = "[图片]"
                                    } else if (dialogType == 14) {
                                        resultConversation.content = data.optString("title")
                                        if (resultConversation.content == null || resultConversation.content!!.isEmpty()) {
                                            resultConversation.content = data.optString("msg")
                                        }
                                    } else if (dialogType == 1) {
                                        val finishState = data.optInt("finish_state")
                                        // finish_state values other than 0 and 8 show the
                                        // unanswered call text; 0 and 8 show the call label with
                                        // content.
                                        if (finishState != 0 && finishState != 8) {
                                            resultConversation.content = "[语音通话]未接通"
                                        } else {
                                            resultConversation.content = "[语音通话]${data.optString("content")}"
                                        }
                                    } else if (dialogType == 6) {
                                        resultConversation.content = data.optString("content")
                                    } else if (dialogType == 19) {
                                        // dialog_type 19 and 20 drop the whole conversation from
                                        // the list.
                                        return null
                                    } else if (dialogType == 20) {
                                        return null
                                    } else if (dialogType == 21) {
                                        resultConversation.content = data.optString("source")
                                    }
                                } else {
                                    val msgType = data.optInt("msgType")
                                    if (msgType == 5) {
                                        val packet = data.optJSONObject("packet")
                                        val content = packet?.optString("content", "我是红包快抢我") ?: "我是红包快抢我"
                                        resultConversation.content = "[红包]$content"
                                    } else if (msgType == 9) {
                                        resultConversation.content = "[图片]"
                                    } else if (msgType == 8) {
                                        resultConversation.content = data.optString("content")
                                        if (resultConversation.content == null || resultConversation.content!!.isEmpty()) {
                                            resultConversation.content = "[官方通知]"
                                        }
                                    } else if (msgType == 6) {
                                        resultConversation.content = "[语音通话]${data.optString("content")}"
                                    } else if (msgType == 7) {
                                        resultConversation.content = data.optString("content")
                                    } else if (msgType == 10) {
                                        resultConversation.content = data.optString("source")
                                    } else if (msgType == 36) {
                                        resultConversation.content = "[红包]"
                                    } else if (msgType == 37) {
                                        resultConversation.content = data.optString("content")
                                        if (resultConversation.content == null || resultConversation.content!!.isEmpty()) {
                                            resultConversation.content = "[推荐动态]"
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Timber.e(e.message)
                        }

                    }
                    // When no element produced text, the preview becomes a fixed
                    // unsupported-message notice.
                    if (resultConversation.content == null || resultConversation.content!!.isEmpty()) {
                        resultConversation.content = "你的版本不支持此消息"
                    }
                    // Profile lookup needs a numeric peer. A non-numeric peer throws
                    // NumberFormatException, which is ignored, so name and avatar stay unset and
                    // no fetch is queued.
                    try {
                        val uid = peer.toInt()
                        val profile = profiles[uid]
                        // Unknown profiles are queued for fetchUserProfiles, and the entry has no
                        // name or avatar until the fetch returns.
                        if (profile == null) {
                            queryProfileList.add(peer)
                        } else {
                            // A non-empty remark from UserSession wins over the profile nickname.
                            val displayName = UserSession.getRemark(uid)
                            if (TextUtils.isEmpty(displayName)) {
                                resultConversation.uname = profile.nickName
                            } else {
                                resultConversation.uname = displayName
                            }

                            resultConversation.avatar = profile.faceUrl
                        }
                    } catch (ex: NumberFormatException) {

                    }
                } else if (type == TIMConversationType.Group) {
                    // Group entries get type 2. This loop has no break, so the last recognized
                    // element sets the preview.
                    resultConversation.type = 2
                    for (j in 0 until msg.elementCount) {
                        val element = msg.getElement(j.toInt())
                        val elemType = element.type
                        try {
                            if (elemType === TIMElemType.Text) {
                                resultConversation.content = (element as TIMTextElem).text
                            } else if (elemType === TIMElemType.Image) {
                                resultConversation.content = "[图片]"
                            } else if (elemType === TIMElemType.Sound) {
                                resultConversation.content = "[语音]"
                            } else if (elemType === TIMElemType.Face) {
                                val faceData = (element as TIMFaceElem).data
                                val json = String(faceData)
                                val faceJson = JSONObject(json)
                                resultConversation.content = faceJson.optString("desc", "[表情]")
                            } else if (elemType === TIMElemType.Custom) {
                                val data = (element as TIMCustomElem).data
                                val json = String(data)
                                val customMessage = JSONObject(json)
                                // A custom element without a room object drops the whole group
                                // conversation.
                                val roomJson = customMessage.optJSONObject("room") ?: return null

                                // The room name and icon serve as name and avatar; group entries
                                // never go through the profile lookup.
                                resultConversation.uname = roomJson.optString("name")
                                resultConversation.avatar = roomJson.optString("icon")

                                val msgType = customMessage.optInt("msgType")

                                if (msgType == 5) {
                                    val packet = customMessage.optJSONObject("packet")
                                    val content = packet?.optString("content", "我是红包快抢我") ?: "我是红包快抢我"
                                    resultConversation.content = "[红包]$content"
                                } else if (msgType == 8) {
                                    resultConversation.content = customMessage.optString("title")
                                    if (TextUtils.isEmpty(resultConversation.content)) {
                                        resultConversation.content = customMessage.optString("msg")
                                    }
                                } else if (msgType == 7) {
                                    resultConversation.content = customMessage.optString("content")
                                } else if (msgType == 36) {
                                    resultConversation.content = "[红包]"
                                }
                            }
                        } catch (e: Exception) {
                            Timber.e(e.message)
                        }

                    }
                    if (resultConversation.content == null || resultConversation.content!!.isEmpty()) {
                        resultConversation.content = "你的版本不支持此消息"
                    }
                }

                return resultConversation
            }
        } ?: return null
    }

    /**
     * An empty list sends no request. Errors are ignored, so those entries stay without a name
     * until a later fetch. Each returned profile is cached under its numeric identifier and
     * patched into its entry.
     */
    private fun fetchUserProfiles(queryList: ArrayList<String>) {
        if (queryList.isEmpty()) {
            return
        }
        TIMFriendshipManager.getInstance().getUsersProfile(queryList, false, object : TIMValueCallBack<List<TIMUserProfile>> {
            override fun onError(code: Int, desc: String) {

            }

            override fun onSuccess(result: List<TIMUserProfile>) {
                result.forEach {
                    profiles.put(it.identifier.toInt(), it)
                    updateProfile(it)
                }
            }
        })
    }

    /**
     * Patches only the first entry whose uid equals the profile identifier, using the remark when
     * one is set. A uid that does not parse leaves userId 0 for the remark lookup. The adapter
     * position notified is i + 1, and only when it is below the adapter's item count.
     */
    private fun updateProfile(profile: TIMUserProfile) {
        for (i in 0 until conversations.size) {
            val it = conversations[i]
            if (profile.identifier == it.uid) {
                var userId = 0
                try {
                    userId = Integer.parseInt(it.uid)
                } catch (e: NumberFormatException) {
                }

                val displayName = UserSession.getRemark(userId)

                if (TextUtils.isEmpty(displayName)) {
                    it.uname = profile.nickName
                } else {
                    it.uname = displayName
                }
                it.avatar = profile.faceUrl
                if (adapter != null && i + 1 < adapter!!.itemCount) {
                    adapter!!.notifyItemChanged(i + 1)
                }
                break
            }
        }
    }

    /**
     * Types 1, 3, 4 and 6 delete the one-to-one SDK conversation and its local messages, and type
     * 2 deletes the group one. Types 5 and 7 only leave the local lists. Other types change
     * nothing, but the list is still refreshed.
     */
    fun removeConversation(model: Conversation) {
        when (model.type) {
            1, 3, 4 -> {
                TIMManager.getInstance().deleteConversationAndLocalMsgs(TIMConversationType.C2C, model.uid)
                conversations.remove(model)
                conversationIds.remove(model.id)
            }
            2 -> {
                TIMManager.getInstance().deleteConversationAndLocalMsgs(TIMConversationType.Group, model.uid)
                conversations.remove(model)
                conversationIds.remove(model.id)
            }
            5 -> {
                conversations.remove(model)
                conversationIds.remove(model.id)
                trackDeleteHelloBox()
            }
            6 -> {
                TIMManager.getInstance().deleteConversationAndLocalMsgs(TIMConversationType.C2C, model.uid)
                conversations.remove(model)
                conversationIds.remove(model.id)
                trackDeleteMessageBox(model)
            }
            7 -> {
                conversations.remove(model)
                conversationIds.remove(model.id)
            }
        }
        refreshList()
    }

    /**
     * Opens the screen for the entry's type. Types 1 and 3 need a numeric uid; a non-numeric uid
     * shows a toast and returns before the unread count is touched.
     */
    fun onConversationClick(model: Conversation, position: Int) {
        when (model.type) {
            1 -> {
                val userProfile = PWUser()
                try {
                    userProfile.userId = Integer.valueOf(model.uid)!!
                    userProfile.name = model.uname
                    userProfile.avatar = model.avatar

                    fragment?.activity?.let {
                        ServiceRegistry.imService?.openChatForResult(it, userProfile, Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                } catch (exception: NumberFormatException) {
                    fragment?.showToast("无效会话")
                    return
                }
            }
            3 -> {
                val normalUser = PWUser()
                try {
                    normalUser.userId = Integer.valueOf(model.uid)!!
                    normalUser.name = model.uname
                    normalUser.avatar = model.avatar

                    fragment?.activity?.let {
                        ServiceRegistry.imService?.openChatActivity(it, normalUser, Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                } catch (exception: NumberFormatException) {
                    fragment?.showToast("无效会话")
                    return
                }
            }
            2 -> {
                val chatRoomInfo = ChatRoomInfo()
                // For groups, the uid is the room id, and the room name and icon come from the
                // entry.
                chatRoomInfo.roomId = model.uid
                chatRoomInfo.name = model.uname
                chatRoomInfo.icon = model.avatar
                fragment?.activity?.let {
                    ServiceRegistry.imService?.openChatWithTag(it, chatRoomInfo, Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
            }
            5 -> openGreetList(model)
            6 -> openMessageBox(model)
            7 -> openModule(model)
        }

        // Clears the unread badge locally for every type except 7 and redraws the given position.
        // unreadTotal keeps the old sum until the next refreshList.
        if (model.type != 7 && model.unreadCount > 0) {
            model.unreadCount = 0
            adapter?.notifyItemChanged(position)

        }
    }
}
