/*
 * Runs the welcome screen's actions. handleAd reports an ad click to the server and then opens the
 * ad page in a web view, and handleIntentAd feeds it an ad carried in the activity's launch
 * intent. createAgreementView builds the bottom prompt with a tappable span that opens the user
 * agreement page, and openLogin and openRegister start the account screens. Every action goes
 * through the nullable activity from BasePresenter, so it does nothing once that is null, and the
 * click request is held in the shared subscription.
 */
package app.conversation.presenter

import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import app.imageurl.BasePresenter
import android.text.method.LinkMovementMethod as LinkTouchMovementMethod
import app.util.ContextExtensions
import app.call.common.UserSession
import app.net.api.ApiManager
import app.net.api.WebUrlConfig
import app.net.sign.RequestParams
import app.call.common.router.AppRouter
import app.rx.SchedulerProvider
import io.reactivex.rxjava3.functions.Consumer
import me.obvenia.obvenia.ObveniaApp
import me.obvenia.obvenia.R
import me.obvenia.obvenia.main.activity.WelcomeActivity
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.common.widget.RichTextView
import me.zennerel.model.data.main.ADs
import me.zennerel.user.account.activity.LoginActivity
import me.zennerel.user.account.activity.RegisterActivity
import org.json.JSONObject

class WelcomePresenter(activity: WelcomeActivity) : BasePresenter<WelcomeActivity>(activity) {

    /**
     * Builds the opened url from ad.link: a link with no query string gets "?", so adsId 7 gives a
     * url ending "?ads_id=7", while a link whose query is "a=1" ends "a=1&ads_id=7". A null or
     * empty link returns before any request is made.
     */
    fun handleAd(ad: ADs.AD) {
        if (ad.link.isNullOrEmpty()) {
            return
        }
        val uri = Uri.parse(ad.link)
        if (uri.query.isNullOrEmpty()) {
            ad.link += "?"
        } else {
            ad.link += "&"
        }
        // The ad id goes only into the opened url, the ad's own link keeps its separator
        val url = ad.link + "ads_id=" + ad.adsId
        // The report body carries only the current user id, and the ad id is passed to
        // postAdsClick as its own argument.
        val params = RequestParams.create()
        params.put("userId", UserSession.userId)
        val body = params.buildBody()
        // The ad page is opened whether the click report succeeds or fails
        subscription.add(ApiManager.getApiService().postAdsClick(ad.adsId, body)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : Consumer<JSONObject> {
                    override fun accept(t: JSONObject) {
                        activity?.startActivity(Intent(activity, WebViewActivity::class.java).putExtra("url", url))
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(error: Throwable) {
                        activity?.startActivity(Intent(activity, WebViewActivity::class.java).putExtra("url", url))
                    }
                }))

    }

    fun setCountdown(countdown: Int) {
        activity?.updateDots(countdown)
    }

    /**
     * Returns a new view on each call, so the caller owns where it is added.
     */
    fun createAgreementView(): RichTextView {

        val serviceAgreementSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                activity?.startActivity(Intent(activity, WebViewActivity::class.java).putExtra("url", WebUrlConfig.DEFAULT.userAgreementUrl))
            }

            // Replaces the default link look with the orange colour and no underline; the span's
            // other text keeps the view's own style.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = ObveniaApp.getInstance().resources.getColor(R.color.orange)
                ds.isUnderlineText = false
            }
        }

        val span = SpannableStringBuilder(ObveniaApp.getInstance().getString(R.string.welcome_bottom_promot))
        // Characters 18 to 31 of the prompt form the clickable link
        span.setSpan(serviceAgreementSpan, 18, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        return RichTextView(activity).apply {
            // Padding is given in dp and converted for this device: 25 left and right, 15 top, 20
            // bottom.
            setPadding(ContextExtensions.dip(ObveniaApp.getInstance(), 25), ContextExtensions.dip(ObveniaApp.getInstance(), 15), ContextExtensions.dip(ObveniaApp.getInstance(), 25), ContextExtensions.dip(ObveniaApp.getInstance(), 20))
            setText(span)
            // Without a link movement method, taps on the ClickableSpan never reach onClick.
            movementMethod = LinkTouchMovementMethod.getInstance()
        }
    }

    fun handleIntentAd() {
        if (activity == null) {
            return
        }
        val intent = activity!!.intent
        if (intent != null && AppRouter.isAdIntent(intent)) {
            val ad = AppRouter.getAd(intent)
            // The ad is cleared from the intent before the null check, so it is cleared even when
            // no AD could be read.
            AppRouter.clearAd(intent)
            if (ad != null) {
                handleAd(ad)
            }
        }
    }

    fun openLogin() {
        activity?.startActivity(Intent(activity, LoginActivity::class.java))
    }

    /**
     * The analytics event is tracked after the register screen is started, with an empty property
     * object.
     */
    fun openRegister() {
        activity?.startActivity(Intent(activity, RegisterActivity::class.java).apply {
            putExtra("what_intent", 1)
            putExtra("intentPhoneNumber", "")
        })
        SensorsDataAPI.sharedInstance(ObveniaApp.getInstance()).track("clickRegisterButton", JSONObject())
    }

}
