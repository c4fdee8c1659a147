/*
 * Classifies a chat-room IM message into a numeric messageType from its elements. It forwards
 * status, sender side, display time and deletion to the wrapped message. Unlike ChatMessage,
 * custom payloads are read only through msgType and there is no id field. setHasTime must be
 * called with the previous message to decide on a time label.
 */
package me.zennerel.im.model;

import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMFaceElem;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageStatus;

import app.download.TimeFormatter;
import app.im.chat.StickerManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomMessage {
    /**
     * 0 until parseMessage matches an element.
     */
    public int messageType;
    public int playStatus;
    public TIMMessage timMessage;
    public boolean hasTime; // 是否显示时间

    /**
     * Leaves timMessage null; only remove() checks for that.
     */
    public ChatRoomMessage() {
    }

    public ChatRoomMessage(TIMMessage timMessage) {
        this.timMessage = timMessage;
        parseMessage();
    }

    /**
     * Text, image, sound and face elements fix the type and end the scan. A custom element sets it
     * and continues unless it yields 38, so a later custom element can overwrite an earlier one.
     */
    private void parseMessage() {
        long c = timMessage.getElementCount();
        int count = (int) c;
        for (int i = 0; i < count; i++) {
            TIMElem elem = timMessage.getElement(i);
            TIMElemType type = elem.getType();
            if (type == TIMElemType.Text) {
                messageType = 1;
                break;
            } else if (type == TIMElemType.Image) {
                messageType = 2;
                break;
            } else if (type == TIMElemType.Sound) {
                messageType = 4;
                break;
            } else if (type == TIMElemType.Face) {
                TIMFaceElem timFaceElem = (TIMFaceElem) elem;
                // A null sticker lookup fails instanceof and so gives 902.
                if (StickerManager.INSTANCE.getSticker(timFaceElem.getIndex()) instanceof GifSticker) {
                    messageType = 901;
                } else {
                    messageType = 902;
                }
                break;
            } else if (type == TIMElemType.Custom) {
                TIMCustomElem customElem = (TIMCustomElem) elem;
                String data = new String(customElem.getData());
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // Only 5, 8, 7, 36 and 38 pass through unchanged. Any other value becomes 999,
                    // including the 0 optInt returns for a missing key, so 6 and 903 also map to
                    // 999 here.
                    int msgType = jsonObject.optInt("msgType");
                    if (msgType == 5) {
                        messageType = 5;
                    } else if (msgType == 8) {
                        messageType = 8;
                    } else if (msgType == 7) {
                        messageType = 7;
                    } else if (msgType == 36) {
                        messageType = 36;
                    } else if (msgType == 38) {
                        messageType = 38;
                        break;
                    } else {
                        messageType = 999;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The first loop breaks at the image element, so custom elements after it are only seen
        // here; e.g. [Image, Custom{msgType:38}] ends as 38.
        if (messageType == 2 && count > 1) {
            // a multi-element image message becomes type 38 if one of its custom elements says so
            for (int i = 0; i < count; i++) {
                TIMElem elem = timMessage.getElement(i);
                TIMElemType type = elem.getType();
                if (type == TIMElemType.Custom) {
                    TIMCustomElem customElem = (TIMCustomElem) elem;
                    String data = new String(customElem.getData());
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        int msgType = jsonObject.optInt("msgType");
                        if (msgType == 38) {
                            messageType = 38;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * The first message (null predecessor) always shows the time. Otherwise a gap of 61 seconds
     * shows it and a gap of exactly 60 does not.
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

    public String getDisplayTime() {
        // timestamp() is scaled from seconds to milliseconds before formatting.
        return TimeFormatter.format(timMessage.timestamp() * 1000);
    }

    public void remove() {
        if (timMessage != null) {
            timMessage.remove();
        }
    }

}
