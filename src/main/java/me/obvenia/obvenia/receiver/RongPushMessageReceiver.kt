/*
 * Push receiver that returns true from both the arrival and the click callback for every Rong
 * notification, without reading the context or the message.
 */
package me.obvenia.obvenia.receiver

import android.content.Context

import io.rong.push.notification.PushMessageReceiver
import io.rong.push.notification.PushNotificationMessage

class RongPushMessageReceiver : PushMessageReceiver() {

    override fun onNotificationMessageArrived(context: Context?, message: PushNotificationMessage?)
            = true

    override fun onNotificationMessageClicked(context: Context?, message: PushNotificationMessage?)
            = true
}
