/*
 * Opens the user profile screen for other modules. The id-based calls build an intent with the
 * "tuid" extra, and "from" when a source is given. They start it through start(), which adds
 * FLAG_ACTIVITY_NEW_TASK when the context is not an Activity. openUserProfile instead copies a
 * caller's bundle and may ask for a result.
 */
package app.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.service.api.UserService
import me.zennerel.user.userinfo.activity.UserInfoActivity

/**
 * The user module's entry point for other modules: opens a profile (UserInfoActivity) with the
 * extras ProfileAccessTracker reads ("tuid", "from", ...). A request code or flags of -1 means none.
 */
class UserServiceImpl : UserService {

    override fun openUserProfileById(context: Context, userId: Int) {
        start(context, Intent(context, UserInfoActivity::class.java).putExtra("tuid", userId))
    }

    /**
     * The bundle's extras are copied as they are; nothing here checks that they include "tuid".
     */
    override fun openUserProfile(activity: Activity, bundle: Bundle?, source: Int, titleResId: Int) {
        val intent = Intent(activity, UserInfoActivity::class.java)
        bundle?.let { intent.putExtras(it) }
        if (titleResId != -1) {
            intent.addFlags(titleResId)
        }
        // A source other than -1 is used as the request code, so the result comes back to this
        // activity's onActivityResult.
        if (source != -1) {
            activity.startActivityForResult(intent, source)
        } else {
            activity.startActivity(intent)
        }
    }

    override fun openUserProfileWithSource(context: Context, userId: Int, source: Int) {
        // The source travels as a string, so source 3 arrives as "3".
        start(context, Intent(context, UserInfoActivity::class.java)
                .putExtra("tuid", userId).putExtra("from", source.toString()))
    }

    /**
     * Starting an activity from a non-Activity context, such as the application, needs
     * FLAG_ACTIVITY_NEW_TASK. Without it, Android throws.
     */
    private fun start(context: Context, intent: Intent) {
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
