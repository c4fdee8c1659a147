/*
 * Stand-in for Xiaomi MiPush's MiPushMessage (MiPush SDK, not served): the fields the app reads,
 * set by the push service (MiPushClient.push).
 */
package com.xiaomi.mipush.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Only title, description, notifyId and extra; the real class also carries messageId, content and
 * topic.
 */
public class MiPushMessage implements java.io.Serializable {
    private String title;
    private String description;
    private int notifyId;
    private final HashMap<String, String> extra = new HashMap<>();

    MiPushMessage(String title, String description, int notifyId, Map<String, String> extra) {
        this.title = title;
        this.description = description;
        this.notifyId = notifyId;
        this.extra.putAll(extra);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getNotifyId() {
        return notifyId;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    @Override
    public String toString() {
        return "MiPushMessage{title=" + title + ", description=" + description + ", notifyId=" + notifyId
                + ", extra=" + extra + "}";
    }
}
