/*
 * Handles the billboard page's JavaScript callbacks. Each callback wraps its arguments in a small
 * action object and hands it to runOnActivity. The action receives the activity and either opens a
 * profile through ProfileAccessTracker or asks the billboard activity's presenter to show a live.
 * The actions carry only ids and text, not the activity.
 */
package live.dialog

import app.imageurl.BaseActivity
import app.imageurl.JsBridge
import app.profile.ProfileAccessTracker
import me.zennerel.live.activity.LiveBillboardActivity

/**
 * The billboard pages' bridge ("android"): a tapped user opens their profile, a tapped live
 * enters the room.
 */
class BillboardJsBridge(activity: LiveBillboardActivity) : JsBridge<LiveBillboardActivity>(activity) {

    /**
     * The page's title is passed as the profile's "from" value.
     */
    override fun onUserPage(userId: Int, title: String?, roomId: Int) {
        runOnActivity(UserPageAction(userId, title))
    }

    /**
     * Implements Function1 so runOnActivity can call it with the activity once it has one.
     */
    internal class UserPageAction(val userId: Int, val src: String?) : Function1<BaseActivity, Unit> {
        override fun invoke(activity: BaseActivity) {
            // The greeting source is always the billboard label, whichever page opened the
            // profile.
            ProfileAccessTracker.withActivity(activity)
                    .setTuid(userId)
                    .setGreetingSource("榜单")
                    .setFrom(src)
                    .launch()
        }
    }

    /**
     * Only the live id is passed on to the action.
     */
    override fun onGoLive(liveId: String, is720: String?, roomId: Int) {
        runOnActivity(LiveAction(liveId))
    }

    internal class LiveAction(val liveId: String) : Function1<BaseActivity, Unit> {
        /**
         * The cast assumes the activity given is the LiveBillboardActivity this bridge was built
         * with; any other activity throws ClassCastException.
         */
        override fun invoke(activity: BaseActivity) {
            (activity as LiveBillboardActivity).getPresenter().showLiveInfo(liveId, "billboard", -1)
        }
    }
}
