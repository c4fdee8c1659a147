/*
 * Handles a push SDK service's messages. Command messages and app messages pass straight to the
 * parent. Data messages become a local notification when the app is in the background. Their
 * content is parsed as JSON for "title" and "content", and an empty title falls back to the app
 * name.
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

import com.coloros.mcssdk.PushService
import com.coloros.mcssdk.mode.AppMessage
import com.coloros.mcssdk.mode.CommandMessage
import com.coloros.mcssdk.mode.SptDataMessage

import org.json.JSONException
import org.json.JSONObject

/**
 * push channel : oppo
 */
class OppoPushService : PushService() {

    override fun processMessage(context: Context?, commandMessage: CommandMessage) {
        //注册或注销等指令，开发者可根据指令类型与内容自行决定业务逻辑
        super.processMessage(context, commandMessage)
    }

    override fun processMessage(context: Context?, message: AppMessage?) {
        //开发者可根据消息内容自行决定消息的弹出等业务逻辑
        super.processMessage(context, message)
    }

    /**
     * Parent processing always runs first, with the application context, before the foreground
     * check.
     */
    override fun processMessage(context: Context, message: SptDataMessage?) {
        //开发者可根据业务自行决定消息的处理逻辑，如应用内展示或消息透传至H5页面
        super.processMessage(context.applicationContext, message)
        if (AppState.isForeground()) {
            return
        }
        var title: String? = null
        var content: String? = null
        try {
            // optString returns an empty string rather than null for a missing key. So
            // {"title":"Hi","content":"New call"} gives title "Hi" with body "New call", while
            // {"content":"x"} gives the app name as title. Content that is not a JSON object
            // throws JSONException, and the method returns without notifying.
            val json = JSONObject(message!!.content)
            title = json.optString("title")
            content = json.optString("content")
        } catch (e: JSONException) {
            return
        }

        val appName = context.getString(app.call.common.R.string.app_name)
        if (TextUtils.isEmpty(title)) {
            title = appName
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelHelper.createChannel(context, "lark_channel")
        }
        val smallIcon = app.call.common.R.drawable.notification_logo
        val color = ContextCompat.getColor(context, app.call.common.R.color.notification_icon)
        val builder = NotificationCompat.Builder(context, "lark_channel")
                .setSmallIcon(smallIcon)
                .setColor(color)
                .setContentTitle(title)
                .setContentText(content)
                .setTicker(content)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
        // This is the same launch action used by the other push paths. Here it carries no extras,
        // so a tap just opens the app.
        val intent = Intent().apply {
            this.action = context.packageName + ".LaunchActivity.action"
            this.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // Request code 0 and notification id 1 are fixed, so each message replaces the one last
        // shown by this path.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.setContentIntent(pendingIntent)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        notificationManager?.notify(1, builder.build())
    }


}
