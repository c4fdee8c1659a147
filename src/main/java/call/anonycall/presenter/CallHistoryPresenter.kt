/*
 * Presenter for a call-history screen. It builds the list adapter, whose item callback routes taps
 * to following, reporting, a toast or a profile launch, and passes that adapter to the view when
 * constructed. loadHistory fetches records on the IO scheduler, delivers them on the main thread
 * and replaces the adapter contents; loadSelfUser caches the current user, whose id and name are
 * later used for IM and relationship events. A follow request reports its result through toasts,
 * analytics and an RxBus event, then reloads the list. Reporting opens SpamActivity with request
 * code 1, and onActivityResult reloads the list when that screen returns OK with data.
 */
package call.anonycall.presenter

import android.app.Activity
import android.content.Intent
import app.call.common.AppState
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.im.ImManager
import app.imageurl.BasePresenter
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.observer.ResultObserver
import app.net.sign.RequestParams
import app.profile.ProfileAccessTracker
import call.nav.history.CallHistoryAdapter
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.call.activity.CallHistoryActivity
import me.zennerel.common.activity.SpamActivity
import me.zennerel.model.data.call.AnonycallHistory
import me.zennerel.model.data.call.AnonycallHistoryList
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.data.user.RelationshipResult
import me.zennerel.model.data.user.UserRelationship
import me.zennerel.model.event.RelationshipEvent
import me.zennerel.model.exception.PwError
import org.json.JSONObject

class CallHistoryPresenter(private val activity: CallHistoryActivity) : BasePresenter<CallHistoryActivity>(activity) {
    /**
     * The adapter is built in the field initializer, which runs before init, so setUpView already
     * receives it. The position from the callback is used only for analytics, as
     * position_order_num.
     */
    val adapter = CallHistoryAdapter(activity) { chatRecord: AnonycallHistory, action: Int, position: Int ->
        // 0: like, 1: report, 2: not revealed yet, 3: open profile
        when (action) {
            0 -> checkRelationship(chatRecord, position)
            1 -> reportSpam(chatRecord)
            2 -> view?.showToast("对方未亮相，不可喜欢")
            3 -> startChat(chatRecord)
        }
    }
    /**
     * Stays null until the fetchSelfUser callback fires; until then follow events use user id 0
     * and a null name.
     */
    var selfUser: PWUser? = null

    init {
        view?.setUpView(adapter)
    }

    /**
     * Both outcomes stop the refresh indicator. On success the adapter is cleared before adding,
     * so the list is replaced rather than appended, and isLoadingMore is reset for the next page.
     */
    fun loadHistory() {
        ApiManager.apiService.getCallRecords()
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<AnonycallHistoryList>() {
                    override fun onError(error: PwError) {
                        view?.stopRefreshing()
                        view?.showToast("加载失败，请稍后重试")
                    }

                    override fun onSubscribe(d: Disposable) {
                        // Adding the subscription to compositeDisposable lets the presenter
                        // dispose of a request that is still running.
                        compositeDisposable.add(d)
                    }

                    override fun onSuccess(list: AnonycallHistoryList) {
                        view?.stopRefreshing()
                        view?.showRecordTip()
                        view?.setRecordTip(list.tips)
                        // A null list and an empty list both lead to the empty view, and neither
                        // touches the adapter items.
                        if (!list.users.isNullOrEmpty()) {
                            view?.hideEmptyView()
                            adapter.clearItems()
                            adapter.addItems(list.users)
                            adapter.isLoadingMore = false
                        } else {
                            view?.showEmptyView()
                        }
                    }
                })
    }

    fun loadSelfUser() {
        // startRefreshing runs as soon as fetchSelfUser returns, and selfUser is set whenever its
        // callback fires.
        fetchSelfUser { selfUser = it }
        view?.startRefreshing()
    }

    /**
     * Opens the profile through the tracker with a fixed position of 1 and origin "callHistory",
     * not the row position.
     */
    fun startChat(anonycallHistory: AnonycallHistory) {
        val userId = anonycallHistory.userId
        val tracker = ProfileAccessTracker.withActivity(activity)
        tracker.setTuid(userId)
        tracker.setPosition(1)
        tracker.setOrigin("callHistory")
        tracker.launch()
    }

    /**
     * Follows the record's user, with a signed request body that carries a source field.
     */
    private fun checkRelationship(history: AnonycallHistory, position: Int) {
        val params = RequestParams.create()
        params.put("source", "匹配")
        val body = params.buildBody()
        ApiManager.apiService.followUser(history.userId, body)
                .compose<RelationshipResult>(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<RelationshipResult>() {
                    override fun onError(error: PwError) {
                        // On failure the list is only redrawn, with no toast and no reload.
                        adapter.notifyDataSetChanged()
                    }

                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onSuccess(value: RelationshipResult) {
                        // FRIEND registers the friend with ImManager and tracks dealHelloRequest,
                        // while FOLLOWEE tracks sayHello. Any other relationship value gets
                        // neither, but still gets the event and the reload below.
                        if (value.relationship == UserRelationship.FRIEND.value) {
                            view?.showToast("对方也喜欢过你，你俩可以私聊了")
                            ImManager.onFriendAdded(history.userId, selfUser?.userId?:0, selfUser?.name)
                            trackDealHelloRequest(history.userId, position)
                        } else if (value.relationship == UserRelationship.FOLLOWEE.value) {
                            view?.showToast("相互喜欢即可成为好友")
                            trackSayHello(history.userId, position)
                        }
                        // Posted after every successful response, with the relationship value
                        // passed through unchanged.
                        val event = RelationshipEvent()
                        event.userId = selfUser?.userId?:0
                        event.friendId = history.userId
                        event.relationship = value.relationship
                        RxBus.getDefault().post(event)
                        // Reloads so that the rows show the new relationship.
                        loadHistory()
                    }
                })
    }

    /**
     * Sends sayHello analytics. Only clickee_id and position_order_num vary; every greeting and
     * recognition field is fixed.
     */
    private fun trackSayHello(clickeeId: Int, positionOrderNum: Int) {
        val sbObject = JSONObject()
        sbObject.put("clickee_id", clickeeId)
        sbObject.put("source", "wildcall_record")
        sbObject.put("position_order_num", positionOrderNum)
        sbObject.put("greeting_type", "62b")
        sbObject.put("greeting_text", "")
        sbObject.put("is_default_greeting", false)
        sbObject.put("greeting_duration", 0)
        sbObject.put("has_recognition", false)
        sbObject.put("recognition_type", "")
        sbObject.put("recognition_text", "")

        SensorsDataAPI.sharedInstance(AppState.getContext()).track("sayHello", sbObject)
    }

    private fun trackDealHelloRequest(clickeeId: Int, positionOrderNum: Int) {
        val sbObj = JSONObject()
        sbObj.put("clickee_id", clickeeId)
        sbObj.put("source", "wildcall_record")
        sbObj.put("position_order_num", positionOrderNum)
        sbObj.put("operation", "like")

        SensorsDataAPI.sharedInstance(AppState.getContext()).track("dealHelloRequest", sbObj)
    }

    /**
     * Request code 1 must match the check in onActivityResult. The user id is sent as a string.
     */
    private fun reportSpam(history: AnonycallHistory) {
        val intent = Intent(view, SpamActivity::class.java)
        intent.putExtra("from", 4)
        intent.putExtra("spamId", history.userId.toString())
        view?.startActivityForResult(intent, 1)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // All three conditions must hold. A cancelled result, or OK without data, leaves the list
        // as it is.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            loadHistory()
        }
    }
}
