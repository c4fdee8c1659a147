/*
 * Stand-in for Alibaba's feedback SDK (com.alibaba.sdk.android.feedback, not served; its feedback
 * screen and replies come from the maker's server). It keeps the extra info the app attaches, opens
 * a plain feedback screen (FeedbackActivity) whose sent texts it keeps with that info and prints,
 * and counts the replies the app has not read: none arrive without that server.
 */
package com.alibaba.sdk.android.feedback.impl;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Intent;

import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FeedbackAPI {

    /** The feedback screen while it is open. */
    public static Activity activity;

    private static JSONObject appExtInfo = new JSONObject();
    private static int unreadCount;
    /** The feedback sent, each its text ("content") with the extra info attached then ("extInfo"). */
    public static final List<JSONObject> sent = new CopyOnWriteArrayList<>();

    private FeedbackAPI() {
    }

    public static void setAppExtInfo(JSONObject extInfo) {
        appExtInfo = extInfo == null ? new JSONObject() : extInfo;
    }

    public static JSONObject getAppExtInfo() {
        return appExtInfo;
    }

    /** Opens the feedback screen (the app hands no context, so from the application); it reads all replies. */
    public static void openFeedbackActivity() {
        unreadCount = 0;
        android.app.Application app = ActivityThread.currentApplication();
        app.startActivity(new Intent(app, FeedbackActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    static void send(String content) {
        JSONObject feedback = new JSONObject();
        try {
            feedback.put("content", content);
            feedback.put("extInfo", appExtInfo);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        sent.add(feedback);
        System.out.println("[feedback] " + feedback);
    }

    public static void getFeedbackUnreadCount(IUnreadCountCallback callback) {
        if (callback != null) {
            callback.onSuccess(unreadCount);
        }
    }
}
