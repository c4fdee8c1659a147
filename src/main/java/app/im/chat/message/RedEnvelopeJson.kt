/*
 * A singleton of helpers that build custom-message JSON keyed by "msgType" for red envelopes,
 * notices, shares, call records and group tips, plus a shared unread counter. Most builders return
 * a String for a TIMCustomElem's data. toJson and buildReadDestroyMessageData return the
 * JSONObject itself, so callers can nest it or add to it. pushCallHistory sends a call record
 * through ImManager, while saveGroupTip only writes a tip into the local group conversation, and
 * trackGreetReply reports an analytics event through SensorsDataAPI.
 */
package app.im.chat.message

import app.call.common.AppState
import app.im.ImManager
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMValueCallBack
import me.zennerel.model.data.im.RedEnvelope
import me.zennerel.model.data.main.MainBundle
import me.zennerel.model.event.call.CallHistoryNotify
import org.json.JSONObject

/**
 * IM payload helpers: the JSON of a red envelope, the greeting box's unread count that the chat
 * badges add, local group tips and greeting replies.
 */
object RedEnvelopeJson {

    /** Unread greetings of the greeting box, added to the IM unread badges. */
    var unreadCount = 0L
        private set

    /**
     * The property's setter is private, so this function is the only way other code changes the
     * count.
     */
    fun setUnreadCount(count: Long) {
        unreadCount = count
    }

    /** {"msgType": 5, "packet": {rpId, content, icon}} as the message lists read it. */
    fun toJson(envelope: RedEnvelope?): JSONObject {
        val packet = JSONObject()
        // A null envelope still yields a complete packet: rpId 0 with empty content and icon.
        packet.put("rpId", envelope?.rpId ?: 0)
        packet.put("content", envelope?.desc ?: "")
        // Only the chosen icon goes into the payload, not the style's whole icon list.
        packet.put("icon", envelope?.selectedIcon ?: "")
        val json = JSONObject()
        json.put("msgType", 5)
        json.put("packet", packet)
        return json
    }

    /** A text notice: {"msgType", "content"}. */
    fun buildCustomMessageData(content: String?, msgType: Int): String {
        val json = JSONObject()
        json.put("msgType", msgType)
        // A null content is written as "" instead of being passed to put, where a null value would
        // remove the key.
        json.put("content", content ?: "")
        return json.toString()
    }

    /** Marks an image message as burn-after-reading (msgType 38). */
    fun buildReadDestroyMessageData(): JSONObject {
        val json = JSONObject()
        json.put("msgType", 38)
        return json
    }

    /** A shared page (msgType 8): title, text, link and icon. */
    fun buildShareMessageData(url: String?, title: String?, content: String?, icon: String?): String {
        val json = JSONObject()
        json.put("msgType", 8)
        json.put("title", title ?: "")
        json.put("msg", content ?: "")
        json.put("url", url ?: "")
        json.put("icon", icon ?: "")
        return json.toString()
    }

    /** A call record (msgType 6): its text and how the call ended. */
    fun buildCallHistoryData(notify: CallHistoryNotify): String {
        val json = JSONObject()
        json.put("msgType", 6)
        json.put("content", notify.content ?: "")
        json.put("finish_state", notify.finishType)
        return json.toString()
    }

    /** Sends the call record to the callee, with an offline push titled title. */
    fun pushCallHistory(notify: CallHistoryNotify, selfName: String?, title: String?, selfUid: Int) {
        // A non-positive callee ID ends the call with nothing sent.
        if (notify.calleeId <= 0) return
        // The conversation is looked up asynchronously, so the message is built only inside the
        // success callback; the failure callback does nothing.
        ImManager.getConversation(notify.calleeId.toString(), selfUid, { conversation ->
            val elem = TIMCustomElem()
            // The payload is the call-record JSON string encoded as UTF-8 bytes.
            elem.data = buildCallHistoryData(notify).toByteArray()
            val message = TIMMessage()
            message.addElement(elem)
            // The offline push settings have to be on the message before sendMessage is called for
            // them to go with it.
            ImManager.setOfflinePush(message, selfName, title, MainBundle.PUSH_TYPE_CHAT, selfUid.toString())
            conversation.sendMessage(message, object : TIMValueCallBack<TIMMessage> {
                override fun onError(code: Int, desc: String?) {
                }

                override fun onSuccess(t: TIMMessage?) {
                }
            })
        }, {})
    }

    /**
     * Stores a system tip (msgType 7) in the group's conversation as if sent by uid, without
     * sending it. Style 3 carries memberSize.
     */
    fun saveGroupTip(roomId: String, name: String?, icon: String?, uid: Int, text: String?, style: Int, memberSize: Int) {
        val json = JSONObject()
        json.put("msgType", 7)
        // text, name and icon are put as given; a null value removes that key from the object
        // instead of storing a JSON null.
        json.put("content", text)
        json.put("style", style)
        if (style == 3) {
            json.put("memberSize", memberSize)
        }
        val room = JSONObject()
        room.put("name", name)
        room.put("icon", icon)
        json.put("room", room)
        val elem = TIMCustomElem()
        elem.data = json.toString().toByteArray()
        val message = TIMMessage()
        message.addElement(elem)
        // saveMessage writes the tip locally with uid as the sender, so it appears in the group
        // history while no other member receives it.
        TIMManager.getInstance().getConversation(TIMConversationType.Group, roomId)
                .saveMessage(message, uid.toString(), true)
    }

    /** Records that a voice greeting was answered with a like, and by whom. */
    fun trackGreetReply(greetUid: Int, selfUid: Int, content: String?, url: String?, length: Int) {
        val props = JSONObject()
        props.put("greet_uid", greetUid)
        props.put("uid", selfUid)
        props.put("greeting_text", content ?: "")
        props.put("audio_url", url ?: "")
        props.put("audio_length", length)
        // The event is tracked under the name "replyHello", with AppState.context as the SDK's
        // context.
        SensorsDataAPI.sharedInstance(AppState.context).track("replyHello", props)
    }
}
