/*
 * Presents the conversation list: it mirrors TCP connection events onto the view's connection
 * state, opens the conversation named in a push bundle, and offers pin and delete menus for each
 * row. The base ConversationListPresenter supplies conversations, adapter, unreadTotal and
 * disposables, which this class reads and fills in. handleMainBundle opens nothing while adapter
 * is null, and setupAdapter is what fills it in. Subscriptions from the event bus and the reload
 * timer are collected in disposables.
 */
package app.conversation.presenter

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import app.chat.session.ConversationListPresenter
import app.conversation.adapter.ConversationAdapter
import app.index.fragment.ConversationView
import app.rx.RxBus
import app.timer.CountdownTimer
import com.tencent.imsdk.TIMMessageListener
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.TimeUnit
import me.obvenia.obvenia.main.activity.MainActivity
import me.zennerel.common.activity.NetworkErrorActivity
import me.zennerel.im.model.Conversation
import me.zennerel.model.data.main.MainBundle
import me.zennerel.model.enums.ImAdminIdEnum
import me.zennerel.model.event.TcpConnectStateEvent
import me.zennerel.user.search.activity.SearchBridgeActivity
import me.zennerel.user.search.activity.SearchFriendActivity

class ConversationPresenter(fragment: ConversationView) : ConversationListPresenter<ConversationView>(fragment), TIMMessageListener {

    init {
        // A netType of 0 shows the network-error state; otherwise the connecting state is hidden
        // once logged in or shown while not, and the title is refreshed in both cases.
        val disposable = RxBus.getDefault().toObservable(TcpConnectStateEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { success ->
                    if (success.netType == 0) {
                        view?.hideConnectState()
                        view?.showNetworkError()
                    } else {
                        if(success.isLogin) {
                            view?.hideConnectState()
                        } else {
                            view?.showConnecting()
                        }
                        view?.refreshTitle()
                    }
                }
        disposables.add(disposable)

    }

    override fun register() {
        super.register()
        // Runs after the base registration, so the push target is searched in whatever list the
        // base presenter holds at that point.
        handleMainBundle()
    }

    override fun notifyUpdated() {
        // When the hosting activity is not a MainActivity, the cast yields null and no badge
        // changes.
        val activity = view?.activity as? MainActivity
        if (unreadTotal > 0) {
            activity?.updateUnreadCount(unreadTotal)
        } else {
            activity?.refreshBadges()
        }
    }

    /**
     * 根据推送 消息内容 打开对应的页面
     */
    fun handleMainBundle() {
        // Only a MainBundle stored under "mb" triggers navigation; a greeting push is redirected
        // to the local greeting conversation id.
        view?.arguments?.getParcelable<MainBundle>("mb")?.let {
            if (it.pushType == MainBundle.PUSH_TYPE_GREETING) {
                it.userId = ImAdminIdEnum.LOCAL_GREETING_ID.value
            }
            for (index in 0 until conversations.size) {
                val item = conversations[index]
                if (it.userId == item.uid) {
                    // The adapter position is one ahead of the list index, e.g. a match at index 2
                    // opens position 3, and only if the adapter holds at least 4 items; otherwise
                    // the search goes on, and a null adapter ends it.
                    val position = index + 1
                    if (position < adapter?.itemCount ?: break) {
                        onConversationClick(item, position)
                        break
                    }
                }
            }
            // Clearing the arguments keeps a later register call from opening the same
            // conversation again, whether or not a match was found.
            view?.arguments?.clear()
        }
    }

    fun reloadConversations() {
        loadConversations()
        refreshList()
        view?.onReloading()
        // Two seconds after the reload, RefreshTick calls CountdownTimer.LocalDataManager.connect
        // on the main thread.
        disposables.add(Observable.timer(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RefreshTick))
    }

    fun openFriendSearch() {
        view?.let {
            it.startActivity(Intent(it.context, SearchFriendActivity::class.java))
        }
    }

    fun doNothing() {
        view?.let { }
    }

    fun openSearchBridge() {
        view?.let {
            it.startActivity(Intent(it.context, SearchBridgeActivity::class.java))
        }
    }

    fun openNetworkError() {
        view?.let {
            it.startActivity(Intent(it.context, NetworkErrorActivity::class.java))
        }
    }

    fun showConversationMenu(model: Conversation): Boolean {
        // A positive priority marks a pinned conversation, so the first menu item calls
        // pinConversation instead of pinToTop; choosing the third item does nothing.
        if (model.priority > 0) {
            view?.context?.let {
                AlertDialog.Builder(it).setTitle("操作")
                        .setItems(arrayOf("取消置顶", "删除", "取消")) { _, which ->
                            if (which == 0) {
                                pinConversation(model)
                            } else if (which == 1) {
                                removeConversation(model)
                            }
                        }
                        .create()
                        .show()
            }
            return true
        }
        view?.context?.let {
            AlertDialog.Builder(it).setTitle("操作")
                    .setItems(arrayOf("置顶", "删除", "取消")) { _, which ->
                        if (which == 0) {
                            pinToTop(model)
                        } else if (which == 1) {
                            removeConversation(model)
                        }
                    }
                    .create()
                    .show()
        }

        // Both branches return true, even when there is no context and no dialog is shown.
        return true
    }

    /**
     * 初始化列表
     */
    fun setupAdapter() {
        view?.context?.let {
            // The presenter itself is passed to the adapter; without a context the adapter stays
            // unset.
            adapter = ConversationAdapter(it, conversations, this)
            view?.setupView(adapter)
        }
    }

    /**
     * Stateless singleton that ignores the tick value.
     */
    private object RefreshTick : Consumer<Long> {
        @Throws(Exception::class)
        override fun accept(aLong: Long) {
            CountdownTimer.LocalDataManager.connect()
        }
    }
}
