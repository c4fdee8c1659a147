/*
 * Stand-in for vivo push's UPSNotificationMessage (vivo push SDK, not served): the fields the app
 * reads.
 */
package com.vivo.push.model;

import java.util.Map;

public class UPSNotificationMessage {
    /**
     * Never set here, so msgId stays 0 and the rest null, unlike vivo's SDK, which fills them from
     * the pushed message.
     */
    private long msgId;
    private String skipContent;
    private Map<String, String> params;

    public long getMsgId() {
        return msgId;
    }

    public String getSkipContent() {
        return skipContent;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
