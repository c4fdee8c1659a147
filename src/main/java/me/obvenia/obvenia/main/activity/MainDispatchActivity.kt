/*
 * Routes a launch with no layout of its own: it reads the shared CallState and, during a live,
 * lark room or lark team session, brings that session's activity to the front. Otherwise it takes
 * the MainBundle from the intent. If the app is in the foreground, the bundle goes through
 * AppRouter. If not, LaunchActivity is restarted in a fresh task carrying the bundle under "mb".
 * On every path this activity then finishes.
 */
package me.obvenia.obvenia.main.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.call.common.CallBusiness
import app.call.common.CallState
import app.call.common.router.AppRouter
import me.obvenia.obvenia.ObveniaApp
import me.zennerel.larkmodule.activity.LarkActivity
import me.zennerel.larkmodule.activity.LarkMatchActivity
import me.zennerel.live.activity.LiveActivity

class MainDispatchActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val app = applicationContext as ObveniaApp
        val callState = CallState
        val callBusiness = callState.callBusiness

        if (callState.isLiveType()) {
            //如果在直播间
            val intent = Intent(this@MainDispatchActivity, LiveActivity::class.java)
            // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        } else if (callBusiness == CallBusiness.LARK_ROOM) {
            //如果在语聊房
            val intent = Intent(this@MainDispatchActivity, LarkActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        } else if (callBusiness == CallBusiness.LARK_TEAM) {
            //如果在团队交友
            val intent = Intent(this@MainDispatchActivity, LarkMatchActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        } else {
            // The bundle may be null; the foreground path passes it as is, and the other path
            // simply omits the extra.
            val bundle = AppRouter.getMainBundle(getIntent())
            if (app.isForeground()) {
                val router = AppRouter.getInstance()
                router.setBundle(bundle)
                router.start(this@MainDispatchActivity, false)
            } else {
                val intent = Intent(this@MainDispatchActivity, LaunchActivity::class.java)
                bundle?.let { intent.putExtra("mb", it) }
                // NEW_TASK with CLEAR_TASK empties the current task, so LaunchActivity becomes its
                // only activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
            }
        }
        finish()
    }
}
