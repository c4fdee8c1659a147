/*
 * Handles a push SDK's callbacks in three separate paths. A raw payload becomes a local
 * notification while the app is in the background. When the SDK's own notification is opened, it
 * is cancelled. A new token is stored in the shared PushTokenStore with type 2. These callbacks
 * share no state with one another.
 */
package me.zennerel.core.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import app.call.common.AppState
import app.call.common.download.ChannelHelper
import app.call.common.push.PushTokenStore

import com.huawei.hms.support.api.push.PushReceiver

import java.nio.charset.Charset
import timber.log.Timber

/**
 * push channel : huawei
 */
class HuaWeiReceiver : PushReceiver() {

    /**
     * Returns true on every path, including when the app is in the foreground and when decoding
     * fails.
     */
    override fun onPushMsg(context: Context, message: ByteArray, bundle: Bundle): Boolean {
        Timber.d("receive huawei push message : $message extra : $bundle")
        // No notification is shown while the app is in the foreground.
        if (AppState.isForeground()) {
            return true
        }
        val extra = try {
            // The whole payload, decoded from bytes, becomes the notification's body and ticker
            // text.
            message.toString(Charset.forName("UTF-8"))
        } catch (e: Exception) {
            return true
        }

        var title = ""
        val appName = context.getString(app.call.common.R.string.app_name)
        if (TextUtils.isEmpty(title)) {
            title = appName
        }
        // Notification channels exist only from API 26 (O). The builder below posts to this same
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelHelper.createChannel(context, "lark_channel")
        }
        val smallIcon = app.call.common.R.drawable.notification_logo
        val color = ContextCompat.getColor(context, app.call.common.R.color.notification_icon)
        val builder = NotificationCompat.Builder(context, "lark_channel")
            .setSmallIcon(smallIcon)
            .setColor(color)
            .setContentTitle(title)
            .setContentText(extra)
            .setTicker(extra)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
        // This is an implicit intent whose action is the package name plus
        // ".LaunchActivity.action". An activity must declare that action for a tap to open
        // anything.
        val intent = Intent().apply {
            this.action = context.packageName + ".LaunchActivity.action"
            this.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // Request code 0 and notification id 1 are fixed, so each new message replaces the
        // notification shown before it.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.setContentIntent(pendingIntent)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        notificationManager?.notify(1, builder.build())
        return true
    }

    override fun onEvent(context: Context?, event: Event?, extras: Bundle) {
        Timber.d("huawei push on notification click : $extras")
        if (context == null) {
            return
        }
        if (Event.NOTIFICATION_OPENED == event || Event.NOTIFICATION_CLICK_BTN == event) {
            // The id is read from the extras under "pushNotifyId". A value of 0 means it is
            // absent, and nothing is cancelled.
            val notifyId = extras.getInt("pushNotifyId", 0)
            if (0 != notifyId) {
                val manager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                manager?.cancel(notifyId)
            }
        }
        // The parent's handling still runs for every event, after the optional cancel.
        super.onEvent(context, event, extras)
    }

    override fun onToken(context: Context, token: String, bundle: Bundle?) {
        Timber.d("register huawei push success, token = $token")
        // Empty tokens are ignored, which leaves any stored token unchanged.
        if (TextUtils.isEmpty(token)) {
            return
        }
        val tokenStore = PushTokenStore.getInstance()
        tokenStore.pushToken = token
        // Type 2 tags this channel's token in the store, followed by save() and then apply().
        tokenStore.pushType = 2
        tokenStore.save()
        tokenStore.apply()
    }

    override fun onPushState(context: Context?, pushState: Boolean) {
        Timber.d("huawei push state is : $pushState")
    }

}
