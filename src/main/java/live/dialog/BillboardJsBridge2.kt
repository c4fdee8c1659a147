/*
 * Gives the billboard page's script a small set of calls and turns each one into an action on the
 * hosting LiveActivity. Each call from script is wrapped in a Function1 object and passed to
 * runOnActivity from JsBridge. The room id is read from the dialog's liveId each time it is asked
 * for, so it follows the current arguments.
 */
package live.dialog

import android.webkit.JavascriptInterface
import app.imageurl.BaseActivity
import app.imageurl.JsBridge
import app.profile.ProfileAccessTracker
import me.zennerel.live.activity.LiveActivity

/**
 * The fragment's activity is cast when the bridge is built, which is why the dialog adds this
 * bridge only under LiveActivity.
 */
class BillboardJsBridge2(private val fragment: BillboardDialog) : JsBridge<LiveActivity>(fragment.activity as LiveActivity) {

    @JavascriptInterface
    fun showGiftList() {
        runOnActivity(ShowGiftListAction())
    }

    @JavascriptInterface
    override fun getRoomId(): String? = fragment.liveId

    class ShowGiftListAction : Function1<BaseActivity, Unit> {
        override fun invoke(activity: BaseActivity) {
            (activity as LiveActivity).dismissBillboardAndShowGiftPanel()
        }
    }

    override fun onUserPage(uid: Int, src: String?, greetId: Int) {
        runOnActivity(ReportAction(uid, src, greetId))
    }

    /**
     * Opens the profile of uid through ProfileAccessTracker, passing src as the source and greetId
     * as the position.
     */
    internal class ReportAction(val uid: Int, val src: String?, val greetId: Int) : Function1<BaseActivity, Unit> {
        override fun invoke(activity: BaseActivity) {
            ProfileAccessTracker.withActivity(activity).apply {
                this.setTuid(uid)
                this.setOrigin("榜单")
                this.setFrom(src)
                this.setPosition(greetId)
                this.launch()
            }
        }
    }

    override fun onGoLive(liveId: String, imId: String?, roomType: Int) {
        runOnActivity(LiveAction(liveId, imId, roomType))
    }

    /**
     * Passes the target room on to the live activity's presenter, which handles entering it.
     */
    internal class LiveAction(val liveId: String, val imId: String?, val roomType: Int) : Function1<BaseActivity, Unit> {
        override fun invoke(activity: BaseActivity) {
            (activity as LiveActivity).presenter.enterLive(liveId, imId, roomType)
        }
    }
}
