/*
 * Reacts to the outcome of joining the live room's IM group. On success it binds the group
 * conversation, keyed by the live id, to the service and sends the follow-up messages; guests also
 * send an entry message and raise the lighting count first.
 */
package app.live.chat

import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMManager
import app.util.orDefault
import me.zennerel.live.service.LiveRoomService
import java.lang.ref.WeakReference

/**
 * IM 聊天室加入回调
 */
class ChatRoomJoinCallback(service: LiveRoomService, private val isOwner: Boolean) : TIMCallBack {

    private val serviceRef = WeakReference(service)

    override fun onError(i: Int, s: String?) {
        if (isOwner) q.a.a.b("live ownerJoinTimChatRoom error : $i") else q.a.a.b("live guestJoinTimChatRoom error : $i")
    }

    override fun onSuccess() {
        val service = serviceRef.get() ?: return
        // A service that has been collected or already destroyed gets nothing, so a late callback
        // cannot touch a finished room.
        if (service.isDestroyed) return
        service.timConversation = TIMManager.getInstance().getConversation(
                TIMConversationType.Group,
                service.liveInfo.liveId)
        if (isOwner) {
            q.a.a.a("live ownerJoinTimChatRoom success")
        } else {
            q.a.a.a("live guestJoinTimChatRoom success")
            service.sendAirborneMessage()
            service.increaseLightingCount()
        }
        service.sendSystemMessage()
        service.onChatRoomJoined(service.liveInfo.liveId.orDefault())
    }

}
