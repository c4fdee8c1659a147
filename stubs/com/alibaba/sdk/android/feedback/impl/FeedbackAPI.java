/*
 * Stand-in for Alibaba's feedback SDK (com.alibaba.sdk.android.feedback, not served; its feedback
 * screen and replies come from the maker's server). It keeps the extra info the app attaches, opens
 * no screen, and counts the replies the app has not read: none arrive without that server.
 */
package com.alibaba.sdk.android.feedback.impl;

import android.app.Activity;

import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;

import org.json.JSONObject;

public final class FeedbackAPI {

    /** The feedback screen while it is open; the stand-in has none. */
    public static Activity activity;

    private static JSONObject appExtInfo = new JSONObject();
    private static int unreadCount;

    private FeedbackAPI() {
    }

    public static void setAppExtInfo(JSONObject extInfo) {
        appExtInfo = extInfo == null ? new JSONObject() : extInfo;
    }

    public static JSONObject getAppExtInfo() {
        return appExtInfo;
    }

    /** Opening the feedback page reads all replies. */
    public static void openFeedbackActivity() {
        unreadCount = 0;
    }

    public static void getFeedbackUnreadCount(IUnreadCountCallback callback) {
        if (callback != null) {
            callback.onSuccess(unreadCount);
        }
    }
}
