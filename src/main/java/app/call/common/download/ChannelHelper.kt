/*
 * Ensures a notification channel exists before a notification is posted to it. createChannel
 * returns early below Android O, when the notification service is unavailable, or when the channel
 * already exists, so it can be called before every post. Otherwise it creates the channel under
 * the app's label with IMPORTANCE_HIGH.
 */
package app.call.common.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Notification channels (Android O and later need one before posting to it).
 */
object ChannelHelper {

    /** The channel of invitations, pushes and call notices. */
    const val DEFAULT_CHANNEL = "lark_channel"

    /**
     * Creates channel [channelId] (named after the app, high importance) if it does not exist
     * yet. Does nothing below Android O.
     */
    @JvmStatic
    @JvmOverloads
    fun createChannel(context: Context, channelId: String = DEFAULT_CHANNEL) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // An existing channel is left untouched, so its earlier name and importance, or the user's
        // changes, stay.
        if (manager.getNotificationChannel(channelId) != null) return
        val name = context.applicationInfo.loadLabel(context.packageManager)
        manager.createNotificationChannel(NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH))
    }
}
