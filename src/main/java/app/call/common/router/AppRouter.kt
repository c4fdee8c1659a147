/*
 * Keeps the launch's pending MainBundle and splash ad in one process-wide instance until start
 * copies them into the main screen's extras and clears them. Each is therefore delivered with one
 * launch only. The companion's static helpers are the reading side, used by the main screen's
 * presenter. getMainBundle also fills pushType and userId from a vendor push's JSON payload, and
 * the ad helpers test for, read and remove the ad extra.
 */
package app.call.common.router

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.service.ServiceRegistry
import me.zennerel.model.data.main.ADs
import me.zennerel.model.data.main.MainBundle
import org.json.JSONObject

/**
 * Takes the start (or a sign-in, or a notification) on to the main screen. The MainBundle ("mb")
 * of the intent that started the app and the splash ad ("ad") handed to it go with the main
 * screen's intent, once.
 */
class AppRouter private constructor() {

    private var bundle: MainBundle? = null
    private var ad: ADs.AD? = null

    fun setBundle(bundle: MainBundle?) {
        this.bundle = bundle
    }

    fun setAd(ad: ADs.AD?) {
        this.ad = ad
    }

    /**
     * Opens the main screen. After an account switch the old task is cleared so the main screen is
     * built anew; otherwise a running main screen is brought back and gets the extras in
     * onNewIntent.
     */
    fun start(context: Context?, fromSwitch: Boolean) {
        context ?: return
        val extras = Bundle()
        // Only non-null values are packed, so a start without a bundle or ad sends an intent that
        // has neither key.
        bundle?.also { extras.putParcelable("mb", it) }
        ad?.also { extras.putParcelable("ad", it) }
        // Reset as soon as they are copied, so a later start, such as one after an account switch,
        // does not hand on the same bundle or ad again.
        bundle = null
        ad = null
        // fromSwitch true gives NEW_TASK|CLEAR_TASK, a fresh task; false gives
        // CLEAR_TOP|SINGLE_TOP, which reuses a main screen already on top.
        val flags = if (fromSwitch) {
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        } else {
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // With no main service registered nothing opens, and the bundle and ad are already reset
        // by this point.
        ServiceRegistry.mainService?.openMainActivity(context, extras, flags)
    }

    companion object {
        private val INSTANCE = AppRouter()

        @JvmStatic
        fun getInstance() = INSTANCE

        /** A vendor push hands on only its payload, {"pushType", "userId"} (extra): the screens read those two fields. */
        @JvmStatic
        fun getMainBundle(intent: Intent?): MainBundle? = intent?.getParcelableExtra<MainBundle>("mb")?.apply {
            // pushType 0 marks a bundle whose fields come only in the raw extra. For example,
            // {"pushType":3,"userId":"42"} gives pushType 3 and userId "42". A null or unparsable
            // extra gives pushType 0 and userId "".
            if (pushType == 0) {
                val payload = runCatching { JSONObject(extra.orEmpty()) }.getOrNull()
                pushType = payload?.optInt("pushType") ?: 0
                userId = payload?.optString("userId").orEmpty()
            }
        }

        @JvmStatic
        fun isAdIntent(intent: Intent) = intent.hasExtra("ad")

        @JvmStatic
        fun getAd(intent: Intent): ADs.AD? = intent.getParcelableExtra("ad")

        @JvmStatic
        fun clearAd(intent: Intent) {
            // Removing the extra means handling the same intent again finds no ad.
            intent.removeExtra("ad")
        }
    }
}
