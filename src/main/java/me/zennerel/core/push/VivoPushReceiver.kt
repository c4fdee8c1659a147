/*
 * On a notification click, launches the app's launch action and passes the message params as JSON
 * inside a MainBundle under "mb". It also stores the registration id in PushTokenStore with type
 * 4.
 */
package me.zennerel.core.push

import android.content.Context
import android.content.Intent
import android.text.TextUtils

import app.call.common.push.PushTokenStore

import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

import me.zennerel.model.data.main.MainBundle

import org.json.JSONObject

import timber.log.Timber

/**
 * push channel : vivo
 */
class VivoPushReceiver : OpenClientPushMessageReceiver() {

    /**
     * Nothing happens when the context is null.
     */
    override fun onNotificationMessageClicked(context: Context?, msg: UPSNotificationMessage) {
        //处理点击消息后配置的自定义行为
        context?.let {
            val customContent = msg.skipContent
            val message = "通知点击 msgId " + msg.msgId + " ;customContent=" + customContent
            Timber.d("vivo push onNotificationMessageClicked" + message)
            val intent = Intent().apply {
                this.action = it.packageName + ".LaunchActivity.action"
                this.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            // For example, params {"room":"12"} become mb.extra = "{"room":"12"}" as a JSON
            // string. Without params, the intent carries no "mb" extra.
            if (msg.params != null) {
                val mb = MainBundle()
                mb.extra = JSONObject(msg.params.toMap()).toString()
                intent.putExtra("mb", mb)
            }
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
            // non-activity context.
            it.startActivity(intent)
        }
    }

    override fun onReceiveRegId(context: Context, regId: String) {
        Timber.d("vivo push onReceiveRegId regId" + regId)
        // Empty ids leave the stored token untouched.
        if (TextUtils.isEmpty(regId)) {
            return
        }
        val tokenStore = PushTokenStore.getInstance()
        tokenStore.pushToken = regId
        tokenStore.pushType = 4
        tokenStore.save()
        tokenStore.apply()
    }

}
