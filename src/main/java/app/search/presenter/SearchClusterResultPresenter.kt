/*
 * Runs a paged server search for chat rooms with the keyword given to SearchClusterResultActivity,
 * and shows the results in a SearchClusterAdapter. initialize reads the keyword, builds the
 * adapter and starts the first search with refresh set to true. Each search subscribes through
 * disposables(), passes the returned page to appendResults and sends a "group" search analytics
 * event. The offset field links one page's end value to the next request's start.
 */
package app.search.presenter

import android.content.Intent
import app.imageurl.BasePresenter
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.network.NetworkUtils
import app.rx.SchedulerProvider
import app.search.friend.adapter.SearchClusterAdapter
import app.service.ServiceRegistry
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.model.data.im.ChatRoomInfo
import me.zennerel.model.data.search.SearchChatRoomResult
import me.zennerel.model.data.search.SearchRelationshipResult
import me.zennerel.model.data.search.SearchScope
import me.zennerel.model.exception.PwError
import me.zennerel.user.search.activity.SearchClusterResultActivity
import org.json.JSONObject

class SearchClusterResultPresenter(activity: SearchClusterResultActivity) : BasePresenter<SearchClusterResultActivity>(activity) {

    var adapter: SearchClusterAdapter? = null
    var mSearchContent = ""
    /**
     * Paging cursor: reset to 0 on refresh, then set from the end value of each non-empty page.
     */
    private var offset = 0

    /**
     * Must run before search so that appendResults has an adapter to fill. A missing view triggers
     * onViewMissing and then a NullPointerException.
     */
    fun initialize() {
        val activity = view ?: run {
            onViewMissing()
            throw NullPointerException()
        }
        val intent = activity.intent

        mSearchContent = intent.getStringExtra("search_content") ?: ""
        val adapterView = view ?: run {
            onViewMissing()
            throw NullPointerException()
        }
        adapter = SearchClusterAdapter(adapterView) { openChatRoom(it) }

        view?.setUpView(adapter)

        search(mSearchContent, true)
    }

    fun search(keyword: String, refresh: Boolean) {
        view?.let { context ->
            if (!NetworkUtils.isNetworkConnected(context) && refresh && adapter?.itemCount == 0) {
                view?.showEmptyResultView()
                return@let
            }
            if (refresh) {
                offset = 0
            }
            // Example: a refresh for "abc" sends start=0, key="abc" and q=CHATROOM.value.
            val param = HashMap<String, Any>()
            param["start"] = offset
            param["key"] = keyword
            param["q"] = SearchScope.CHATROOM.value
            mSearchContent = keyword
            ApiManager.getApiService()
                    .searchRelationships(param)
                    .compose(SchedulerProvider.ioToMain())
                    .subscribe(object : ApiCallback<SearchRelationshipResult>() {
                        override fun onSubscribe(d: Disposable) {
                            disposables().add(d)
                        }

                        override fun onSuccess(data: SearchRelationshipResult) {
                            // A response without a chatroom block changes nothing: no rows, no
                            // empty view and no event.
                            if (data.chatroom != null) {
                                appendResults(data.chatroom!!, refresh, keyword)
                                val property = JSONObject()
                                property.put("key_word", keyword)
                                // has_result is true only when at least one chat room came back. A
                                // null list counts as zero.
                                property.put("has_result", (data.chatroom!!.chatrooms?.size
                                        ?: 0) > 0)
                                property.put("limitation", "group")
                                SensorsDataAPI.sharedInstance(view).track("search", property)
                            }
                        }

                        override fun onError(error: PwError) {
                            // Errors are shown only on refresh. A failed load-more keeps the
                            // current rows and offset.
                            if (refresh) {
                                view?.showEmptyResultView()
                            }
                        }
                    })
        }
    }

    /**
     * searchContent is the keyword of this request, which the adapter receives on refresh.
     */
    private fun appendResults(values: SearchChatRoomResult, refresh: Boolean, searchContent: String) {
        adapter?.let {
            if (refresh) {
                it.clearData()
                it.searchContent = searchContent
            }
            // An empty refresh returns before offset is set, so the next request still starts at
            // 0.
            if (refresh && (values.chatrooms?.size ?: 0) == 0) {
                view?.showEmptyResultView()
                return
            }
            view?.showContentView()
            // Example: end=40 makes the next load-more send start=40.
            offset = values.end
            it.addItems(values.chatrooms)
            it.hasMore = values.hasMore
            if (!values.hasMore) {
                // When there are no more pages, the last row is redrawn so it can reflect
                // hasMore=false.
                it.notifyItemChanged(it.itemCount - 1)
            }
        }
    }

    private fun openChatRoom(model: ChatRoomInfo) {
        view?.let { ServiceRegistry.imService?.openChatWithTag(it, model, Intent.FLAG_ACTIVITY_CLEAR_TOP) }
    }
}
