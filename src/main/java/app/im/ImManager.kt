/*
 * Signs in to IM in two steps: fetches a user sig from the API, passes it to TIMManager.login,
 * then posts TimLogonEvent. getConversation and onFriendAdded call connect first when IM has no
 * user. setOfflinePush and saveCustomMessage set a message's offline-push settings before it is
 * sent. The no-permission set lives only in memory for the life of the process.
 */
package app.im

import app.net.api.ApiManager
import app.rx.RxBus
import app.rx.SchedulerProvider
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageOfflinePushSettings
import com.tencent.imsdk.TIMValueCallBack
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.model.data.main.MainBundle
import me.zennerel.model.event.im.TimLogonEvent
import org.json.JSONObject

/**
 * Signs the app's user in to IM with the user sig from v1/qcloud/token, and holds the IM helpers
 * the chat screens share: offline-push info, per-room "no permission" flags and the note sent to
 * a new friend.
 */
object ImManager {

    /**
     * A room stays in the set while marked; a room id added twice is held once.
     */
    private val noPermissionRooms = HashSet<String>()

    /**
     * Signs userId in to IM; 0 stands for the account the token is issued to. Without a token the
     * callback gets the error; on success every listener of TimLogonEvent reloads.
     */
    fun connect(userId: Int, callback: TIMCallBack?) {
        ApiManager.apiService.getQcloudToken()
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : Observer<JSONObject> {
                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onNext(token: JSONObject) {
                        // A non-zero userId is used as the identifier as it is, and only the sig
                        // comes from the token.
                        val sig = token.optString("userSig")
                        val identifier = if (userId == 0) token.optString("identifier") else userId.toString()
                        TIMManager.getInstance().login(identifier, sig, object : TIMCallBack {
                            override fun onError(code: Int, desc: String?) {
                                // Login failures reach the callback with IM's own code and text.
                                callback?.onError(code, desc)
                            }

                            override fun onSuccess() {
                                // The event is posted before the caller's callback runs.
                                RxBus.getDefault().post(TimLogonEvent())
                                callback?.onSuccess()
                            }
                        })
                    }

                    override fun onError(e: Throwable) {
                        // A failed token request is reported with code -1 and the exception's
                        // message.
                        callback?.onError(-1, e.message)
                    }

                    override fun onComplete() {
                    }
                })
    }

    /** Signs in again; userId 0 stands for the signed-in app user. */
    fun relogin(userId: Int, callBack: TIMCallBack?) {
        // Logout starts without a callback, and connect does not wait for it to end.
        TIMManager.getInstance().logout(null)
        connect(userId, callBack)
    }

    /**
     * Hands the C2C conversation with peer to onReady, signing selfUid in first when IM has no
     * user. onError gets the login error code.
     */
    fun getConversation(peer: String, selfUid: Int, onReady: (TIMConversation) -> Unit, onError: (Int) -> Unit) {
        // A null or empty login user means IM is signed out, so selfUid is signed in first.
        if (TIMManager.getInstance().loginUser.isNullOrEmpty()) {
            connect(selfUid, object : TIMCallBack {
                override fun onError(code: Int, desc: String?) {
                    onError(code)
                }

                override fun onSuccess() {
                    onReady(TIMManager.getInstance().getConversation(TIMConversationType.C2C, peer))
                }
            })
        } else {
            onReady(TIMManager.getInstance().getConversation(TIMConversationType.C2C, peer))
        }
    }

    /**
     * The notification an offline receiver gets: title and text, and {"pushType", "userId"} as
     * the payload MainBundle is made from.
     */
    fun setOfflinePush(message: TIMMessage?, title: String?, text: String?, pushType: Int, id: String?) {
        // A null message does nothing; a null title or text becomes empty.
        message ?: return
        val ext = JSONObject()
        ext.put("pushType", pushType)
        ext.put("userId", id ?: "")
        val settings = TIMMessageOfflinePushSettings()
        settings.title = title.orEmpty()
        settings.descr = text.orEmpty()
        // The payload is the JSON text as UTF-8 bytes.
        settings.ext = ext.toString().toByteArray()
        message.offlinePushSettings = settings
    }

    /**
     * A message of a game room (its control messages and chat): it means nothing outside the room,
     * so members who are offline get no notification of it.
     */
    fun saveCustomMessage(message: TIMMessage) {
        val settings = TIMMessageOfflinePushSettings()
        // Turns push off for this message only, replacing any settings it had.
        settings.isEnabled = false
        message.offlinePushSettings = settings
    }

    fun setNoPermission(roomId: String?, noPermission: Boolean) {
        roomId ?: return
        // Clearing a room that was not marked does nothing.
        if (noPermission) noPermissionRooms.add(roomId) else noPermissionRooms.remove(roomId)
    }

    fun isNoPermission(roomId: String?): Boolean = roomId != null && noPermissionRooms.contains(roomId)

    /** Opens the chat with a new friend by sending them a note (msgType 7) in the C2C conversation. */
    fun onFriendAdded(friendId: Int, selfId: Int, selfName: String?) {
        // Non-positive ids are ignored. Login and send failures are dropped without notice,
        // because onError is empty and both send callbacks do nothing.
        if (friendId <= 0) return
        getConversation(friendId.toString(), selfId, { conversation ->
            val json = JSONObject()
            json.put("msgType", 7)
            json.put("content", "我们已经是好友了，开始聊天吧")
            val elem = TIMCustomElem()
            elem.data = json.toString().toByteArray()
            val message = TIMMessage()
            message.addElement(elem)
            // The offline notification names the sender and carries selfId as userId with the chat
            // push type, so it refers back to the sender.
            setOfflinePush(message, selfName, "${selfName.orEmpty()} 已成为你的好友", MainBundle.PUSH_TYPE_CHAT, selfId.toString())
            conversation.sendMessage(message, object : TIMValueCallBack<TIMMessage> {
                override fun onError(code: Int, desc: String?) {
                }

                override fun onSuccess(t: TIMMessage?) {
                }
            })
        }, {})
    }
}
