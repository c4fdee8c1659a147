/*
 * Stand-in for the Weibo SDK 4.x (com.sina.weibo.sdk.share.WbShareHandler), which is not served.
 * There is no Weibo client here: a share fails, reported to the activity's WbShareCallback.
 */
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    private final Activity activity;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean registerApp() {
        return true;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        if (activity instanceof WbShareCallback) {
            ((WbShareCallback) activity).onWbShareFail();
        }
    }

    /** The share result the Weibo client sends back; without a client there is none. */
    public void doResultIntent(Intent intent, WbShareCallback callback) {
    }
}
