/*
 * Runs a paged relationship search for one scope (friends, followees or followers) and shows the
 * results in a SearchBuddyAdapter. initialize reads the scope and keyword from the activity
 * intent, builds the adapter, attaches it to the view and starts the first search with refresh set
 * to true. search builds the request parameters and dispatches to one of three loaders. Each
 * loader adds its subscription to disposables(), passes the page to appendResults and sends a
 * search analytics event. The offset field carries the paging cursor from one response to the next
 * request, and tapping a row opens a profile through setupToolbar.
 */
package app.search.presenter

import app.imageurl.BasePresenter
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.network.NetworkUtils
import app.profile.ProfileAccessTracker
import app.rx.SchedulerProvider
import app.search.friend.adapter.SearchBuddyAdapter
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.model.data.search.SearchRelationshipResult
import me.zennerel.model.data.search.SearchScope
import me.zennerel.model.data.search.SearchUserModel
import me.zennerel.model.exception.PwError
import me.zennerel.user.search.activity.SearchBuddyResultActivity
import org.json.JSONObject

class SearchBuddyResultPresenter(activity: SearchBuddyResultActivity) : BasePresenter<SearchBuddyResultActivity>(activity) {
    var adapter: SearchBuddyAdapter? = null
    /**
     * Scope selector: 0 means friends, 1 followees and 2 followers in both search and
     * setupToolbar; it is read from the intent only once, in initialize.
     */
    private var searchType: Int = 0
    var mSearchContent = ""
    /**
     * Paging cursor sent as "start": search resets it to 0 on refresh, and appendResults replaces
     * it with the server's end value after each non-empty page.
     */
    private var offset = 0

    /**
     * Must run before any other search call, because it creates the adapter that appendResults
     * fills. If the view is gone it calls onViewMissing and then throws NullPointerException.
     */
    fun initialize() {
        val activity = view ?: run {
            onViewMissing()
            throw NullPointerException()
        }
        val intent = activity.intent

        searchType = intent.getIntExtra("search_type", 0)
        mSearchContent = intent.getStringExtra("search_content") ?: ""
        val adapterView = view ?: run {
            onViewMissing()
            throw NullPointerException()
        }
        // The adapter callback passes the tapped user's tuid and row position to setupToolbar,
        // which opens that profile.
        adapter = SearchBuddyAdapter(adapterView, searchType) { tuid, position ->
            setupToolbar(tuid, position)
        }

        view?.setUpView(adapter)

        search(mSearchContent, true)
    }

    fun search(keyword: String, refresh: Boolean) {
        // The offline shortcut applies only to a refresh of an empty list, and a null adapter
        // counts as empty. A load-more call, or a refresh while rows are shown, still goes to the
        // network.
        if (!NetworkUtils.isNetworkConnected(view) && refresh && (adapter?.itemCount ?: 0) == 0) {
            view?.showEmptyResultView()
            return
        }
        if (refresh) {
            offset = 0
        }
        // Example: a refresh for "abc" in scope 1 sends start=0, key="abc" and q=FOLLOWEE.value.
        val param = HashMap<String, Any>()
        param["start"] = offset
        param["key"] = keyword
        mSearchContent = keyword
        // A searchType outside 0 to 2 sends no request and leaves the view unchanged.
        when (searchType) {
            0 -> {
                param["q"] = SearchScope.FRIENDS.value
                loadFriends(param, refresh)
            }
            1 -> {
                param["q"] = SearchScope.FOLLOWEE.value
                loadFollowees(param, refresh)
            }
            2 -> {
                param["q"] = SearchScope.FOLLOWER.value
                loadFollowers(param, refresh)
            }
        }
    }

    fun loadFollowees(param: HashMap<String, Any>, refresh: Boolean) {
        ApiManager.getApiService()
                .searchRelationships(param)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<SearchRelationshipResult>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables().add(d)
                    }

                    override fun onSuccess(data: SearchRelationshipResult) {
                        // Unlike the other two loaders, this one sends the analytics event only
                        // when the followee block is present.
                        data.followee?.let {
                            appendResults(it.followees, it.hasMore, it.end, refresh)
                            trackSearch(param["key"], !it.followees.isNullOrEmpty(), "like")
                        }
                    }

                    override fun onError(error: PwError) {
                        // Errors are shown only on refresh. A failed load-more leaves both the
                        // list and offset as they were.
                        if (refresh) {
                            view?.showEmptyResultView()
                        }
                    }
                })
    }

    fun loadFollowers(param: HashMap<String, Any>, refresh: Boolean) {
        ApiManager.getApiService().searchRelationships(param)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<SearchRelationshipResult>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables().add(d)
                    }

                    override fun onSuccess(result: SearchRelationshipResult) {
                        result.follower?.let {
                            appendResults(it.followers, it.hasMore, it.end, refresh)
                        }
                        // The event is sent even when the follower block is null, with has_result
                        // false.
                        val results = result.follower?.followers
                        trackSearch(param["key"], !results.isNullOrEmpty(), "liked")
                    }

                    override fun onError(error: PwError) {
                        if (refresh) {
                            view?.showEmptyResultView()
                        }
                    }
                })
    }

    fun loadFriends(param: HashMap<String, Any>, refresh: Boolean) {
        ApiManager.getApiService().searchRelationships(param)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<SearchRelationshipResult>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables().add(d)
                    }

                    override fun onSuccess(values: SearchRelationshipResult) {
                        values.friend?.let {
                            appendResults(it.friends, it.hasMore, it.end, refresh)
                        }
                        // As with followers, tracking runs whether or not the friend block exists.
                        val resultList = values.friend?.friends
                        trackSearch(param["key"], !resultList.isNullOrEmpty(), "friend")
                    }

                    override fun onError(error: PwError) {
                        if (refresh) {
                            view?.showEmptyResultView()
                        }
                    }
                })
    }

    /**
     * Shared by all three loaders. A refresh wipes the adapter and stamps it with mSearchContent,
     * which is the keyword of the latest search call. Later pages are appended to the existing
     * rows.
     */
    private fun appendResults(results: List<SearchUserModel>?, hasMore: Boolean, end: Int, refresh: Boolean) {
        adapter?.let {
            if (refresh) {
                it.clearData()
                it.searchContent = mSearchContent
            }
            // An empty refresh returns before offset is set, so offset stays at 0.
            if (refresh && results?.size ?: 0 == 0) {
                view?.showEmptyResultView()
                return
            }
            view?.showContentView()
            // Example: a page with end=20 sets offset to 20, so the next load-more sends start=20.
            offset = end
            it.addItems(results)
            it.hasMore = hasMore
            // When there are no more pages, the last row is redrawn so it can pick up
            // hasMore=false.
            if (!hasMore) {
                it.notifyItemChanged(it.itemCount - 1)
            }
        }
    }

    fun setupToolbar(tuid: Int, position: Int) {
        view?.let {
            // The "from" label sent with the profile launch depends on scope. An unknown scope
            // sends an empty label.
            val limitation = when (searchType) {
                0 -> "contact_request"
                1 -> "like_list"
                2 -> "liked_list"
                else -> ""
            }
            val tracker = ProfileAccessTracker.withActivity(it)
            tracker.setTuid(tuid)
            tracker.setGreetingSource("\u641c\u7d22")
            tracker.setFrom(limitation)
            tracker.setPosition(position)
            tracker.launch()
        }
    }

    /** 神策搜索埋点  */
    private fun trackSearch(keyWord: Any?, hasResult: Boolean, limitation: String) {
        val properties = JSONObject()
        // keyWord is param["key"], which search always fills with the keyword string.
        properties.put("key_word", keyWord)
        properties.put("has_result", hasResult)
        properties.put("limitation", limitation)

        SensorsDataAPI.sharedInstance(view).track("search", properties)
    }
}
