package app.im.chat.session

import android.Manifest
import android.content.Intent
import androidx.core.app.ActivityCompat
import app.call.common.UserSession
import app.download.PermissionUtils
import app.download.TimeFormatter
import app.im.ImManager
import app.im.chat.invite.SystemMessageAdapter
import app.imageurl.BasePresenter
import app.net.api.WebUrlConfig
import com.alibaba.sdk.android.feedback.impl.FeedbackAPI
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageListener
import com.tencent.imsdk.TIMValueCallBack
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.im.activity.SystemMessageActivity
import me.zennerel.im.model.SystemMessage
import me.zennerel.model.enums.ImAdminIdEnum
import org.json.JSONObject

/**
 * The official account's conversation (peer ImAdminIdEnum.SYSTEM_NORMAL_ID): 20 messages a page,
 * older pages by pulling down, new ones as they arrive; the badge counts the other conversations'
 * unread messages. The bar's buttons open the help page and the feedback screen.
 */
class SystemMessagePresenter(activity: SystemMessageActivity) :
        BasePresenter<SystemMessageActivity>(activity), TIMMessageListener {

    private val peer = ImAdminIdEnum.SYSTEM_NORMAL_ID.value
    private val messages = ArrayList<SystemMessage>()
    private val adapter = SystemMessageAdapter(activity, messages, this)
    private var conversation: TIMConversation? = null
    private var loading = false

    fun start() {
        view?.setupRecyclerView(adapter)
        ImManager.getConversation(peer, UserSession.userId, {
            conversation = it
            TIMManager.getInstance().addMessageListener(this)
            loadPage(null)
        }, {
            view?.showToast("获取系统消息失败")
        })
    }

    /** Pull to refresh loads the page before the oldest message shown. */
    fun refresh() {
        loadPage(messages.firstOrNull()?.timMessage)
    }

    private fun loadPage(last: TIMMessage?) {
        val conv = conversation
        if (conv == null || loading) {
            view?.stopRefreshing()
            return
        }
        loading = true
        conv.getMessage(PAGE_SIZE, last, object : TIMValueCallBack<List<TIMMessage>> {
            override fun onSuccess(page: List<TIMMessage>?) {
                loading = false
                view?.stopRefreshing()
                val older = page.orEmpty().asReversed().filter { it.elementCount > 0 }.map { SystemMessage(it) }
                older.forEachIndexed { i, message -> message.setHasTime(if (i == 0) null else older[i - 1].timMessage) }
                messages.firstOrNull()?.setHasTime(older.lastOrNull()?.timMessage)
                messages.addAll(0, older)
                adapter.notifyDataSetChanged()
                if (page.orEmpty().size < PAGE_SIZE) view?.disableRefresh() else view?.enableRefresh()
                if (last == null) {
                    view?.scrollToMessage(messages.size - 1)
                    conv.setReadMessage(null, NoOpCallBack)
                    updateUnreadCount()
                }
            }

            override fun onError(code: Int, desc: String?) {
                loading = false
                view?.stopRefreshing()
            }
        })
    }

    /** Messages for the official account are shown; others only change the badge. */
    override fun onNewMessages(list: List<TIMMessage>): Boolean {
        var received = false
        list.forEach {
            if (it.conversation.peer == peer && it.elementCount > 0) {
                val message = SystemMessage(it)
                message.setHasTime(messages.lastOrNull()?.timMessage)
                messages.add(message)
                received = true
            }
        }
        if (received) {
            adapter.notifyItemInserted(messages.size - 1)
            view?.scrollToMessage(messages.size - 1)
            conversation?.setReadMessage(null, NoOpCallBack)
        } else {
            updateUnreadCount()
        }
        return false
    }

    private fun updateUnreadCount() {
        var unread = 0L
        TIMManager.getInstance().conversationList.forEach {
            if (it.type == TIMConversationType.C2C && it.peer != peer
                    && it.peer != ImAdminIdEnum.SYSTEM_LIVE_ID.value
                    && !it.peer.startsWith("live", true) && !it.peer.endsWith("lk", true)) {
                unread += it.unreadMessageNum
            }
        }
        view?.showUnreadCount(unread)
    }

    fun openUrl(url: String?) {
        val intent = Intent(view, WebViewActivity::class.java)
        intent.putExtra("url", url)
        view?.startActivity(intent)
    }

    fun openSettings() {
        openUrl(WebUrlConfig.helpUrl)
    }

    /** The feedback screen takes photos, so the camera permission is asked first. */
    fun openFeedback() {
        val activity = view ?: return
        if (!PermissionUtils.checkPermissions(activity, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), FEEDBACK_PERMISSION)
            return
        }
        val extInfo = JSONObject()
        extInfo.put("userid", UserSession.userId)
        extInfo.put("loginTime", TimeFormatter.currentTime())
        extInfo.put("visitPath", "")
        FeedbackAPI.setAppExtInfo(extInfo)
        FeedbackAPI.openFeedbackActivity()
    }

    override fun onPermissionGranted(requestCode: Int) {
        if (requestCode == FEEDBACK_PERMISSION) openFeedback()
    }

    override fun destroy() {
        TIMManager.getInstance().removeMessageListener(this)
        super.destroy()
    }

    object NoOpCallBack : TIMCallBack {
        override fun onError(code: Int, desc: String?) {}

        override fun onSuccess() {}
    }

    companion object {
        private const val PAGE_SIZE = 20
        private const val FEEDBACK_PERMISSION = 2310
    }
}
