package app.moments.messagebox

import android.content.Intent
import android.text.TextUtils
import app.call.common.AppState
import app.im.ImManager
import app.imageurl.BasePresenter
import app.moments.delivery.MomentsDeliveryAdapter
import app.profile.ProfileAccessTracker
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMElemType
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageListener
import com.tencent.imsdk.TIMMessageStatus
import com.tencent.imsdk.TIMValueCallBack
import me.zennerel.model.data.moments.MomentsDeliveryMessage
import me.zennerel.moments.activity.MomentsDeliveryActivity
import me.zennerel.moments.activity.MomentsDetailActivity
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.min
import timber.log.Timber

class MessageBoxPresenter(private val activity : MomentsDeliveryActivity)
    : BasePresenter<MomentsDeliveryActivity>(activity), TIMMessageListener {

    private val messages = ArrayList<MomentsDeliveryMessage>()

    private val adapter = MomentsDeliveryAdapter(activity, messages, this)

    private var canLoadMore  = true

    private var isLoading = false

    private var unreadCount = 0L
    private var swipePosition = 0

    private var conversation: TIMConversation? = null

    private var newMessageCount = 0

    companion object {
        var PAGE_SIZE = 10
    }

    fun setupView() {
        observeUserId { position -> swipePosition = position }
        view?.setUpSwipe(adapter)
        loadConversation()
    }

    private fun updateCanLoadMore(nCnt: Int) {
        // A full page means more may follow. With PAGE_SIZE 10, a result of 10 keeps paging and a
        // result of 7 stops it.
        canLoadMore = nCnt >= PAGE_SIZE
    }

    fun shouldLoadMore(): Boolean{
        return canLoadMore && !isLoading
    }

    private fun loadConversation() {
        ImManager.getConversation("4", swipePosition, { conv ->
            conversation = conv
            registerListener()
            // This reads the unread count before markAsRead on the next line, so the unread
            // messages can still be paged through first.
            loadUnreadMessages()
            markAsRead()
        }, { _ ->
            conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, "4")
            registerListener()
            loadUnreadMessages()
            markAsRead()
        })
    }

    /**
     * 标记为已读
     */
    private fun markAsRead() {
        conversation?.setReadMessage(null,ReadReceiptCallback())
    }

    fun clearConversation() {
        TIMManager.getInstance().deleteConversationAndLocalMsgs(TIMConversationType.C2C, "4")
        messages.clear()
        adapter.notifyDataSetChanged()
        updateEmptyView()
    }

    private fun registerListener() {
        TIMManager.getInstance().addMessageListener(this)
    }

    private fun loadUnreadMessages() {
        unreadCount = conversation?.unreadMessageNum ?: 0L
        if(unreadCount == 0L) {
            loadLatestMessages()
        } else {
            isLoading = true
            view?.startRefresh()
            // Fetches at most one page of the unread messages: 3 unread fetches 3, and 25 unread
            // fetches 10. isLoading is set here directly rather than through the guard in
            // loadLatestMessages.
            fetchMessages(1, min(unreadCount.toInt(), PAGE_SIZE), null)
        }
        updateUnreadTotal()
    }

    fun markReadIfNoNew() {
        // Marking read is held back while the top banner still counts new messages that are not
        // yet loaded.
        if(newMessageCount == 0) {
            markAsRead()
        }
    }

    fun loadLatestMessages() {
        if(isLoading) return
        isLoading = true
        view?.hideTopNotification()
        view?.startRefresh()
        markAsRead()
        fetchMessages(0, PAGE_SIZE, null)
    }

    fun loadMoreMessages() {
        if(messages.isEmpty()) return
        if(isLoading) return
        isLoading = true
        if(unreadCount == 0L) {
            // The last item's message is passed as the anchor, so the next page continues from
            // what is already shown.
            fetchMessages(2, PAGE_SIZE, messages[messages.size - 1].timMessage)
        } else {
            fetchMessages(1, min(unreadCount.toInt(), PAGE_SIZE), messages[messages.size - 1].timMessage)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener was added on the shared TIMManager, so it is removed here; otherwise this
        // presenter would keep receiving messages after the screen is gone.
        TIMManager.getInstance().removeMessageListener(this)
    }

    private fun updateUnreadTotal() {
       // Sums unread counts across other conversations. Peers "4" and "2", peers starting with
       // "live" or ending in "lk" (any case), and invalid or system conversations are left out.
       val unreadTotal = TIMManager.getInstance().conversationList.filter {
            it.type != TIMConversationType.Invalid
                    && it.type != TIMConversationType.System
                    && it.peer != "4"
                    && it.peer != "2"
                    && !it.peer.startsWith("live", true)
                    && !it.peer.endsWith("lk", true)
        }.map {
            it.unreadMessageNum
        }.sum()

        view?.setUnreadCount(unreadTotal)
    }

    /***
     * loadType = 0 获取最新一页
     * loadType = 1 获取
     * loadType = 2 加载更多
     * loadType = 3 处理新消息
     */
    private fun fetchMessages(loadType: Int, count: Int, oldestMessage: TIMMessage?) {
        Timber.d("tim loadTimMessage oldestMessage : $oldestMessage")
        conversation?.getMessage(count, oldestMessage, object : TIMValueCallBack<List<TIMMessage>>{
            override fun onSuccess(p0: List<TIMMessage>?) {
                Timber.i("tim getMessage onSuccess : ${p0?.size}")
                // A response that arrives when no load is in flight is dropped, so a late callback
                // cannot change the list or the paging state.
                if(!isLoading) return
                isLoading = false
                when {
                    null != p0 && p0.isNotEmpty() -> {
                        val newMessages = convertMessages(p0)
                        when (loadType) {
                            1 -> {
                                // Unread pages count down. With 23 unread and PAGE_SIZE 10, pages
                                // of 10, 10 and 3 bring unreadCount to 0, and then a loadAll
                                // marker item is appended after the last message.
                                unreadCount = (unreadCount - p0.size)
                                canLoadMore = unreadCount > 0
                                messages.addAll(newMessages)
                                if(!canLoadMore) {
                                    val loadAllMessage = MomentsDeliveryMessage().apply {
                                        isLoadAll = true
                                    }
                                    messages.add(loadAllMessage)
                                }
                                adapter.notifyDataSetChanged()
                                view?.stopRefresh()
                            }
                            2 -> {
                                updateCanLoadMore(p0.size)
                                messages.addAll(newMessages)
                                adapter.notifyDataSetChanged()
                            }
                            3 -> {
                                newMessageCount = 0
                                // Newer messages go to the top, and the banner counter restarts
                                // from zero.
                                messages.addAll(0, newMessages)
                                adapter.notifyDataSetChanged()
                                view?.stopRefresh()
                            }
                            else -> {
                                updateCanLoadMore(p0.size)
                                // A latest-page load replaces the whole list.
                                messages.clear()
                                messages.addAll(newMessages)
                                adapter.notifyDataSetChanged()
                                view?.stopRefresh()
                            }
                        }
                    } else -> when(loadType){
                    1,3 -> {
                        view?.showToast("加载失败")
                        view?.stopRefresh()
                    }
                    2 -> {
                        updateCanLoadMore(0)
                    }
                    else -> view?.stopRefresh()
                }
                }
                updateEmptyView()
            }

            override fun onError(p0: Int, p1: String?) {
                Timber.w("tim getMessage onError : $p0, $p1")
                isLoading = false
                // A failed fetch stops further paging until a later load returns a full page.
                updateCanLoadMore(0)
                view?.stopRefresh()
                updateEmptyView()
            }
        })
    }

    private fun convertMessages(originMessages: List<TIMMessage>): List<MomentsDeliveryMessage> {
        val messageList = mutableListOf<MomentsDeliveryMessage>()
        for (message in originMessages) {
            // Deleted messages are skipped. A JSON parse failure drops only the remaining elements
            // of that message, and only msgType 10 payloads become list items.
            if(message.status() == TIMMessageStatus.HasDeleted) continue
            try {
                for (i in 0 until message.elementCount) {
                    val elem = message.getElement(i.toInt())
                    if (elem.type == TIMElemType.Custom) {
                        val customElem = elem as TIMCustomElem
                        val data = String(customElem.data, Charsets.UTF_8)
                        val deliveryMessage = Gson().fromJson(data, MomentsDeliveryMessage::class.java)
                        deliveryMessage.timMessage = message
                        if(deliveryMessage.msgType == 10) {
                            messageList.add(deliveryMessage)
                        }
                    }
                }
            } catch (ex: JsonParseException) {
                // 不处理
            }
        }
        return messageList
    }

    fun openDetail(message: MomentsDeliveryMessage, position: Int) {

        conversation?.setReadMessage(message.timMessage, object : TIMCallBack {
            override fun onSuccess() {
                // Only this row is rebound, and only once the message is marked read.
                adapter.notifyItemChanged(position)
            }

            override fun onError(code: Int, desc: String?) {
            }
        })
        val intent = Intent(view, MomentsDetailActivity::class.java)
        intent.putExtra("moments_id", message.moment?.momentId)
        intent.putExtra("moments_comment_id", message.comment?.commentId)
        intent.putExtra("from", "feed_message_box")
        view?.startActivity(intent)
        trackEvent("clickFeedMessage", message, position)
        trackDetailView(message.user?.userId ?: 0, message.moment?.momentId)
    }

    fun confirmDelete(message: MomentsDeliveryMessage, position: Int) {
        view?.showDeleteDialog(message, position)
    }

    fun deleteMessage(message: MomentsDeliveryMessage, position: Int) {
        message.timMessage?.remove()
        if(position < messages.size) {
            messages.removeAt(position)
        }
        adapter.notifyItemRemoved(position)
        // Rebinds the rows after the removed one so that their positions, which are used in
        // tracking, stay current. Removing position 2 from 6 items rebinds rows 2 through 4.
        adapter.notifyItemRangeChanged(position, messages.size - position)
        updateEmptyView()
        trackEvent("deleteFeedMessage", message, position)
    }

    fun showNotifyBanner(uid: Int, position: Int) {
        val tracker = ProfileAccessTracker.withActivity(activity)
        tracker.setTuid(uid)
        tracker.setGreetingSource("信息流")
        tracker.setPosition(position)
        tracker.setFrom("message_box")
        tracker.launch()
    }

    fun removeMessageAt(position: Int) {
        if(position >= 0 && position < messages.size) {
            messages.removeAt(position)
            adapter.notifyItemRemoved(position)
            // Removing an item reopens paging and loads more right away to refill the list.
            canLoadMore = true
            loadMoreMessages()
        }
    }

    private fun updateEmptyView() {
        if(messages.isEmpty())
            view?.showEmptyView()
        else
            view?.hideEmptyView()
    }

    override fun onNewMessages(messageList: MutableList<TIMMessage>): Boolean {
        var isConsumed = false
        messageList.forEach {
            // Only messages from peer "4" count. Each custom element with msgType 10 adds one to
            // the banner count.
            if(it.conversation.peer != "4") return@forEach
            if(it.status() == TIMMessageStatus.HasDeleted) return@forEach
            (0 until it.elementCount.toInt()).map { index -> it.getElement(index) }.filter { it.type == TIMElemType.Custom }.forEach {
                val customElem = it as TIMCustomElem
                val data = String(customElem.data, Charsets.UTF_8)
                if(TextUtils.isEmpty(data)) return@forEach
                val jsonObj = try {
                    JSONObject(data)
                } catch (ex: JSONException) {
                    return@forEach
                }
                val msgType = jsonObj.optInt("msgType")
                if(msgType != 10) return@forEach
                newMessageCount++
                view?.showTopNotification("来了${newMessageCount}条新消息，点击查看 >>")
            }
            // Any non-deleted message from peer "4" sets this, even one without a msgType 10
            // element. When it is set, the global unread total below is not refreshed.
            isConsumed = true
        }
        // The unread total is refreshed only when no message came from peer "4" and UnreadSync is
        // not paused.
        if(!isConsumed && !AppState.inBackground)
            updateUnreadTotal()
        // Returning false lets other registered listeners handle the same messages.
        return false
    }

    fun loadNewerMessages() {
        if(isLoading) return
        isLoading = true
        view?.hideTopNotification()
        view?.startRefresh()
        fetchMessages(3, newMessageCount, null)
    }

    private fun trackEvent(action: String, msg: MomentsDeliveryMessage, position: Int){
        val json = JSONObject()
        json.put("clickee_id", msg.user?.userId ?: 0)
        json.put("msg_type", getActionTypeName(msg.actionType))
        json.put("position_order_num", position)
        SensorsDataAPI.sharedInstance(AppState.getContext()).track(action, json)
    }

    private fun getActionTypeName(type: Int): String {
        return when(type) {
            1 -> "feed_reply"
            2 -> "feed_like"
            3 -> "comment_reply"
            4 -> "comment_like"
            else -> ""
        }
    }

    private fun trackDetailView(uid: Int, feedId: String?) {
        val json = JSONObject()
        json.put("operation", "view_detail")
        json.put("feed_uid", uid)
        json.put("feed_id", feedId)
        json.put("operation_page", "feed_message_box")
        SensorsDataAPI.sharedInstance(AppState.getContext()).track("feedInteraction", json)
    }

    class ReadReceiptCallback : TIMCallBack {
        override fun onSuccess() {

        }

        override fun onError(code: Int, desc: String?) {
        }
    }

}
