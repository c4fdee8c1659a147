/*
 * Stand-in for Xiaomi MiPush's PushMessageReceiver (MiPush SDK, not served; it needs Xiaomi's push
 * service on the device). Only the callbacks the app overrides. With no MiPush service here
 * nothing is ever delivered: onReceive takes no broadcast apart.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // No MiPush service sends to this receiver here.
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
