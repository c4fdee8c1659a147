/*
 * Stand-in for Xiaomi MiPush's MiPushMessage (MiPush SDK, not served): the fields the app reads.
 */
package com.xiaomi.mipush.sdk;

import java.util.HashMap;
import java.util.Map;

public class MiPushMessage {
    private String title;
    private String description;
    private int notifyId;
    private final Map<String, String> extra = new HashMap<>();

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
