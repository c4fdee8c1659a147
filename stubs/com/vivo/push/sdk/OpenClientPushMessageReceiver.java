/*
 * Stand-in for vivo push's OpenClientPushMessageReceiver (vivo push SDK, not served; it needs the
 * vivo push service on the device). Only the callbacks the app overrides. With no vivo service here
 * nothing is ever delivered: onReceive takes no broadcast apart.
 */
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // No vivo push service sends to this receiver here.
    }

    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
    }

    public void onReceiveRegId(Context context, String regId) {
    }
}
