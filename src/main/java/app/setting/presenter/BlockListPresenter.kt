/*
 * Loads the blocked-user list in pages and unblocks single users. Construction makes the adapter,
 * hands it to the activity and shows loading. loadBlockList sends the cursor and offset, and
 * updateList moves both forward from each response and appends its users; a refresh resets them.
 * Each request's disposable goes into the shared subscription through getRequestHandle.
 */
package app.setting.presenter

import app.setting.adapter.BlockUserAdapter
import app.imageurl.BasePresenter
import app.util.orDefault
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.profile.ProfileAccessTracker
import app.rx.SchedulerProvider
import me.obvenia.obvenia.setting.activity.BlockListActivity
import me.zennerel.model.data.user.BlockUser
import me.zennerel.model.data.user.BlockUserList
import org.json.JSONObject
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

class BlockListPresenter(private val blockListActivity: BlockListActivity) : BasePresenter<BlockListActivity>(blockListActivity) {
    /**
     * Cursor taken from a page's first user; it stays null until a non-empty page arrives, and is
     * left out of the request while null.
     */
    private var next: String? = null
    private var start: Int = 0
    private val adapter = BlockUserAdapter(blockListActivity, this)
    /**
     * adapter is declared above this block, so it is already built when setUpView gets it.
     */
    init {
        activity?.setUpView(adapter)
        activity?.showLoading()
    }

    /**
     * The row is removed and the toast shown only once the server delete reaches onNext.
     */
    fun unblockUser(model: BlockUser, position: Int) {
        ApiManager.getApiService()
                .deleteBlock(model.userId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        getRequestHandle(this@BlockListPresenter).add(d)
                    }

                    override fun onNext(t: JSONObject) {
                        adapter.removeItem(position)
                        activity?.showToast("解除黑名单成功")
                    }
                })
    }

    fun getAdapter() : BlockUserAdapter {
        return adapter
    }

    fun showUserDialog(model: BlockUser) {
        ProfileAccessTracker.withActivity(blockListActivity).apply {
            setTuid(model.userId)
            launch()
        }
    }

    fun showItemMenu(model: BlockUser, i: Int) {
        activity?.showBlockMenu(model, i)
    }

    /**
     * Example: a refresh resets the request to {start: 0}; a reply with end 20 whose first user
     * has blockedTime 1234 makes the next request {next: "1234", start: 20}.
     */
    fun loadBlockList(refresh: Boolean) {
        if (refresh) {
            next = null
            start = 0
        }

        val map : MutableMap<String, Any> = HashMap<String, Any>().apply {
            if (next != null) {
                put("next", next!!)
            }
            put("start", start)
        }

        ApiManager.getApiService()
                .getBlockList(map)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : Observer<BlockUserList> {
                    override fun onSubscribe(d: Disposable) {
                        getRequestHandle(this@BlockListPresenter).add(d)
                    }

                    override fun onNext(model: BlockUserList) {
                        activity?.hideLoading()
                        // Old rows are cleared only when the refresh succeeds, so they stay on
                        // screen if it fails.
                        if (refresh) {
                            adapter.clearItems()
                        }

                        applyBlockList(this@BlockListPresenter, model)
                    }

                    // A failure only hides loading, and next and start keep the values this
                    // request used.
                    override fun onError(e: Throwable) {
                        activity?.hideLoading()
                    }

                    override fun onComplete() {}
                })
    }

    companion object {

        /**
         * Lets the anonymous observers add their disposables to the presenter's subscription.
         */
        fun getRequestHandle(presenter: BlockListPresenter): CompositeDisposable {
            return presenter.subscription
        }

        private fun applyBlockList(presenter: BlockListPresenter, model: BlockUserList) {
            presenter.updateList(model)
        }
    }

    /**
     * A null or empty users list leaves next and start as they were, but hasMore is still applied.
     */
    fun updateList(model: BlockUserList) {
        var blockTime : String? = null
        if (!model.users.isNullOrEmpty()) {
            // Paging cursor for the next request
            blockTime = model.users?.firstOrNull()?.blockedTime?.toString()
            next = blockTime.orDefault()
            start = model.end
            adapter.addItems(model.users)
        }
        adapter.isLoadingMore = model.hasMore
        if (!model.hasMore) {
            // Once hasMore is false, the last adapter position is redrawn so it reflects the
            // cleared isLoadingMore.
            adapter.notifyItemChanged(adapter.itemCount - 1)
        }
    }
}
