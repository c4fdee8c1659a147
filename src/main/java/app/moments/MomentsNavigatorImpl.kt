/*
 * Implements MomentService by starting moments screens with explicit intents. Each method targets
 * one activity and either puts its arguments into extras under fixed keys or copies a caller's
 * Bundle whole. It then starts the activity from the given context; only the detail screen can be
 * started for a result.
 */
package app.moments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.service.api.MomentService
import me.zennerel.moments.activity.MomentsDeliveryActivity
import me.zennerel.moments.activity.MomentsDetailActivity
import me.zennerel.moments.activity.MomentsLikeListActivity
import me.zennerel.moments.activity.MomentsPostActivity
import me.zennerel.moments.activity.MomentsTopicFilterActivity

class MomentsNavigatorImpl : MomentService {
    override fun openTopic(context: Context, topicId: Int, topicContent: String) {
        val intent = Intent(context, MomentsTopicFilterActivity::class.java).apply {
            putExtra("topic_id", topicId)
            putExtra("topic_content", topicContent)
        }
        context.startActivity(intent)
    }

    override fun openMomentsPostActivity(context: Context, args: Bundle?) {
        val intent = Intent(context, MomentsPostActivity::class.java)
        // A null Bundle starts the screen with no extras.
        if (args != null) {
            intent.putExtras(args)
        }
        context.startActivity(intent)
    }

    override fun openLikeList(context: Context, args: Bundle?) {
        val intent = Intent(context, MomentsLikeListActivity::class.java)
        if (args != null) {
            intent.putExtras(args)
        }
        context.startActivity(intent)
    }

    /**
     * -1 means "absent" for both position and requestCode. A position of -1 leaves out
     * moments_position. A requestCode of -1 starts the screen normally rather than for a result,
     * so no onActivityResult follows.
     */
    override fun openMomentDetail(activity: Activity, momentsId: String, position: Int, from: String,
                                  requestCode: Int) {
        val intent = Intent(activity, MomentsDetailActivity::class.java).apply {
            putExtra("moments_id", momentsId)
            if (position != -1) {
                putExtra("moments_position", position)
            }
            putExtra("from", from)
        }
        if (requestCode != -1) {
            activity.startActivityForResult(intent, requestCode)
        } else {
            activity.startActivity(intent)
        }
    }

    override fun openMoments(context: Context) {
        // Opens the delivery screen with no extras.
        val intent = Intent(context, MomentsDeliveryActivity::class.java)
        context.startActivity(intent)
    }
}
