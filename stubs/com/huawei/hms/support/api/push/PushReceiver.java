/*
 * Stand-in for Huawei HMS 2.x PushReceiver (HMS push SDK, not served; it needs HMS Core on the
 * device). Only the callbacks the app overrides. With no HMS here nothing is ever delivered:
 * onReceive takes no broadcast apart.
 */
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class PushReceiver extends BroadcastReceiver {

    public enum Event {
        NOTIFICATION_OPENED,
        NOTIFICATION_CLICK_BTN
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // No HMS push service sends to this receiver here.
    }

    public boolean onPushMsg(Context context, byte[] message, Bundle bundle) {
        return false;
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public void onPushState(Context context, boolean pushState) {
    }
}
