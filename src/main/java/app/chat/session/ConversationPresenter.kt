/*
 * Opens a chat conversation through the Tencent IM SDK and receives its incoming messages as a
 * TIMMessageListener. startChat checks the identifier and logs in through ImManager.relogin when
 * no user is logged in. It then fetches the conversation, marks it read, reports onChatReady or
 * onChatError to the subclass and registers the listener, so the listener is added only after
 * conversation is assigned. destroy detaches the view and then removes the listener.
 */
package app.chat.session

import android.text.TextUtils
import app.imageurl.BaseActivity
import app.imageurl.BasePresenter
import app.im.ImManager
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessageListener
import timber.log.Timber

abstract class ConversationPresenter<T : BaseActivity> constructor(view: T) : BasePresenter<T>(view), TIMMessageListener {

    /**
     * Stays null until startChat assigns it, and markAsRead does nothing while it is null.
     */
    var conversation: TIMConversation? = null
    var startTime: Long = 0
    var lastSeq: Long = 0
    /**
     * Passed to ImManager.relogin when no user is logged in, so it must be set before startChat
     * runs.
     */
    var contactId: Int = 0

    fun registerListener() {
        TIMManager.getInstance().addMessageListener(this)
    }

    fun markAsRead() {
        // The outcome goes to NoOpCallBack, so a failed mark-as-read is ignored.
        conversation?.setReadMessage(null, NoOpCallBack)
    }

    override fun destroy() {
        detach()
        unregisterListener()
    }

    fun unregisterListener() {
        TIMManager.getInstance().removeMessageListener(this)
    }

    fun startChat(conversationType: TIMConversationType, identifier: String?) {
        // A null or empty identifier shows a toast and closes the screen without calling the SDK.
        if (TextUtils.isEmpty(identifier)) {
            view?.showToast("无效会话")
            view?.finish()
        } else if (TextUtils.isEmpty(TIMManager.getInstance().loginUser)) {
            Timber.d("tim is not logon, do logon now")
            // Log in first; the conversation is opened whether the login succeeds or not
            ImManager.relogin(contactId, callBack = object : TIMCallBack {
                override fun onError(errorCode: Int, errorMsg: String) {
                    Timber.e("tim login onError : $errorCode")
                    // The failure path still opens the conversation and registers the listener,
                    // but calls onChatError instead of onChatReady.
                    conversation = TIMManager.getInstance().getConversation(conversationType, identifier)
                    markAsRead()
                    onChatError()
                    registerListener()
                }

                override fun onSuccess() {
                    Timber.d("tim login onSuccess")
                    conversation = TIMManager.getInstance().getConversation(conversationType, identifier)
                    markAsRead()
                    onChatReady()
                    registerListener()
                }
            })
        } else {
            Timber.d("tim is been logon, chat begin")
            conversation = TIMManager.getInstance().getConversation(conversationType, identifier)
            markAsRead()
            onChatReady()
            registerListener()
        }
    }

    abstract fun onChatError()

    abstract fun onChatReady()

    /**
     * Shared callback that discards both outcomes.
     */
    object NoOpCallBack : TIMCallBack {
        override fun onError(errorCode: Int, errorMsg: String) {

        }

        override fun onSuccess() {

        }

    }
}
