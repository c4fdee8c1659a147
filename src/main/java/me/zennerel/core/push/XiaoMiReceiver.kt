/*
 * Handles a push SDK's callbacks. Pass-through messages become a local notification while the app
 * is in the background. Clicks on SDK-shown notifications launch the app directly. A successful
 * "register" command stores the id in PushTokenStore with type 1. The notification path and the
 * click path build the same launch intent and pack the extras into a MainBundle under "mb" the
 * same way, so any change to that packing must be made in both.
 */
package me.zennerel.core.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import app.call.common.AppState
import app.call.common.download.ChannelHelper
import app.call.common.push.PushTokenStore

import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

import me.zennerel.model.data.main.MainBundle

import timber.log.Timber

/**
 * push channel : xiaomi
 */
class XiaoMiReceiver : PushMessageReceiver() {

    override fun onReceivePassThroughMessage(context: Context, miPushMessage: MiPushMessage) {
        // 透传：
        // 1>当app运行于前台时，可根据消息游戏内容自行决定消息的弹出或处理
        // 2>当app未运行于前台时，建议开发者使用PUSH形式，尽可能让消息弹出
        Timber.e("push onReceivePassThroughMessage ")
        // No notification is shown while the app is in the foreground.
        if (AppState.isForeground()) {
            return
        }
        // An empty title falls back to the app name. The description is used as both body and
        // ticker.
        var title = miPushMessage.title
        val appName = context.getString(app.call.common.R.string.app_name)
        if (TextUtils.isEmpty(title)) {
            title = appName
        }
        val description = miPushMessage.description
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelHelper.createChannel(context, "lark_channel")
        }
        val smallIcon = app.call.common.R.drawable.notification_logo
        val color = ContextCompat.getColor(context, app.call.common.R.color.notification_icon)
        val builder = NotificationCompat.Builder(context, "lark_channel")
            .setSmallIcon(smallIcon)
            .setColor(color)
            .setContentTitle(title)
            .setContentText(description)
            .setTicker(description)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
        val intent = Intent().apply {
            this.action = context.packageName + ".LaunchActivity.action"
            this.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // The "ext" entry of the extras map is preferred. If it is absent or empty, the whole
        // map's toString() is stored instead: {"ext":"abc"} gives "abc", while {"k":"v"} gives
        // "{k=v}".
        if (miPushMessage.extra.isNotEmpty()) {
            val mb = MainBundle()
            val extra = miPushMessage.extra?.get("ext")
            if (extra != null && !TextUtils.isEmpty(extra)) {
                mb.extra = extra
            } else {
                mb.extra = miPushMessage.extra.toString()
            }
            intent.putExtra("mb", mb)
        }
        // FLAG_IMMUTABLE exists only from API 23 (M), so older versions pass FLAG_UPDATE_CURRENT
        // alone.
        val piFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // The message's notifyId serves as both request code and notification id. Messages with
        // different ids stay as separate notifications with separate intents, while messages with
        // equal ids replace each other.
        val pendingIntent = PendingIntent.getActivity(context, miPushMessage.notifyId, intent, piFlags)
        builder.setContentIntent(pendingIntent)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        notificationManager?.notify(miPushMessage.notifyId, builder.build())

    }

    /**
     * Runs when the user taps a notification shown by the SDK itself. Nothing happens if the
     * context is null.
     */
    override fun onNotificationMessageClicked(context: Context?, miPushMessage: MiPushMessage) {
        // 用户手动点击通知栏消息
        context?.let {
            Timber.d("on mipush notification clicked, message = $miPushMessage")
            val intent = Intent().apply {
                this.action = it.packageName + ".LaunchActivity.action"
                this.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            if (miPushMessage.extra.isNotEmpty()) {
                val mb = MainBundle()
                val extra = miPushMessage.extra?.get("ext")
                if (extra != null && !TextUtils.isEmpty(extra)) {
                    mb.extra = extra
                } else {
                    mb.extra = miPushMessage.extra.toString()
                }
                intent.putExtra("mb", mb)
            }
            it.startActivity(intent)
        }
    }

    override fun onReceiveRegisterResult(context: Context?, message: MiPushCommandMessage) {
        val command = message.command
        val arguments = message.commandArguments
        // The first command argument holds the registration id. If there are no arguments, it
        // stays null.
        val cmdArg1 = if (arguments != null && arguments.size > 0) arguments[0] else null
        if ("register" == command) {
            // A resultCode of 0 means success. Any other code is only logged, and nothing is
            // stored.
            if (message.resultCode == 0L) {
                Timber.d("register mipush success, regid = " + cmdArg1!!)
                val tokenStore = PushTokenStore.getInstance()
                tokenStore.pushToken = cmdArg1
                tokenStore.pushType = 1
                tokenStore.save()
                tokenStore.apply()
            } else {
                Timber.e("register mipush error : ${message.resultCode}")
            }
        }
    }
}
