/*
 * Runs a paged user search for the search screen and feeds the results to a list adapter. A call
 * to searchUsers sends the key with the current offset. On success, onUserResult updates the
 * adapter's paging state and either resets the list for a new search or appends a later page. When
 * a new search's first page is cut to three rows, the full list is kept in users for
 * showFirstPage, and every id is kept in shownUserIds so later pages skip those users. Each
 * successful response also sends a "search" analytics event.
 */
package app.search.presenter

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat
import app.call.common.AppState
import app.imageurl.BasePresenter
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.profile.ProfileAccessTracker
import app.resources.ColorIds
import app.rx.SchedulerProvider
import app.search.friend.adapter.SearchFriendAdapter2
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.model.data.search.SearchAllUserResult
import me.zennerel.model.data.search.SearchRelationshipResult
import me.zennerel.model.data.search.SearchScope
import me.zennerel.model.data.search.SearchUserModel
import me.zennerel.user.search.activity.SearchFriendActivity
import org.json.JSONObject

class FriendSearchPresenter(activity: SearchFriendActivity) : BasePresenter<SearchFriendActivity>(activity) {
    private val adapter: SearchFriendAdapter2
    private val users: MutableList<SearchUserModel> = mutableListOf()
    /**
     * Ids from the first page of a truncated new search, all of them and not only the three shown;
     * later pages drop users whose id is in this list.
     */
    private val shownUserIds: MutableList<Int> = mutableListOf()
    /**
     * Value sent as "start"; it is reset to 0 by a new search and replaced by result.end after
     * each non-null result.
     */
    private var offset: Int = 0
    /**
     * Key of the last new search; loadMore does nothing while this is null.
     */
    var searchContent: String? = null

    init {
        // The adapter needs the view, so a missing view is reported and construction fails with
        // NullPointerException.
        adapter = SearchFriendAdapter2(view ?: run {
            reportMissingView()
            throw NullPointerException()
        }, this) { user, position ->
            ProfileAccessTracker.withActivity(activity).apply {
                setTuid(user.userId)
                setGreetingSource("搜索")
                setFrom("search")
                setPosition(position)
            }.launch()
        }
    }

    /**
     * Styles the first case-insensitive match of keyword. For example, keyword "ab" in "xAbc"
     * gives start 1 and end 3, so "Ab" is colored. A null, empty or unmatched keyword returns the
     * text unstyled.
     */
    fun highlightSearchText(keyword: String?, sourceContent: String): SpannableString {
        val content = SpannableString(sourceContent)
        if (keyword.isNullOrEmpty()) {
            return content
        }
        val startIndex = sourceContent.indexOf(keyword!!, 0, true)
        if (startIndex < 0) {
            return content
        }
        val endIndex = if (startIndex + keyword.length >= sourceContent.length)
            sourceContent.length else keyword.length + startIndex
        content.setSpan(ForegroundColorSpan(ContextCompat.getColor(AppState.context, ColorIds.user_search_foreground_color))
                , startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        return content
    }

    /**
     * Same matching as highlightSearchText, but a null source is treated as empty text and
     * returned without a span.
     */
    fun highlightKeyword(keyword: String?, sourceContent: String?): SpannableString {
        val content = SpannableString(sourceContent ?: "")
        if (keyword.isNullOrEmpty()) {
            return content
        }
        if (sourceContent.isNullOrEmpty()) {
            return content
        }
        val startIndex = sourceContent?.indexOf(keyword!!, 0, true) ?: -1
        if (startIndex < 0) {
            return content
        }
        val endIndex = if (startIndex + keyword.length >= sourceContent?.length ?: 0)
            (sourceContent?.length ?: 0) else keyword.length + startIndex
        content.setSpan(ForegroundColorSpan(ContextCompat.getColor(AppState.context, ColorIds.user_search_foreground_color))
                , startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        return content
    }

    /**
     * Uses need = false, so the offset from the last response and the rows already shown are kept.
     */
    fun loadMore() {
        searchContent?.let {
            searchUsers(false, it)
        }
    }

    fun bindView() {
        view?.setUpView(adapter)
    }

    /**
     * Shows the whole stored list, which after a truncated first page holds more users than the
     * three displayed.
     */
    fun showFirstPage() {
        adapter.setFirstList(users)
    }

    /**
     * A need of true marks a new search: paging restarts at 0 and the key is saved for loadMore
     * before the request goes out.
     */
    fun searchUsers(need: Boolean, key: String) {
        if (need) {
            offset = 0
            searchContent = key
        }
        val params = mutableMapOf<String, Any>()
        params["start"] = offset
        params["key"] = key
        params["q"] = SearchScope.USER.value
        ApiManager.apiService.searchRelationships(params)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<SearchRelationshipResult>() {
                    override fun onSuccess(searchModel: SearchRelationshipResult) {
                        onUserResult(need, searchModel.user)
                        val analytics = JSONObject()
                        analytics.put("key_word", key)
                        // has_result is true only when the response's user list is non-empty.
                        analytics.put("has_result", (searchModel.user?.users?.size ?: 0) > 0)
                        analytics.put("limitation", "global")
                        SensorsDataAPI.sharedInstance(view).track("search", analytics)
                    }

                    override fun onSubscribe(d: Disposable) {
                        // The subscription is kept in the presenter's disposables so it is tied to
                        // the presenter's lifetime.
                        disposables.add(d)
                    }
                })
    }

    fun onUserResult(need: Boolean, result: SearchAllUserResult?) {
        // A null user section is ignored, leaving the offset, hasMore and the rows unchanged.
        result ?: return
        adapter.hasMore = result.hasMore
        offset = result.end
        if (need) {
            adapter.clearUsers()
            shownUserIds.clear()
            if (result.users.isNullOrEmpty()) {
                view?.showEmptyView()
            } else {
                // Example: 5 users are cut to the first three, with the flag false. 2 users and no
                // more pages are all shown, with the flag true.
                if (result.users?.size!! > 3 || result.hasMore) {
                    view?.hideEmptyView()
                    users.clear()
                    users.addAll(result.users!!)
                    // Only the first three users are shown until the full list is requested
                    val showUsers = mutableListOf<SearchUserModel>()
                    for (i in 0 until minOf(3, result.users!!.size)) {
                        showUsers.add(result.users!![i])
                    }
                    adapter.replaceUsers(showUsers, false)
                    result.users?.map {
                        shownUserIds.add(it.userId)
                    }
                } else {
                    adapter.replaceUsers(result.users!!, true)
                    view?.hideEmptyView()
                }
            }
        } else {
            view?.hideEmptyView()
            val list = mutableListOf<SearchUserModel>()
            // Later pages append only users not already recorded from the first page.
            result.users?.filterTo(list) { !shownUserIds.contains(it.userId) }
            adapter.appendUsers(list)
        }
    }
}
