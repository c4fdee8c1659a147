/*
 * Searches group chat rooms in the local ChatRoomCache while the user types, and shows the matches
 * in a SearchClusterAdapter. The adapter is created at construction, and initialize later attaches
 * it to the view and restores any keyword passed in the intent. Tapping a result opens that chat,
 * and openResultPage hands the keyword to SearchClusterResultActivity for a paged server search.
 */
package app.search.presenter

import android.content.Intent
import app.cache.user.ChatRoomCache
import app.imageurl.BasePresenter
import app.search.friend.adapter.SearchClusterAdapter
import app.service.ServiceRegistry
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Consumer
import me.zennerel.model.data.im.ChatRoomInfo
import me.zennerel.user.search.activity.SearchClusterActivity
import me.zennerel.user.search.activity.SearchClusterResultActivity

class SearchClusterPresenter(activity: SearchClusterActivity) : BasePresenter<SearchClusterActivity>(activity) {

    var mSearchContent = ""
    val adapter: SearchClusterAdapter

    /**
     * The adapter is built in init so that it can be a non-null val. Construction fails with
     * NullPointerException if the view is already missing.
     */
    init {
        val clusterActivity = view ?: run {
            onViewMissing()
            throw NullPointerException()
        }
        adapter = SearchClusterAdapter(clusterActivity) { openChatRoom(it) }
    }

    fun initialize() {
        view?.let {
            it.setUpView(adapter)
            mSearchContent = it.intent.getStringExtra("search_content") ?: ""
            // Restores the passed keyword into the input, or shows the hint when none was passed.
            updateEditText(mSearchContent)
        }
    }

    fun updateEditText(text: String) {
        if (text.isEmpty()) {
            view?.setEditHint("\u7fa4\u7ec4")
        } else {
            view?.setEditText(text)
        }
    }

    /**
     * There is no paging. Each call replaces what the adapter shows with the cache's matches for
     * text.
     */
    fun search(text: String) {
        disposables().add(ChatRoomCache.searchChatRooms(text)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // A null or empty result shows the no-result view, yet the adapter is still
                    // updated with it.
                    if (it == null || it.size == 0) {
                        view?.showNoResultView()
                    } else {
                        view?.showContentView()
                    }
                    adapter.searchContent = text
                    adapter.addItems(it, true)
                }, ErrorPrinter.instance))
    }

    private fun openChatRoom(model: ChatRoomInfo) {
        // If imService is null, the tap does nothing.
        view?.let { ServiceRegistry.imService?.openChatWithTag(it, model, Intent.FLAG_ACTIVITY_CLEAR_TOP) }
    }

    fun openResultPage(text: String) {
        val intent = Intent(view, SearchClusterResultActivity::class.java)
        // Uses the "search_content" key, which SearchClusterResultPresenter.initialize reads.
        intent.putExtra("search_content", text)
        view?.startActivity(intent)
    }

    companion object {

        /**
         * A shared error handler that only prints the stack trace, so a failed cache query leaves
         * the view as it was.
         */
        class ErrorPrinter : Consumer<Throwable> {
            override fun accept(t: Throwable) {
                t.printStackTrace()
            }

            companion object {
                val instance = ErrorPrinter()
            }
        }
    }
}
