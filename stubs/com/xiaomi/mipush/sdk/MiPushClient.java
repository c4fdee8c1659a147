/*
 * Stand-in for Xiaomi MiPush's MiPushClient (MiPush SDK, not served; the push service runs on
 * Xiaomi's servers). registerPush registers this app with the push service here, which answers the
 * app's receiver with the app's regId; push is the service's side, which hands a pass-through
 * message to the registered app's receiver, as the SDK's broadcast does.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

public class MiPushClient {

    private static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    private static Context registered;
    private static int lastNotifyId;

    public static void registerPush(Context context, String appId, String appKey) {
        registered = context.getApplicationContext();
        // The regId is a name-based UUID of appId and package name, so it is the same on every
        // registration; MiPush's regId is issued by Xiaomi's servers.
        String regId = UUID.nameUUIDFromBytes((appId + "/" + registered.getPackageName()).getBytes()).toString();
        send(new Intent(ACTION).putExtra("command", new MiPushCommandMessage("register", Collections.singletonList(regId), 0)));
    }

    /** The push service: a pass-through message to the app registered here (none when no app is). */
    public static void push(String title, String description, Map<String, String> extra) {
        if (registered != null) {
            send(new Intent(ACTION).putExtra("message", new MiPushMessage(title, description, ++lastNotifyId, extra)));
        }
    }

    private static void send(Intent intent) {
        registered.sendBroadcast(intent.setPackage(registered.getPackageName()));
    }
}
