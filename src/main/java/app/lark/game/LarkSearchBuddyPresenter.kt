/*
 * Drives a buddy-search screen for a team. setUp stores the team id and builds a SearchUserAdapter
 * whose click callback sends a team invite. searchFriends queries the friends scope of the
 * relationship search, paging with the start cursor the server returns. Each response fills or
 * extends the adapter, switches the view between content and empty states, and reports a search
 * analytics event. Every request subscription is added to disposables, and onDestroy also disposes
 * the adapter; setUp must run first, since searches and invites both rely on the adapter and
 * teamId it sets.
 */
package app.lark.game

import app.imageurl.BasePresenter
import app.lark.adapter.SearchUserAdapter
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.observer.ResultObserver
import app.net.sign.RequestParams
import app.rx.SchedulerProvider
import app.network.NetworkUtils
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.larkmodule.activity.LarkSearchBuddyActivity
import me.zennerel.model.data.search.SearchRelationshipResult
import me.zennerel.model.data.search.SearchScope
import me.zennerel.model.exception.PwError
import org.json.JSONObject

class LarkSearchBuddyPresenter(activity: LarkSearchBuddyActivity) : BasePresenter<LarkSearchBuddyActivity>(activity) {

    /**
     * Paging cursor sent as start; it is reset to 0 on reload and replaced by the end value of
     * each response, so the next non-reload call continues from there.
     */
    private var start: Int = 0
    private var adapter: SearchUserAdapter? = null
    private var teamId: String? = null
    var keyWord: String = ""

    override fun onDestroy() {
        super.onDestroy()
        adapter?.dispose()
    }

    /**
     * Posts an invite for the given user id to the team stored by setUp; before setUp runs, teamId
     * is null and no request is made.
     */
    fun sendInvite(user: Int) {
        val params = RequestParams.create()
        params.put("userId", user)
        teamId?.run {
            ApiManager.apiService.postLarkTeamInvite(this, params.buildBody())
                    .compose(SchedulerProvider.ioToMain())
                    .subscribe(object : ApiCallback<JSONObject>() {
                        override fun onSubscribe(d: Disposable) {
                            disposables.add(d)
                        }

                        override fun onNext(t: JSONObject) {
                            view?.showToast("已发出邀请")
                        }

                        override fun errorMessage(): String {
                            return "邀请失败"
                        }
                    })
        }
    }

    fun setUp(teamId: String) {
        this.teamId = teamId
        view?.run {
            // Each adapter click passes the user id straight to sendInvite.
            adapter = SearchUserAdapter(this) { user ->
                sendInvite(user)
            }
            adapter?.let { setUpRecycler(it) }

        }
    }

    /**
     * With reload true the results replace the list and paging restarts from 0; with reload false
     * they are appended from the current cursor.
     */
    fun searchFriends(input: String, reload: Boolean) {
        // An offline reload with an empty list shows the empty state and skips the request; an
        // offline reload with rows, or any non-reload call, still sends it.
        if (!NetworkUtils.isConnected(view) && reload) {
            if ((adapter?.itemCount ?: 0) == 0) {
                view?.showEmpty()
                return
            }
        }
        start = if (reload) 0 else start
        val params = HashMap<String, Any>()
        params["start"] = start
        params["key"] = input
        params["q"] = SearchScope.FRIENDS.value
        keyWord = input
        ApiManager.apiService.searchRelationships(params)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<SearchRelationshipResult>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(values: SearchRelationshipResult) {
                        // The do/while(true) with break makes a single pass, so a null friend
                        // section skips straight to tracking.
                        do {
                            values.friend ?: break
                            start = values.friend!!.end
                            adapter?.loadFinished = values.friend!!.hasMore
                            adapter?.searchContent = input
                            if (reload) {
                                adapter?.setData(values.friend!!.friends)
                            } else {
                                adapter?.appendUsers(values.friend!!.friends)
                            }
                            // Example: a reload returning 0 friends shows the empty state, while
                            // an appended page returning 0 still shows content because earlier
                            // rows remain.
                            if (!reload || values.friend?.friends?.size ?: 0 != 0) {
                                view?.showContent()
                            } else {
                                view?.showEmpty()
                            }
                            break
                        } while (true)

                        // Tracking runs on every successful response, including one with no friend
                        // section, where has_result is false.
                        val json = JSONObject()
                        json.put("key_word", params.get("key"))
                        val hasResult = (values.friend?.friends?.size ?: 0) > 0
                        json.put("has_result", hasResult)
                        json.put("limitation", "friend")
                        json.put("source", "friend")

                        SensorsDataAPI.sharedInstance(view).track("search", json)
                    }

                    // A failed reload shows the empty state; a failed page load leaves the list as
                    // it is.
                    override fun onError(error: PwError) {
                        if (reload) {
                            view?.showEmpty()
                        }
                    }
                })
    }
}
