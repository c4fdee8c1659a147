/*
 * Wraps an IM SDK message and derives a numeric messageType code from its elements. It then
 * forwards status, sender side, display time and deletion to the wrapped message. The TIMMessage
 * constructor classifies at once, while setHasTime is called separately with the preceding message
 * to decide whether a time label shows. Custom elements are read as JSON, keyed by either
 * dialog_type or msgType.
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

public class ChatMessage {
    /**
     * Stays 0 when no element matches or when every custom element fails to parse.
     */
    public int messageType;
    public int playStatus;
    public TIMMessage timMessage;
    /**
     * Defaults to the empty string; nothing in this class assigns it.
     */
    public String id = "";
    public boolean hasTime; // 是否显示时间


    /**
     * Leaves timMessage null and messageType 0; of the methods here only remove() tolerates that
     * null.
     */
    public ChatMessage() {
    }

    public ChatMessage(TIMMessage timMessage) {
        this.timMessage = timMessage;
        parseMessage();
    }

    /**
     * Scans elements in order. Text, image, sound and face elements decide the type and stop the
     * scan. A custom element sets the type but keeps scanning unless it yields 38, so a later
     * element can overwrite the value.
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
                // A sticker that is not a GifSticker gives 902, and so does a null lookup result,
                // because instanceof is false for null.
                TIMFaceElem timFaceElem = (TIMFaceElem) elem;
                if (StickerManager.INSTANCE.getSticker(timFaceElem.getIndex()) instanceof GifSticker) {
                    messageType = 901;
                } else {
                    messageType = 902;
                }
                break;
            } else if (type == TIMElemType.Custom) {
                TIMCustomElem customElem = (TIMCustomElem) elem;
                // Decodes the payload bytes with the platform default charset.
                String data = new String(customElem.getData());
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // dialog_type takes precedence over msgType. Tags 13, 14, 1 and 6 map to 5, 8,
                    // 6 and 7, and any other tag gives 999; e.g. dialog_type 14 becomes 8.
                    if (jsonObject.has("dialog_type")) {
                        int tag = jsonObject.optInt("dialog_type");
                        if (tag == 13) {
                            messageType = 5;
                        } else if (tag == 14) {
                            messageType = 8;
                        } else if (tag == 1) {
                            messageType = 6;
                        } else if (tag == 6) {
                            messageType = 7;
                        } else {
                            messageType = 999;
                        }
                    } else {
                        // optInt yields 0 when msgType is absent or not numeric, which falls
                        // through to 999.
                        int msgType = jsonObject.optInt("msgType");
                        if (msgType == 5) {
                            messageType = 5;
                        } else if (msgType == 8) {
                            messageType = 8;
                        } else if (msgType == 6) {
                            messageType = 6;
                        } else if (msgType == 7) {
                            messageType = 7;
                        } else if (msgType == 903) {
                            messageType = 903;
                        } else if (msgType == 36) {
                            messageType = 36;
                        } else if (msgType == 38) {
                            messageType = 38;
                            break;
                        } else {
                            messageType = 999;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Needed because the first loop stops at the image element, so custom elements after it
        // were never read; e.g. elements [Image, Custom{msgType:38}] end as 38 here.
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
     * Shows the time for the first message (null predecessor) or when more than 60 timestamp units
     * separate it from the previous one; e.g. 1070 after 1000 gives 70, so true, while a gap of
     * exactly 60 gives false.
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
        // Multiplies by 1000, so timestamp() is treated as seconds and TimeFormatter receives
        // milliseconds.
        return TimeFormatter.format(timMessage.timestamp() * 1000);
    }

    public void remove() {
        if (timMessage != null) {
            timMessage.remove();
        }
    }

}
