/*
 * Stand-in for Xiaomi MiPush's PushMessageReceiver (MiPush SDK, not served; it needs Xiaomi's push
 * service on the device). Only the callbacks the app overrides: onReceive takes apart what the
 * push service here (MiPushClient) sends, a command result or a pass-through message.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("command")) {
            onReceiveRegisterResult(context, (MiPushCommandMessage) intent.getSerializableExtra("command"));
        } else if (intent.hasExtra("message")) {
            onReceivePassThroughMessage(context, (MiPushMessage) intent.getSerializableExtra("message"));
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    /**
     * Never called here, as no notification is ever shown; MiPush calls it when the user taps a
     * notification message.
     */
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
