/*
 * Stand-in for the Weibo SDK 4.x (com.sina.weibo.sdk.WbSdk), which is not served (Maven Central
 * has only 11.x, whose API differs). There is no Weibo client here.
 */
package com.sina.weibo.sdk;

import android.content.Context;

public class WbSdk {
    public static boolean isWbInstall(Context context) {
        // Always false here, whatever is installed, unlike the SDK, which checks for the Weibo
        // client.
        return false;
    }
}
