/*
 * Acts as a short-lived dispatcher that routes a "live_id" extra into a live room. It loads the
 * user session, then fetches the room's info through LiveInfoFetcher on an IO thread. It handles
 * the result on the main thread, either sending the user to LaunchActivity, showing a busy-call
 * toast, or entering the room, and then closes itself. The pending request is kept in a
 * CompositeSubscription and cancelled in onDestroy.
 */
package me.obvenia.obvenia.activity.kt

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import me.obvenia.obvenia.ObveniaApp
import me.obvenia.obvenia.config.AppConfig
import me.obvenia.obvenia.model.agora.CallType
import me.obvenia.obvenia.model.live.LiveInfoModel
import me.obvenia.obvenia.service.api.ApiClient
import me.obvenia.obvenia.util.BackgroundUploader
import me.obvenia.obvenia.util.live.LiveRoomLauncher
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import rx.Single
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

class DispatchLiveActivity : BaseActivity() {

    private val subscriptions = CompositeSubscription()

    /**
     * A flatMap step that turns the loaded session pair into a live-info request for the live id
     * captured at construction.
     */
    private class LiveInfoFetcher(private val liveId: String) : Func1<Array<String>, Single<LiveInfoModel>> {

        override fun call(o: Array<String>): Single<LiveInfoModel> {
            return fetchLiveInfo(o)
        }

        fun fetchLiveInfo(arr: Array<String>): Single<LiveInfoModel> {

            // Expects at least two elements, with the uid at index 0 and the session data at index
            // 1. A shorter array throws here.
            val uid = arr[0]
            val sessionData = arr[1]

            if (!AppConfig.isRelease()) {
                val msg = "uid : $uid"
                // For a short message like this one, the loop runs once with i = 0 and logs the
                // whole string.
                for (i in 0 until msg.length step 4000) {
                    Log.i("intolive", msg.substring(i))
                }
            }

            // If the uid or the session is missing, a default model is emitted without any network
            // call, and onSuccess handles it like any other result.
            if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(sessionData)) {
                return Single.just(LiveInfoModel())
            } else {
                val params = ArrayList<NameValuePair>()
                params.add(BasicNameValuePair("live_id", liveId))
                // The uid must parse as an Int. If it does not, the exception thrown inside map
                // reaches onError, and the activity closes.
                return ApiClient.request(ApiClient.defaultService(), "v1.0/live/live_info", LiveInfoModel::class.java, params).map { it.selfUid = uid.toInt(); it }
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // A null or empty extra skips all work and closes the activity at once.
        val liveId = intent.getStringExtra("live_id")
        if (liveId != null && liveId.isNotEmpty()) {
            // Debug builds only; the message is logged from every 4000th character on
            if (!AppConfig.isRelease()) {
                val msg = "dispatch ing"
                for (i in 0 until msg.length step 4000) {
                    Log.i("intolive", msg.substring(i))
                }
            }
            showLoading(false)
            // The session load and the request run on the IO scheduler. The result is observed on
            // the main thread because both callbacks touch the UI and start activities.
            val subscription = BackgroundUploader.loadUserSession().flatMap(LiveInfoFetcher(liveId)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : SingleSubscriber<LiveInfoModel>() {
                override fun onError(e: Throwable?) {
                    if (!AppConfig.isRelease()) {
                        val msg = "on error"
                        for (i in 0 until msg.length step 4000) {
                            Log.i("intolive", msg.substring(i))
                        }
                    }
                    // On any failure the screen just closes, with no message to the user.
                    hideLoading()
                    finish()
                }

                override fun onSuccess(model: LiveInfoModel?) {
                    hideLoading()
                    if (model != null) {
                        // An empty live_id is treated as not logged in: a "未登录" (not logged in)
                        // toast is shown and LaunchActivity is started.
                        if (TextUtils.isEmpty(model.live_id)) {
                            showToast("未登录")
                            val intent = Intent(this@DispatchLiveActivity, LaunchActivity::class.java)
                            intent.addFlags(268468224)
                            startActivity(intent)
                            return
                        }
                        val app = applicationContext as ObveniaApp
                        // While a call is active, no room is entered. Live guest and live owner
                        // calls pass silently, and every other call type gets a "正在通话中..." (in a
                        // call) toast.
                        if (app.isCalling()) {
                            if (!AppConfig.isRelease()) {
                                val msg = "is calling"
                                for (i in 0 until msg.length step 4000) {
                                    Log.i("intolive", msg.substring(i))
                                }
                            }
                            if (app.currentCallType() != CallType.CALL_LIVE_GUEST && app.currentCallType() != CallType.CALL_LIVE_OWNER) {
                                showToast("正在通话中...")
                            }
                        } else {
                            if (!AppConfig.isRelease()) {
                                val msg = "in to living"
                                for (i in 0 until msg.length step 4000) {
                                    Log.i("intolive", msg.substring(i))
                                }
                            }
                            // Enters the room using the selfUid that was set from the session uid
                            // in LiveInfoFetcher.
                            LiveRoomLauncher.of(model).enter(model.selfUid, this@DispatchLiveActivity)
                        }
                    }
                    // Reached for a null model as well, so this activity never outlives a
                    // successful callback.
                    finish()
                }
            })
            subscriptions.add(subscription)
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        // Cancels a request that is still pending, so its callbacks do not run on a destroyed
        // activity.
        subscriptions.unsubscribe()
        super.onDestroy()
    }
}
