/*
 * Implements LiveService by starting an activity with the caller's bundle as its extras. stopLive
 * instead acts on a LiveActivity that is already running.
 */
package app.live.core

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.service.api.LiveService
import app.imageurl.BaseViewModel
import me.zennerel.live.activity.LiveActivity
import me.zennerel.live.activity.LiveEndedActivity
import me.zennerel.live.activity.LiveStatisticActivity

class LiveRouterImpl : LiveService {
    override fun openLiveRoom(context: Context, bundle: Bundle) {
        // This entry point starts LiveEndedActivity.
        val intent = Intent(context, LiveEndedActivity::class.java)
        intent.putExtras(bundle)
        context.startActivity(intent)
    }

    override fun openLiveReplay(context: Context, bundle: Bundle) {
        val intent = Intent(context, LiveStatisticActivity::class.java)
        intent.putExtras(bundle)
        context.startActivity(intent)

    }

    override fun openLiveRoomForResult(
        context: Context,
        intentForResultBundle: Bundle,
        flags: Int
    ) {
        val liveIntent = Intent(context, LiveActivity::class.java)
        liveIntent.putExtras(intentForResultBundle)
        // A flags value of -1 means no extra intent flags are added.
        if (flags != -1) {
            liveIntent.addFlags(flags)
        }
        context.startActivity(liveIntent)
    }

    override fun stopLive() {
        // Does nothing if the shared store finds no LiveActivity.
        BaseViewModel.sharedStore.findActivity(LiveActivity::class.java)?.let {
            it.presenter.setMicState(true)
        }
    }
}
