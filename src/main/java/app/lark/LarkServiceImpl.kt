/*
 * Starts LarkMatchActivity with every entry of the caller's bundle copied into its extras.
 */
package app.lark

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.service.api.LarkService
import me.zennerel.larkmodule.activity.LarkMatchActivity

/**
 * The lark module's entry point for other modules: opens the team room (LarkMatchActivity) with
 * the caller's bundle as its extras ("team_id", "audio_store", "members", "auto_start").
 */
class LarkServiceImpl : LarkService {

    override fun openLarkPage(context: Context, bundle: Bundle) {
        val intent = Intent(context, LarkMatchActivity::class.java).putExtras(bundle)
        if (context !is Activity) {
            // A context that is not an activity, such as the application, has no task to start
            // into, so FLAG_ACTIVITY_NEW_TASK is required.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
