/*
 * Runs a relationship-scoped search covering friends, followees, followers and chat rooms, and
 * routes taps on its results. loadInitialSearch binds the adapter and searches the key from the
 * launching intent. searchRelationship fills the adapter when any of the four lists has entries,
 * otherwise it clears the adapter and shows the empty view, and in both cases it then sends an
 * analytics event. The remaining methods open detail result screens, a chat room or a profile from
 * the current view.
 */
package app.search.presenter

import android.content.Intent
import android.text.TextUtils
import app.imageurl.BasePresenter
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.profile.ProfileAccessTracker
import app.rx.SchedulerProvider
import app.search.friend.adapter.SearchRelationAdapter
import app.service.ServiceRegistry
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.model.data.im.ChatRoomInfo
import me.zennerel.model.data.search.SearchRelationshipResult
import me.zennerel.model.data.search.SearchScope
import me.zennerel.model.exception.PwError
import me.zennerel.user.search.activity.SearchBuddyResultActivity
import me.zennerel.user.search.activity.SearchClusterResultActivity
import me.zennerel.user.search.activity.SearchRelationActivity
import org.json.JSONObject

class RelationSearchPresenter(activity: SearchRelationActivity) : BasePresenter<SearchRelationActivity>(activity) {
    val adapter: SearchRelationAdapter

    init {
        // Without a view, the adapter cannot be built, so construction is reported and fails with
        // NullPointerException.
        adapter = SearchRelationAdapter(view ?: run {
            reportMissingView()
            throw NullPointerException()
        }, this)
    }

    /**
     * Opens the chat-room result screen with the key under "search_content".
     */
    fun openClusterResult(searchContent: String) {
        view?.let {
            val intent = Intent(it, SearchClusterResultActivity::class.java)
            intent.putExtra("search_content", searchContent)
            it.startActivity(intent)
        }
    }

    fun loadInitialSearch() {
        view?.setUpView(adapter)
        // A missing "searchContent" extra becomes an empty string, which shows the empty view
        // without sending a request.
        val key = view?.intent?.getStringExtra("searchContent") ?: ""
        if (!TextUtils.isEmpty(key)) {
            searchRelationship(key)
        } else {
            view?.showEmptyView()
        }
    }

    /**
     * No start offset is sent, so each call asks for a single result set.
     */
    fun searchRelationship(key: String) {
        val params = mutableMapOf<String, Any>()
        params["key"] = key
        params["q"] = SearchScope.RELATIONSHIP.value
        ApiManager.apiService.searchRelationships(params)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<SearchRelationshipResult>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(value: SearchRelationshipResult) {
                        val friends = value.friend?.friends?.size ?: 0
                        val followees = value.followee?.followees?.size ?: 0
                        val followers = value.follower?.followers?.size ?: 0
                        val chatrooms = value.chatroom?.chatrooms?.size ?: 0
                        // Any non-zero count shows the results. For example, 0 friends and 2 chat
                        // rooms still fill the adapter.
                        if (friends > 0 || followees > 0 || followers > 0 || chatrooms > 0) {
                            view?.hideEmptyView()
                            // The key is set before setData, so the adapter has it when it
                            // receives the new data.
                            adapter.searchContent = key
                            adapter.setData(value)

                        } else {
                            adapter.clearData()
                            view?.showEmptyView()
                        }
                        val analytics = JSONObject()
                        analytics.put("key_word", key)
                        // has_result reads the adapter after it is filled or cleared, so it
                        // reflects the rows the adapter now holds.
                        analytics.put("has_result", adapter.itemCount > 0)
                        analytics.put("limitation", "relation")
                        SensorsDataAPI.sharedInstance(view).track("search", analytics)
                    }

                    override fun onError(error: PwError) {
                        // On error, results already shown stay visible; the empty view appears
                        // only if the adapter has no items.
                        if (adapter.itemCount == 0) {
                            view?.showEmptyView()
                        }
                    }
                })
    }

    /**
     * Opens the tapped user's profile, tagging the source as "search_result" with its position.
     */
    fun trackResultClick(userId: Int, position: Int) {
        view?.let {
            ProfileAccessTracker.withActivity(it).apply {
                setTuid(userId)
                setGreetingSource("搜索")
                setFrom("search_result")
                setPosition(position)
            }.launch()
        }
    }

    fun openChatRoom(info: ChatRoomInfo?) {
        // A null chat room is ignored; the chat opens with FLAG_ACTIVITY_CLEAR_TOP only when an IM
        // service is registered.
        info ?: return
        view?.let {
            ServiceRegistry.imService?.openChatWithTag(it, info, Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
    }

    /**
     * Opens the detailed result screen for one relationship type, passing the type and key as
     * extras.
     */
    fun openBuddyResult(searchType: Int, searchContent: String) {
        view?.let {
            val intent = Intent(it, SearchBuddyResultActivity::class.java)
            intent.putExtra("search_type", searchType)
            intent.putExtra("search_content", searchContent)
            it.startActivity(intent)
        }
    }
}
