/*
 * Classifies a system IM message from its first element alone. It forwards status, sender side,
 * display time and deletion to the wrapped message. setHasTime is called separately with the
 * previous message.
 */
package me.zennerel.im.model;

import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageStatus;

import app.download.TimeFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemMessage {
    public int messageType;
    public TIMMessage timMessage;
    public boolean hasTime; // 是否显示时间

    public SystemMessage(TIMMessage timMessage) {
        this.timMessage = timMessage;
        parseMessage();
    }

    /**
     * Requires at least one element, since element 0 is read without a count check. Only text and
     * custom first elements set a type; any other kind leaves messageType at 0.
     */
    private void parseMessage() {
        TIMElemType type = timMessage.getElement(0).getType();
        if (type == TIMElemType.Text) {
            messageType = 1;
        } else if (type == TIMElemType.Custom) {
            TIMCustomElem customElem = (TIMCustomElem) timMessage.getElement(0);
            String data = new String(customElem.getData());
            // Stays 0 when the JSON fails to parse or lacks msgType, so such payloads end as 999.
            int msgType = 0;
            try {
                JSONObject jsonObject = new JSONObject(data);
                msgType = jsonObject.optInt("msgType");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Codes 9, 8 and 37 pass through unchanged; every other value, e.g. 5, becomes 999.
            if (msgType == 9) {
                messageType = 9;
            } else if (msgType == 8) {
                messageType = 8;
            } else if (msgType == 37) {
                messageType = 37;
            } else {
                messageType = 999;
            }
        }
    }

    /**
     * A null predecessor always shows the time; otherwise a gap of 61 gives true and exactly 60
     * gives false.
     */
    public void setHasTime(TIMMessage lastMessage) {
        if (lastMessage == null) {
            hasTime = true;
            return;
        }

        long temp = timMessage.timestamp() - lastMessage.timestamp();
        hasTime = temp > 60L;
    }

    public TIMMessageStatus status() {
        return timMessage.status();
    }

    public boolean isSelf() {
        return timMessage.isSelf();
    }

    /**
     * Treats timestamp() as seconds and hands milliseconds to TimeFormatter.
     */
    public String getDisplayTime() {
        return TimeFormatter.format(timMessage.timestamp() * 1000);
    }

    public void remove() {
        if (timMessage != null) {
            timMessage.remove();
        }
    }
}
