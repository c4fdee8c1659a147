/*
 * initialize must run once when the main screen is created. It subscribes to the IM sign-in event
 * and lark invites, starts the sync service and handles the launch intent. handlePendingIntent is
 * public, so a later intent can be passed as well. A bundle or ad is removed from the intent as it
 * is read, so handling the same intent again does nothing.
 */
package app.conversation.presenter

import android.content.Intent
import android.net.Uri
import app.call.common.UserSession
import app.call.common.router.AppRouter
import app.im.ImManager
import app.imageurl.BasePresenter
import app.lark.invite.LarkInviteManager
import app.net.api.ApiManager
import app.net.sign.RequestParams
import app.rx.RxBus
import app.rx.SchedulerProvider
import io.reactivex.rxjava3.functions.Consumer
import me.obvenia.obvenia.main.activity.MainActivity
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.core.service.CoreService
import me.zennerel.model.data.main.ADs
import me.zennerel.model.data.main.MainBundle
import me.zennerel.model.event.FetchTimTokenAndLoginEvent
import org.json.JSONObject

/**
 * The main screen's presenter. While the main screen lives the sync service (CoreService) runs. A
 * bundle that a notification or the start handed on ("mb") goes to the tab that shows it; a splash
 * ad handed on ("ad") is reported as clicked and opened. Once the sync service signs in to the TCP
 * server, the user is signed in to IM; lark invites are shown while the main screen lives.
 */
class MainPresenter(activity: MainActivity) : BasePresenter<MainActivity>(activity) {

    fun initialize() {
        disposables.add(RxBus.getDefault().toObservable(FetchTimTokenAndLoginEvent::class.java)
                .subscribe { ImManager.connect(it.userId, null) })
        LarkInviteManager.subscribeEvents(disposables)
        view?.startService(Intent(view, CoreService::class.java))
        handlePendingIntent(view?.intent)
    }

    fun stopSyncService() {
        // The presenter never stops the service itself; the screen has to call this.
        view?.stopService(Intent(view, CoreService::class.java))
    }

    fun handlePendingIntent(intent: Intent?) {
        intent ?: return
        AppRouter.getMainBundle(intent)?.also { bundle ->
            intent.removeExtra("mb")
            // Every push type other than the two below, including 0 from an undecodable payload,
            // goes to the conversation tab.
            when (bundle.pushType) {
                // Live rooms and lark invites are opened by the live index tab.
                MainBundle.PUSH_TYPE_LIVE, MainBundle.PUSH_TYPE_LARK_INVITE -> {
                    view?.selectTab(0)
                    view?.forwardBundleToLive(bundle)
                }
                // Chats, chat rooms and greetings are opened by the conversation tab.
                else -> {
                    view?.selectTab(3)
                    view?.forwardToConversation(bundle)
                }
            }
        }
        if (AppRouter.isAdIntent(intent)) {
            val ad = AppRouter.getAd(intent)
            // Cleared before opening, so the ad opens once.
            AppRouter.clearAd(intent)
            ad?.also { openAd(it) }
        }
    }

    /** Same as the welcome screen: the ad page opens with "ads_id" added, whether or not the report succeeds. */
    private fun openAd(ad: ADs.AD) {
        val link = ad.link
        if (link.isNullOrEmpty()) {
            return
        }
        // A link with no query gets "?ads_id=7" appended; a link ending in "?a=1" gets
        // "&ads_id=7".
        val url = link + (if (Uri.parse(link).query.isNullOrEmpty()) "?" else "&") + "ads_id=" + ad.adsId
        val params = RequestParams.create()
        params.put("userId", UserSession.userId)
        // Held in a lambda so both the success and the error callback call it.
        val open = { view?.startActivity(Intent(view, WebViewActivity::class.java).putExtra("url", url)) }
        // The click is reported with the current session's user id.
        disposables.add(ApiManager.getApiService().postAdsClick(ad.adsId, params.buildBody())
                .compose(SchedulerProvider.ioToMain())
                .subscribe(Consumer<JSONObject> { open() }, Consumer<Throwable> { open() }))
    }
}
